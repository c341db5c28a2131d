// Stand-in for the rei.demo.xstream definition model, written for X-PUSH.
package rei.demo.xstream.model.service;

import java.util.ArrayList;
import java.util.List;

/**
 * {@code <service name="..." code="..." [instance="..."]>} with its {@code <attribute>}
 * elements followed by its {@code <depends>} elements.
 */
public class Service {

    private String name;
    private String code;
    private String instance;
    private List<Attribute> attributeList;
    private List<Depends> dependsList;

    public String getName() {
        return name;
    }

    /**
     * @return the class name of the service
     */
    public String getCode() {
        return code;
    }

    /**
     * @return the attributes, an {@link ArrayList} (empty, never null)
     */
    public List<Attribute> getAttributeList() {
        if (attributeList == null) {
            attributeList = new ArrayList<Attribute>();
        }
        return attributeList;
    }

    /**
     * @return the depends, an {@link ArrayList} (empty, never null)
     */
    public List<Depends> getDependsList() {
        if (dependsList == null) {
            dependsList = new ArrayList<Depends>();
        }
        return dependsList;
    }
}
