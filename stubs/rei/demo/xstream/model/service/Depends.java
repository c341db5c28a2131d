// Stand-in for the rei.demo.xstream definition model, written for X-PUSH.
package rei.demo.xstream.model.service;

import java.util.ArrayList;
import java.util.List;

/**
 * {@code <depends>}: either the name of another service as text, or services defined inline.
 */
public class Depends {

    private String value;
    private List<Service> serviceList;

    /**
     * @return the text (name of the service depended on), null when services are inline
     */
    public String getValue() {
        return value;
    }

    /**
     * @return the inline services, an {@link ArrayList} (empty, never null)
     */
    public List<Service> getServiceList() {
        if (serviceList == null) {
            serviceList = new ArrayList<Service>();
        }
        return serviceList;
    }
}
