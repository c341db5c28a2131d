// Stand-in for the rei.demo.xstream definition model, written for X-PUSH.
package rei.demo.xstream;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import rei.demo.xstream.model.Server;
import rei.demo.xstream.model.manager.Manager;
import rei.demo.xstream.model.service.Attribute;
import rei.demo.xstream.model.service.Depends;
import rei.demo.xstream.model.service.Service;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;
import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.converters.reflection.ReflectionProvider;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.copy.HierarchicalStreamCopier;
import com.thoughtworks.xstream.io.xml.XppDomReader;
import com.thoughtworks.xstream.io.xml.XppDomWriter;
import com.thoughtworks.xstream.io.xml.xppdom.XppDom;

/**
 * Reads and rewrites a service definition file (server / manager / service / attribute / depends)
 * with XStream.
 * <p>
 * Elements the model does not know make {@link #read(String)} fail, but for those inside an attribute,
 * which are kept as they are; XML attributes it does not know
 * (other than name, code, instance) and comments are not kept by {@link #write(Server, String)}.
 */
public class ReadNWriteXml {

    private static final String ENCODING = "UTF-8";

    private static final ReadNWriteXml INSTANCE = new ReadNWriteXml();

    private final XStream xstream;

    public static ReadNWriteXml getInstance() {
        return INSTANCE;
    }

    private ReadNWriteXml() {
        xstream = new XStream();
        xstream.setMode(XStream.NO_REFERENCES);
        xstream.allowTypes(new Class[] {Server.class, Manager.class, Service.class, Attribute.class, Depends.class});

        xstream.alias("server", Server.class);
        xstream.useAttributeFor(Manager.class, "name");
        xstream.addImplicitCollection(Manager.class, "serviceList", "service", Service.class);
        xstream.useAttributeFor(Service.class, "name");
        xstream.useAttributeFor(Service.class, "code");
        xstream.useAttributeFor(Service.class, "instance");
        xstream.addImplicitCollection(Service.class, "attributeList", "attribute", Attribute.class);
        xstream.addImplicitCollection(Service.class, "dependsList", "depends", Depends.class);
        xstream.registerConverter(new AttributeConverter(xstream.getReflectionProvider()));
        xstream.registerConverter(new DependsConverter(xstream.getReflectionProvider()));
    }

    /**
     * @param path the definition file
     * @return its content
     * @throws IOException the file cannot be read or is not a definition the model covers
     */
    public Server read(String path) throws IOException {
        InputStream in = new FileInputStream(path);
        try {
            return (Server) xstream.fromXML(in);
        } catch (XStreamException e) {
            throw new IOException("cannot read " + path + " : " + e.getMessage(), e);
        } finally {
            in.close();
        }
    }

    /**
     * Replaces the file with the server's definition, in UTF-8.
     *
     * @param server the definition
     * @param path the file to write
     * @throws IOException the file cannot be written
     */
    public void write(Server server, String path) throws IOException {
        String xml;
        try {
            xml = xstream.toXML(server);
        } catch (XStreamException e) {
            throw new IOException("cannot write " + path + " : " + e.getMessage(), e);
        }
        Writer out = new OutputStreamWriter(new FileOutputStream(path), ENCODING);
        try {
            out.write("<?xml version=\"1.0\" encoding=\"" + ENCODING + "\"?>\n");
            out.write(xml);
            out.write("\n");
        } finally {
            out.close();
        }
    }

    /**
     * {@code <attribute name="...">text</attribute>}; the elements an attribute may hold instead (an
     * object, a service-ref) are kept as they are and written back.
     */
    private static class AttributeConverter implements Converter {

        private final ReflectionProvider reflectionProvider;

        AttributeConverter(ReflectionProvider reflectionProvider) {
            this.reflectionProvider = reflectionProvider;
        }

        public boolean canConvert(Class type) {
            return type == Attribute.class;
        }

        public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
            Attribute attribute = (Attribute) source;
            if (attribute.getName() != null) {
                writer.addAttribute("name", attribute.getName());
            }
            if (attribute.getValue() != null) {
                writer.setValue(attribute.getValue());
            }
            try {
                List elements = (List) reflectionProvider.getField(Attribute.class, "elements").get(attribute);
                for (int i = 0; elements != null && i < elements.size(); i++) {
                    new HierarchicalStreamCopier().copy(new XppDomReader((XppDom) elements.get(i)), writer);
                }
            } catch (IllegalAccessException e) {
                throw new ConversionException(e);
            }
        }

        public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
            Attribute attribute = new Attribute();
            String name = reader.getAttribute("name");
            reflectionProvider.writeField(attribute, "name", name, Attribute.class);
            if (!reader.hasMoreChildren()) {
                attribute.setValue(reader.getValue());
                return attribute;
            }
            List<XppDom> elements = new ArrayList<XppDom>();
            while (reader.hasMoreChildren()) {
                reader.moveDown();
                XppDomWriter copy = new XppDomWriter();
                new HierarchicalStreamCopier().copy(reader, copy);
                elements.add(copy.getConfiguration());
                reader.moveUp();
            }
            reflectionProvider.writeField(attribute, "elements", elements, Attribute.class);
            return attribute;
        }
    }

    /**
     * {@code <depends>} holds either text (a service name) or inline {@code <service>} elements.
     */
    private static class DependsConverter implements Converter {

        private final ReflectionProvider reflectionProvider;

        DependsConverter(ReflectionProvider reflectionProvider) {
            this.reflectionProvider = reflectionProvider;
        }

        public boolean canConvert(Class type) {
            return type == Depends.class;
        }

        public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
            Depends depends = (Depends) source;
            if (depends.getServiceList().isEmpty()) {
                if (depends.getValue() != null) {
                    writer.setValue(depends.getValue());
                }
                return;
            }
            for (Service service : depends.getServiceList()) {
                writer.startNode("service");
                context.convertAnother(service);
                writer.endNode();
            }
        }

        public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
            Depends depends = new Depends();
            if (!reader.hasMoreChildren()) {
                reflectionProvider.writeField(depends, "value", reader.getValue(), Depends.class);
                return depends;
            }
            while (reader.hasMoreChildren()) {
                reader.moveDown();
                if (!"service".equals(reader.getNodeName())) {
                    throw new ConversionException("unexpected <" + reader.getNodeName() + "> in <depends>");
                }
                depends.getServiceList().add((Service) context.convertAnother(depends, Service.class));
                reader.moveUp();
            }
            return depends;
        }
    }
}
