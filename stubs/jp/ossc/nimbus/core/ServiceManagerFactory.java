// Stand-in for the Nimbus service container (jp.ossc.nimbus), written for X-PUSH.
package jp.ossc.nimbus.core;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.ossc.nimbus.service.log.Logger;

/**
 * Loads service definition files (see ServiceDefinitionLoader for the format), keeps the
 * managers they define, and gives the system logger. No method throws a checked exception.
 */
public class ServiceManagerFactory {

    private static final SystemLogger LOGGER = new SystemLogger();
    private static final Object LOAD_LOCK = new Object();
    private static final Map<String, ServiceManager> MANAGERS = new ConcurrentHashMap<String, ServiceManager>();
    /** Definition file (canonical path) to the managers it loaded. */
    private static final Map<String, List<ServiceManager>> LOADED = new LinkedHashMap<String, List<ServiceManager>>();

    private ServiceManagerFactory() {
    }

    /** Loads the file unless it is loaded already. */
    public static boolean loadManager(String path) {
        return loadManager(path, false);
    }

    /**
     * Reads the definition file, then builds, configures, creates and starts its services
     * in order. If the file is loaded already: with reload, the file is read, then what it
     * loaded before is stopped and destroyed and the new services are started (a file that
     * cannot be read leaves the old services running); without reload, nothing is done.
     * Returns false (and logs why) when the file cannot be read or a service fails; then
     * whatever had been started from it is stopped and destroyed.
     */
    public static boolean loadManager(String path, boolean reload) {
        synchronized (LOAD_LOCK) {
            String key = key(path);
            boolean loaded;
            synchronized (LOADED) {
                loaded = LOADED.containsKey(key);
            }
            if (loaded && !reload) {
                return true;
            }
            List<ServiceManager> managers;
            try {
                managers = ServiceDefinitionLoader.read(new File(path));
            } catch (Throwable t) {
                LOGGER.write("ERROR", "failed to read service definition file " + path + ": " + t, t);
                return false;
            }
            if (loaded) {
                unloadManager(path);
            }
            for (ServiceManager m : managers) {
                if (MANAGERS.containsKey(m.getServiceManagerName())) {
                    LOGGER.write("ERROR", "failed to load " + path + ": manager "
                            + m.getServiceManagerName() + " is already loaded from another file");
                    return false;
                }
            }
            synchronized (LOADED) {
                LOADED.put(key, new ArrayList<ServiceManager>(managers));
            }
            for (ServiceManager m : managers) {
                MANAGERS.put(m.getServiceManagerName(), m);
            }
            for (ServiceManager m : managers) {
                if (!m.startAll()) {
                    LOGGER.write("ERROR", "failed to load service definition file " + path
                            + "; stopping what it started");
                    unloadManager(path);
                    return false;
                }
            }
            LOGGER.write("INFO", "loaded service definition file " + path);
            return true;
        }
    }

    /** Stops and destroys what the file loaded (last loaded manager first). */
    public static void unloadManager(String path) {
        synchronized (LOAD_LOCK) {
            List<ServiceManager> managers;
            synchronized (LOADED) {
                managers = LOADED.remove(key(path));
            }
            if (managers == null) {
                return;
            }
            for (int i = managers.size() - 1; i >= 0; i--) {
                managers.get(i).destroy();
            }
        }
    }

    /** Called by ServiceManager.destroy(). */
    static void unregister(ServiceManager manager) {
        MANAGERS.remove(manager.getServiceManagerName(), manager);
        synchronized (LOADED) {
            for (Iterator<List<ServiceManager>> it = LOADED.values().iterator(); it.hasNext();) {
                List<ServiceManager> list = it.next();
                list.remove(manager);
                if (list.isEmpty()) {
                    it.remove();
                }
            }
        }
    }

    public static ServiceManager findManager(String name) {
        return name == null ? null : MANAGERS.get(name);
    }

    /** The service (see ServiceManager.getServiceObject), or null. */
    public static Object getServiceObject(String managerName, String serviceName) {
        ServiceManager m = findManager(managerName);
        return m == null ? null : m.getServiceObject(serviceName);
    }

    /** The service (see ServiceManager.getServiceObject), or null; a name without manager is searched in all. */
    public static Object getServiceObject(ServiceName name) {
        if (name == null) {
            return null;
        }
        if (name.getServiceManagerName() != null) {
            return getServiceObject(name.getServiceManagerName(), name.getServiceName());
        }
        for (ServiceManager m : MANAGERS.values()) {
            Object o = m.getServiceObject(name.getServiceName());
            if (o != null) {
                return o;
            }
        }
        return null;
    }

    /**
     * The system logger. Always usable; it forwards to the logger set by setLogger while that
     * service runs, and writes INFO, WARN and ERROR to System.out otherwise.
     */
    public static Logger getLogger() {
        return LOGGER;
    }

    /** Makes that service (a Logger) the system logger. */
    public static void setLogger(ServiceName name) {
        Object o = getServiceObject(name);
        if (o instanceof Logger) {
            LOGGER.setTarget((Logger) o);
        } else {
            LOGGER.write("WARN", "setLogger: service " + name + (o == null ? " not found" : " is not a Logger"));
        }
    }

    private static String key(String path) {
        File f = new File(path);
        try {
            return f.getCanonicalPath();
        } catch (IOException e) {
            return f.getAbsolutePath();
        }
    }
}
