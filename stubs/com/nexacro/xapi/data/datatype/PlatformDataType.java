// Stand-in for the Nexacro X-API, written for X-PUSH (not the vendor library).
package com.nexacro.xapi.data.datatype;

/**
 * Column and variable data types. X-PUSH only uses STRING; every value is
 * kept and sent as text.
 */
public enum PlatformDataType {
    STRING
}
