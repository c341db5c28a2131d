// Stand-in for the rei.demo.xstream definition model, written for X-PUSH.
package rei.demo.xstream.model.service;

/**
 * {@code <attribute name="...">value</attribute>}.
 */
public class Attribute {

    private String name;
    private String value;
    /** the elements the attribute holds instead of text, kept by ReadNWriteXml */
    private Object elements;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
