// Stand-in for the Nexacro X-API, written for X-PUSH (not the vendor library).
package com.nexacro.xapi.data;

import com.nexacro.xapi.data.datatype.PlatformDataType;

/** A named value sent as a Parameter. The value is kept as text; null is allowed. */
public class Variable {
    final String name;
    final PlatformDataType type;
    String value;

    public Variable(String name, PlatformDataType type) {
        this.name = name;
        this.type = type;
    }

    /** A STRING variable holding value (which may be null). */
    public static Variable createVariable(String name, String value) {
        Variable v = new Variable(name, PlatformDataType.STRING);
        v.value = value;
        return v;
    }

    /** Sets the value; non-String values are stored as String.valueOf(value), null stays null. */
    public void set(Object value) {
        this.value = value == null ? null : String.valueOf(value);
    }
}
