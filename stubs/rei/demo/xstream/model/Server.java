// Stand-in for the rei.demo.xstream definition model, written for X-PUSH.
package rei.demo.xstream.model;

import rei.demo.xstream.model.manager.Manager;

/**
 * The root element {@code <server>} of a service definition file; it holds one manager.
 */
public class Server {

    private Manager manager;

    public Manager getManager() {
        return manager;
    }
}
