// Stand-in for the Nexacro X-API, written for X-PUSH (not the vendor library).
package com.nexacro.xapi.data;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/** Variables by name, in insertion order. Adding a name that exists replaces it in place. */
public class VariableList {
    private final Map<String, Variable> variables = new LinkedHashMap<String, Variable>();

    public void add(Variable variable) {
        variables.put(variable.name, variable);
    }

    /** The value of the named variable, or null if there is none (or its value is null). */
    public String getString(String name) {
        Variable v = variables.get(name);
        return v == null ? null : v.value;
    }

    Collection<Variable> all() {
        return variables.values();
    }
}
