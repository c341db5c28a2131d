// Stand-in for the Nexacro X-API, written for X-PUSH (not the vendor library).
package com.nexacro.xapi.license;

/** The licence is missing, unreadable or refused. */
public class InvalidLicenseException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidLicenseException(int code) {
        this(code, "Invalid license (code " + code + ")", null);
    }

    public InvalidLicenseException(int code, Throwable cause) {
        this(code, "Invalid license (code " + code + "): " + cause, cause);
    }

    InvalidLicenseException(int code, String message, Throwable cause) {
        super(message, cause);
    }
}
