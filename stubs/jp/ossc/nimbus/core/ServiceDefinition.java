// Stand-in for the Nimbus service container (jp.ossc.nimbus), written for X-PUSH.
package jp.ossc.nimbus.core;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * One &lt;service&gt; element of a definition file, as read by ServiceDefinitionLoader.
 */
final class ServiceDefinition {

    final String name;
    final String code;
    /** instance="factory": every lookup gives a new created and started instance. */
    final boolean factory;
    /** The &lt;attribute&gt; elements, in document order. */
    final List<Element> attributes = new ArrayList<Element>();
    /** What it depends on, in document order: names (String) or nested definitions. */
    final List<Object> depends = new ArrayList<Object>();

    ServiceDefinition(String name, String code, boolean factory) {
        this.name = name;
        this.code = code;
        this.factory = factory;
    }
}
