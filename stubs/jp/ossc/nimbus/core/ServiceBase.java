// Stand-in for the Nimbus service container (jp.ossc.nimbus), written for X-PUSH.
package jp.ossc.nimbus.core;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.ossc.nimbus.service.log.Logger;

/**
 * Base class of services. create/start/stop/destroy call the overridable
 * createService/startService/stopService/destroyService, guarded by the state:
 * start creates first when needed, stop runs only on a started service, destroy stops
 * a started service first, and a second stop or destroy does nothing.
 */
public abstract class ServiceBase implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final int CREATING = 0;
    public static final int CREATED = 1;
    public static final int STARTING = 2;
    public static final int STARTED = 3;
    public static final int STOPPING = 4;
    public static final int STOPPED = 5;
    public static final int DESTROYING = 6;
    public static final int DESTROYED = 7;
    public static final int FAILED = 8;

    private static final String[] STATE_NAMES = {
        "Creating", "Created", "Starting", "Started", "Stopping", "Stopped",
        "Destroying", "Destroyed", "Failed"
    };

    /** Service name (set by the definition loader or by setServiceName). */
    protected String name;
    /** Name of the manager the service belongs to. */
    protected String managerName;

    private final transient Object stateLock = new Object();
    private volatile int state = DESTROYED;
    private ServiceName systemLoggerServiceName;
    private ServiceName systemMessageRecordFactoryServiceName;
    private transient volatile List<ServiceStateListener> listeners;

    // ---- lifecycle hooks (no-ops) ----

    public void createService() throws Exception {
    }

    public void startService() throws Exception {
    }

    public void stopService() throws Exception {
    }

    public void destroyService() throws Exception {
    }

    // ---- lifecycle ----

    public void create() throws Exception {
        if (!moveState(CREATING, DESTROYED, FAILED)) {
            return;
        }
        try {
            createService();
        } catch (Exception e) {
            setState(FAILED);
            throw e;
        }
        setState(CREATED);
    }

    public void start() throws Exception {
        if (state == DESTROYED || state == FAILED) {
            create();
        }
        if (!moveState(STARTING, CREATED, STOPPED)) {
            return;
        }
        try {
            startService();
        } catch (Exception e) {
            setState(FAILED);
            throw e;
        }
        setState(STARTED);
    }

    /** Stops a started service; does nothing in any other state. Failures are logged. */
    public void stop() {
        if (!moveState(STOPPING, STARTED, STARTED)) {
            return;
        }
        try {
            stopService();
        } catch (Throwable e) {
            ServiceManagerFactory.getLogger().write("WARN",
                    "failed to stop service " + getServiceNameObject(), e);
        }
        setState(STOPPED);
    }

    /** Stops the service if started, then destroys it; a second call does nothing. */
    public void destroy() {
        stop();
        if (!moveState(DESTROYING, CREATED, STOPPED, FAILED)) {
            return;
        }
        try {
            destroyService();
        } catch (Throwable e) {
            ServiceManagerFactory.getLogger().write("WARN",
                    "failed to destroy service " + getServiceNameObject(), e);
        }
        setState(DESTROYED);
    }

    /** Atomically moves to newState if the current state is one of from; tells listeners. */
    private boolean moveState(int newState, int... from) {
        synchronized (stateLock) {
            boolean ok = false;
            for (int f : from) {
                ok |= state == f;
            }
            if (!ok) {
                return false;
            }
            state = newState;
        }
        fireStateChanged(newState);
        return true;
    }

    private void setState(int newState) {
        synchronized (stateLock) {
            state = newState;
        }
        fireStateChanged(newState);
    }

    private void fireStateChanged(int newState) {
        List<ServiceStateListener> l = listeners;
        if (l == null) {
            return;
        }
        for (ServiceStateListener listener : l) {
            try {
                listener.stateChanged(this, newState);
            } catch (Throwable e) {
                ServiceManagerFactory.getLogger().write("WARN",
                        "service state listener failed for " + getServiceNameObject(), e);
            }
        }
    }

    public int getState() {
        return state;
    }

    public String getStateString() {
        int s = state;
        return s >= 0 && s < STATE_NAMES.length ? STATE_NAMES[s] : "Unknown";
    }

    public void addServiceStateListener(ServiceStateListener listener) {
        synchronized (stateLock) {
            if (listeners == null) {
                listeners = new CopyOnWriteArrayList<ServiceStateListener>();
            }
        }
        listeners.add(listener);
    }

    public void removeServiceStateListener(ServiceStateListener listener) {
        List<ServiceStateListener> l = listeners;
        if (l != null) {
            l.remove(listener);
        }
    }

    // ---- names ----

    public void setServiceName(String name) {
        this.name = name;
    }

    public String getServiceName() {
        return name;
    }

    public void setServiceManagerName(String managerName) {
        this.managerName = managerName;
    }

    public String getServiceManagerName() {
        return managerName;
    }

    public ServiceName getServiceNameObject() {
        return new ServiceName(managerName, name);
    }

    public ServiceManager getServiceManager() {
        return managerName == null ? null : ServiceManagerFactory.findManager(managerName);
    }

    // ---- logging ----

    public void setSystemLoggerServiceName(ServiceName serviceName) {
        systemLoggerServiceName = serviceName;
    }

    public ServiceName getSystemLoggerServiceName() {
        return systemLoggerServiceName;
    }

    public void setSystemMessageRecordFactoryServiceName(ServiceName serviceName) {
        systemMessageRecordFactoryServiceName = serviceName;
    }

    public ServiceName getSystemMessageRecordFactoryServiceName() {
        return systemMessageRecordFactoryServiceName;
    }

    /**
     * The logger of this service: the service named by SystemLoggerServiceName if it is a
     * Logger, else the system logger of ServiceManagerFactory. Never null, usable during construction.
     */
    public Logger getLogger() {
        ServiceName n = systemLoggerServiceName;
        if (n != null) {
            Object o = ServiceManagerFactory.getServiceObject(n);
            if (o instanceof Logger) {
                return (Logger) o;
            }
        }
        return ServiceManagerFactory.getLogger();
    }
}
