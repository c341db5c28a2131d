// Stand-in for the Nimbus service container (jp.ossc.nimbus), written for X-PUSH.
package jp.ossc.nimbus.core;

import java.io.File;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * Reads a service definition file and builds service objects from it.
 * <pre>
 * &lt;server&gt;
 *   &lt;manager name="PushServer"&gt;
 *     &lt;service name="X" code="fully.qualified.Class" [instance="factory"]&gt;
 *       &lt;attribute name="Prop"&gt;text&lt;/attribute&gt;          (setProp, text converted)
 *       &lt;attribute name="Obj"&gt;&lt;object code="C"&gt;...&lt;/object&gt;&lt;/attribute&gt;
 *       &lt;attribute name="Svc"&gt;&lt;service-ref&gt;Name&lt;/service-ref&gt;&lt;/attribute&gt;
 *       &lt;depends&gt;OtherService&lt;/depends&gt;
 *       &lt;depends&gt;&lt;service ...&gt;...&lt;/service&gt;&lt;/depends&gt;
 *     &lt;/service&gt;
 * </pre>
 * &lt;object code&gt; holds &lt;attribute&gt;s and &lt;invoke name="m"&gt;&lt;argument&gt;text, object
 * or service-ref&lt;/argument&gt;...&lt;/invoke&gt;. A DOCTYPE is allowed; DTDs are never read.
 */
final class ServiceDefinitionLoader {

    private ServiceDefinitionLoader() {
    }

    // ------------------------------------------------------------------ reading

    /** Parses the file into managers (not registered, nothing instantiated). */
    static List<ServiceManager> read(File file) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setValidating(false);
        dbf.setNamespaceAware(false);
        try {
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (Exception ignore) {
            // the entity resolver below keeps DTDs away anyway
        }
        DocumentBuilder db = dbf.newDocumentBuilder();
        db.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        db.setErrorHandler(new ErrorHandler() {
            public void warning(SAXParseException e) {
            }

            public void error(SAXParseException e) throws SAXParseException {
                throw e;
            }

            public void fatalError(SAXParseException e) throws SAXParseException {
                throw e;
            }
        });
        Document doc;
        try {
            doc = db.parse(file);
        } catch (SAXParseException e) {
            throw new IllegalArgumentException("line " + e.getLineNumber() + ": " + e.getMessage(), e);
        }
        Element root = doc.getDocumentElement();
        if (!"server".equals(root.getTagName())) {
            throw new IllegalArgumentException("root element must be <server>, not <" + root.getTagName() + ">");
        }
        List<ServiceManager> result = new ArrayList<ServiceManager>();
        Set<String> managerNames = new HashSet<String>();
        for (Element m : elements(root)) {
            expect(m, "manager");
            String managerName = required(m, "name");
            if (!managerNames.add(managerName)) {
                throw new IllegalArgumentException("manager " + managerName + " is defined twice");
            }
            Map<String, ServiceDefinition> all = new LinkedHashMap<String, ServiceDefinition>();
            List<ServiceDefinition> top = new ArrayList<ServiceDefinition>();
            for (Element s : elements(m)) {
                expect(s, "service");
                top.add(parseService(s, all));
            }
            result.add(new ServiceManager(managerName, order(managerName, top, all)));
        }
        return result;
    }

    private static ServiceDefinition parseService(Element s, Map<String, ServiceDefinition> all) {
        String name = required(s, "name");
        String code = required(s, "code");
        String instance = s.getAttribute("instance").trim();
        boolean factory;
        if (instance.length() == 0 || "singleton".equals(instance)) {
            factory = false;
        } else if ("factory".equals(instance)) {
            factory = true;
        } else {
            throw new IllegalArgumentException("service " + name + ": instance must be \"factory\" or \"singleton\"");
        }
        if (all.containsKey(name)) {
            throw new IllegalArgumentException("service " + name + " is defined twice");
        }
        ServiceDefinition def = new ServiceDefinition(name, code, factory);
        all.put(name, def);
        for (Element c : elements(s)) {
            if ("attribute".equals(c.getTagName())) {
                required(c, "name");
                def.attributes.add(c);
            } else if ("depends".equals(c.getTagName())) {
                List<Element> nested = elements(c);
                if (nested.isEmpty()) {
                    String dep = text(c);
                    if (dep.length() == 0) {
                        throw new IllegalArgumentException("service " + name + ": empty <depends>");
                    }
                    def.depends.add(dep);
                } else {
                    for (Element n : nested) {
                        expect(n, "service");
                        def.depends.add(parseService(n, all));
                    }
                }
            } else {
                throw new IllegalArgumentException("service " + name + ": unexpected element <" + c.getTagName() + ">");
            }
        }
        return def;
    }

    /** Start order: what a service depends on first (in document order), then the service. */
    private static List<ServiceDefinition> order(String managerName, List<ServiceDefinition> top,
            Map<String, ServiceDefinition> all) {
        List<ServiceDefinition> order = new ArrayList<ServiceDefinition>();
        Set<ServiceDefinition> visiting = new HashSet<ServiceDefinition>();
        for (ServiceDefinition def : top) {
            visit(managerName, def, all, order, visiting);
        }
        return order;
    }

    private static void visit(String managerName, ServiceDefinition def, Map<String, ServiceDefinition> all,
            List<ServiceDefinition> order, Set<ServiceDefinition> visiting) {
        if (order.contains(def)) {
            return;
        }
        if (!visiting.add(def)) {
            throw new IllegalArgumentException("circular <depends> through service " + def.name);
        }
        for (Object dep : def.depends) {
            ServiceDefinition d;
            if (dep instanceof ServiceDefinition) {
                d = (ServiceDefinition) dep;
            } else {
                ServiceName n = ServiceName.parse((String) dep, managerName);
                if (!managerName.equals(n.getServiceManagerName())) {
                    continue; // another manager: no order to keep here
                }
                d = all.get(n.getServiceName());
                if (d == null) {
                    throw new IllegalArgumentException("service " + def.name + " depends on unknown service " + dep);
                }
            }
            visit(managerName, d, all, order, visiting);
        }
        visiting.remove(def);
        order.add(def);
    }

    // ------------------------------------------------------------------ building

    /** A new instance of the service class, named if it is a ServiceBase. */
    static Object instantiate(ServiceDefinition def, String managerName) throws Exception {
        Object o = newInstance(def.code);
        if (o instanceof ServiceBase) {
            ((ServiceBase) o).setServiceManagerName(managerName);
            ((ServiceBase) o).setServiceName(def.name);
        }
        return o;
    }

    /** Applies the attributes in document order. */
    static void configure(Object service, ServiceDefinition def, String managerName) throws Exception {
        for (Element a : def.attributes) {
            applyAttribute(service, a, managerName);
        }
    }

    static void createAndStart(Object service) throws Exception {
        if (service instanceof ServiceBase) {
            ((ServiceBase) service).create();
            ((ServiceBase) service).start();
        }
    }

    private static Object newInstance(String code) throws Exception {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) {
            cl = ServiceDefinitionLoader.class.getClassLoader();
        }
        Class<?> c = Class.forName(code, true, cl);
        try {
            return c.getConstructor().newInstance();
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException("class " + code + " has no public no-argument constructor");
        } catch (InvocationTargetException e) {
            throw unwrap(e);
        }
    }

    private static void applyAttribute(Object target, Element attr, String managerName) throws Exception {
        String name = required(attr, "name");
        List<Element> kids = elements(attr);
        Object value;
        boolean isText;
        if (kids.isEmpty()) {
            value = text(attr);
            isText = true;
        } else if (kids.size() == 1) {
            value = buildValue(kids.get(0), managerName);
            isText = false;
        } else {
            throw new IllegalArgumentException("attribute " + name + ": more than one value element");
        }
        String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        List<Method> candidates = methods(target.getClass(), setter, 1, false);
        if (candidates.isEmpty()) {
            candidates = methods(target.getClass(), setter, 1, true);
        }
        if (candidates.isEmpty()) {
            throw new IllegalArgumentException("attribute " + name + ": no method " + setter
                    + "(one argument) in " + target.getClass().getName());
        }
        String why = call(target, candidates, new Object[] {value}, new boolean[] {isText}, managerName);
        if (why != null) {
            throw new IllegalArgumentException("attribute " + name + " of " + target.getClass().getName()
                    + ": " + why);
        }
    }

    private static Object buildValue(Element e, String managerName) throws Exception {
        String tag = e.getTagName();
        if ("service-ref".equals(tag)) {
            ServiceName n = ServiceName.parse(text(e), managerName);
            Object o = ServiceManagerFactory.getServiceObject(n);
            if (o == null) {
                throw new IllegalArgumentException("service-ref " + n
                        + " not found (define it before, or put it in <depends>)");
            }
            return o;
        }
        if ("object".equals(tag)) {
            Object o = newInstance(required(e, "code"));
            for (Element c : elements(e)) {
                if ("attribute".equals(c.getTagName())) {
                    applyAttribute(o, c, managerName);
                } else if ("invoke".equals(c.getTagName())) {
                    invoke(o, c, managerName);
                } else {
                    throw new IllegalArgumentException("<object>: unexpected element <" + c.getTagName() + ">");
                }
            }
            return o;
        }
        throw new IllegalArgumentException("unexpected element <" + tag + "> (expected <object> or <service-ref>)");
    }

    private static void invoke(Object target, Element inv, String managerName) throws Exception {
        String name = required(inv, "name");
        List<Element> argElements = elements(inv);
        Object[] values = new Object[argElements.size()];
        boolean[] isText = new boolean[values.length];
        for (int i = 0; i < values.length; i++) {
            Element a = argElements.get(i);
            expect(a, "argument");
            List<Element> kids = elements(a);
            if (kids.isEmpty()) {
                values[i] = text(a);
                isText[i] = true;
            } else if (kids.size() == 1) {
                values[i] = buildValue(kids.get(0), managerName);
            } else {
                throw new IllegalArgumentException("invoke " + name + ": more than one value in an <argument>");
            }
        }
        List<Method> candidates = methods(target.getClass(), name, values.length, false);
        if (candidates.isEmpty()) {
            throw new IllegalArgumentException("invoke: no method " + name + " with " + values.length
                    + " argument(s) in " + target.getClass().getName());
        }
        String why = call(target, candidates, values, isText, managerName);
        if (why != null) {
            throw new IllegalArgumentException("invoke " + name + " on " + target.getClass().getName() + ": " + why);
        }
    }

    /** Calls the first candidate the values convert to; returns why none fits, or null. */
    private static String call(Object target, List<Method> candidates, Object[] values, boolean[] isText,
            String managerName) throws Exception {
        String why = null;
        for (Method m : candidates) {
            Class<?>[] types = m.getParameterTypes();
            Object[] args = new Object[values.length];
            try {
                for (int i = 0; i < values.length; i++) {
                    args[i] = isText[i] ? convert((String) values[i], types[i], managerName)
                            : check(values[i], types[i]);
                }
            } catch (Unconvertible u) {
                why = u.getMessage() + " for " + m.getName() + "(" + typeNames(types) + ")";
                continue;
            }
            try {
                m.setAccessible(true);
            } catch (RuntimeException ignore) {
                // public method of a public class: callable anyway
            }
            try {
                m.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw unwrap(e);
            }
            return null;
        }
        return why;
    }

    private static Object check(Object value, Class<?> type) throws Unconvertible {
        if (box(type).isInstance(value)) {
            return value;
        }
        throw new Unconvertible("a " + value.getClass().getName() + " does not fit");
    }

    private static Object convert(String text, Class<?> type, String managerName) throws Unconvertible {
        try {
            if (type == String.class || type == Object.class) {
                return text;
            } else if (type == int.class || type == Integer.class) {
                return Integer.valueOf(text);
            } else if (type == long.class || type == Long.class) {
                return Long.valueOf(text);
            } else if (type == boolean.class || type == Boolean.class) {
                if ("true".equalsIgnoreCase(text)) {
                    return Boolean.TRUE;
                } else if ("false".equalsIgnoreCase(text)) {
                    return Boolean.FALSE;
                }
                throw new Unconvertible("\"" + text + "\" is not true or false");
            } else if (type == String[].class) {
                return split(text);
            } else if (type == ServiceName.class) {
                return ServiceName.parse(text, managerName);
            } else if (type == ServiceName[].class) {
                String[] parts = split(text);
                ServiceName[] names = new ServiceName[parts.length];
                for (int i = 0; i < parts.length; i++) {
                    names[i] = ServiceName.parse(parts[i], managerName);
                }
                return names;
            } else if (type == Properties.class) {
                Properties p = new Properties();
                p.putAll(keyValues(text));
                return p;
            } else if (type == Map.class) {
                return keyValues(text);
            }
        } catch (NumberFormatException e) {
            throw new Unconvertible("\"" + text + "\" is not a number");
        } catch (IllegalArgumentException e) {
            throw new Unconvertible(e.getMessage());
        }
        throw new Unconvertible("text cannot be converted");
    }

    private static String[] split(String text) {
        List<String> list = new ArrayList<String>();
        for (String s : text.split(",")) {
            if (s.trim().length() > 0) {
                list.add(s.trim());
            }
        }
        return list.toArray(new String[list.size()]);
    }

    /** key=value lines; blank lines and lines starting with # are skipped. */
    private static Map<String, String> keyValues(String text) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (String line : text.split("\r?\n")) {
            String t = line.trim();
            if (t.length() == 0 || t.startsWith("#")) {
                continue;
            }
            int i = t.indexOf('=');
            if (i < 0) {
                throw new IllegalArgumentException("\"" + t + "\" is not key=value");
            }
            map.put(t.substring(0, i).trim(), t.substring(i + 1).trim());
        }
        return map;
    }

    private static Class<?> box(Class<?> c) {
        if (!c.isPrimitive()) {
            return c;
        }
        if (c == int.class) {
            return Integer.class;
        } else if (c == long.class) {
            return Long.class;
        } else if (c == boolean.class) {
            return Boolean.class;
        } else if (c == short.class) {
            return Short.class;
        } else if (c == byte.class) {
            return Byte.class;
        } else if (c == char.class) {
            return Character.class;
        } else if (c == float.class) {
            return Float.class;
        } else if (c == double.class) {
            return Double.class;
        }
        return Void.class;
    }

    /** Public methods of that name and arity; String parameters are tried last. */
    private static List<Method> methods(Class<?> c, String name, int arity, boolean ignoreCase) {
        List<Method> specific = new ArrayList<Method>();
        List<Method> strings = new ArrayList<Method>();
        for (Method m : c.getMethods()) {
            if (m.getParameterTypes().length != arity
                    || !(ignoreCase ? m.getName().equalsIgnoreCase(name) : m.getName().equals(name))) {
                continue;
            }
            boolean hasString = false;
            for (Class<?> t : m.getParameterTypes()) {
                hasString |= t == String.class || t == Object.class;
            }
            (hasString ? strings : specific).add(m);
        }
        specific.addAll(strings);
        return specific;
    }

    private static String typeNames(Class<?>[] types) {
        StringBuilder sb = new StringBuilder();
        for (Class<?> t : types) {
            sb.append(sb.length() == 0 ? "" : ",").append(t.getSimpleName());
        }
        return sb.toString();
    }

    private static Exception unwrap(InvocationTargetException e) {
        Throwable t = e.getCause();
        if (t instanceof Exception) {
            return (Exception) t;
        }
        if (t instanceof Error) {
            throw (Error) t;
        }
        return e;
    }

    // ------------------------------------------------------------------ DOM helpers

    private static List<Element> elements(Element e) {
        List<Element> list = new ArrayList<Element>();
        NodeList nl = e.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                list.add((Element) n);
            }
        }
        return list;
    }

    private static void expect(Element e, String tag) {
        if (!tag.equals(e.getTagName())) {
            throw new IllegalArgumentException("unexpected element <" + e.getTagName() + ">, expected <" + tag + ">");
        }
    }

    private static String required(Element e, String attribute) {
        String v = e.getAttribute(attribute).trim();
        if (v.length() == 0) {
            throw new IllegalArgumentException("<" + e.getTagName() + "> without " + attribute + "=\"...\"");
        }
        return v;
    }

    private static String text(Element e) {
        return e.getTextContent().trim();
    }

    /** A text that does not convert to a parameter type. */
    private static final class Unconvertible extends Exception {
        private static final long serialVersionUID = 1L;

        Unconvertible(String message) {
            super(message);
        }
    }
}
