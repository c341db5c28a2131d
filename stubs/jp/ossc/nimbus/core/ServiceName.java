// Stand-in for the Nimbus service container (jp.ossc.nimbus), written for X-PUSH.
package jp.ossc.nimbus.core;

import java.io.Serializable;

/**
 * Name of a service: manager name plus service name. toString() gives "Manager#Service".
 */
public class ServiceName implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String managerName;
    private final String serviceName;

    public ServiceName(String managerName, String serviceName) {
        this.managerName = managerName;
        this.serviceName = serviceName;
    }

    public String getServiceManagerName() {
        return managerName;
    }

    public String getServiceName() {
        return serviceName;
    }

    /**
     * Reads "Manager#Service"; "#Service" and "Service" mean a service of defaultManager.
     */
    public static ServiceName parse(String text, String defaultManager) {
        String s = text.trim();
        int i = s.indexOf('#');
        if (i < 0) {
            return new ServiceName(defaultManager, s);
        }
        String mgr = s.substring(0, i).trim();
        String svc = s.substring(i + 1).trim();
        if (svc.length() == 0) {
            throw new IllegalArgumentException("no service name in \"" + text + "\"");
        }
        return new ServiceName(mgr.length() == 0 ? defaultManager : mgr, svc);
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ServiceName)) {
            return false;
        }
        ServiceName n = (ServiceName) o;
        return same(managerName, n.managerName) && same(serviceName, n.serviceName);
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public int hashCode() {
        return (managerName == null ? 0 : managerName.hashCode() * 31)
                + (serviceName == null ? 0 : serviceName.hashCode());
    }

    public String toString() {
        return (managerName == null ? "" : managerName) + '#' + serviceName;
    }
}
