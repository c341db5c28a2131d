// Stand-in for the rei.demo.xstream definition model, written for X-PUSH.
package rei.demo.xstream.model.manager;

import java.util.ArrayList;
import java.util.List;

import rei.demo.xstream.model.service.Service;

/**
 * {@code <manager name="...">} with its {@code <service>} elements in file order.
 */
public class Manager {

    private String name;
    private List<Service> serviceList;

    /**
     * @return the services, an {@link ArrayList} (empty, never null)
     */
    public List<Service> getServiceList() {
        if (serviceList == null) {
            serviceList = new ArrayList<Service>();
        }
        return serviceList;
    }
}
