// Stand-in for the Nimbus service container (jp.ossc.nimbus), written for X-PUSH.
package jp.ossc.nimbus.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The services of one &lt;manager&gt; of a definition file, kept in start order.
 */
public class ServiceManager {

    private final String name;
    private final List<Entry> entries = new ArrayList<Entry>();
    private final Map<String, Entry> byName = new HashMap<String, Entry>();
    private volatile boolean destroying;

    private static final class Entry {
        final ServiceDefinition def;
        volatile Object instance;
        final List<Object> factoryInstances = new ArrayList<Object>();

        Entry(ServiceDefinition def) {
            this.def = def;
        }
    }

    ServiceManager(String name, List<ServiceDefinition> startOrder) {
        this.name = name;
        for (ServiceDefinition def : startOrder) {
            Entry e = new Entry(def);
            entries.add(e);
            byName.put(def.name, e);
        }
    }

    public String getServiceManagerName() {
        return name;
    }

    /**
     * The service of that name: the instance itself (findable from the moment it is built,
     * also while it starts), or a new started instance for instance="factory" services.
     * Null if unknown or not built yet.
     */
    public Object getServiceObject(String serviceName) {
        Entry e = byName.get(serviceName);
        if (e == null) {
            return null;
        }
        if (e.def.factory) {
            return destroying ? null : newFactoryInstance(e);
        }
        return e.instance;
    }

    /** The service instances (factory services excluded), in start order. */
    public Set<Object> serviceObjectSet() {
        Set<Object> set = new LinkedHashSet<Object>();
        for (Entry e : entries) {
            Object o = e.instance;
            if (o != null) {
                set.add(o);
            }
        }
        return set;
    }

    private Object newFactoryInstance(Entry e) {
        Object o = null;
        try {
            o = ServiceDefinitionLoader.instantiate(e.def, name);
            ServiceDefinitionLoader.configure(o, e.def, name);
            ServiceDefinitionLoader.createAndStart(o);
        } catch (Throwable t) {
            ServiceManagerFactory.getLogger().write("ERROR",
                    "failed to make an instance of factory service " + name + "#" + e.def.name + ": " + t, t);
            if (o instanceof ServiceBase) {
                ((ServiceBase) o).destroy();
            }
            return null;
        }
        synchronized (e.factoryInstances) {
            e.factoryInstances.add(o);
        }
        return o;
    }

    /**
     * Builds every service first, so that each can be looked up from another's start; then
     * configures, creates and starts them in order; false (logged) on the first failure.
     */
    boolean startAll() {
        for (int step = 0; step < 2; step++) {
            for (Entry e : entries) {
                if (e.def.factory) {
                    continue;
                }
                try {
                    if (step == 0) {
                        e.instance = ServiceDefinitionLoader.instantiate(e.def, name);
                    } else {
                        ServiceDefinitionLoader.configure(e.instance, e.def, name);
                        ServiceDefinitionLoader.createAndStart(e.instance);
                    }
                } catch (Throwable t) {
                    ServiceManagerFactory.getLogger().write("ERROR",
                            "failed to start service " + name + "#" + e.def.name + " (" + e.def.code + "): " + t, t);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Stops every service in reverse start order, then destroys them, and removes this
     * manager from ServiceManagerFactory. A second call does nothing.
     */
    public void destroy() {
        synchronized (this) {
            if (destroying) {
                return;
            }
            destroying = true;
        }
        List<Entry> reverse = new ArrayList<Entry>(entries);
        Collections.reverse(reverse);
        for (Entry e : reverse) {
            for (Object o : factoryInstances(e)) {
                if (o instanceof ServiceBase) {
                    ((ServiceBase) o).stop();
                }
            }
            if (e.instance instanceof ServiceBase) {
                ((ServiceBase) e.instance).stop();
            }
        }
        for (Entry e : reverse) {
            for (Object o : factoryInstances(e)) {
                if (o instanceof ServiceBase) {
                    ((ServiceBase) o).destroy();
                }
            }
            if (e.instance instanceof ServiceBase) {
                ((ServiceBase) e.instance).destroy();
            }
        }
        ServiceManagerFactory.unregister(this);
        for (Entry e : entries) {
            e.instance = null;
            synchronized (e.factoryInstances) {
                e.factoryInstances.clear();
            }
        }
    }

    private static List<Object> factoryInstances(Entry e) {
        synchronized (e.factoryInstances) {
            List<Object> list = new ArrayList<Object>(e.factoryInstances);
            Collections.reverse(list);
            return list;
        }
    }

    public String toString() {
        return "ServiceManager " + name;
    }
}
