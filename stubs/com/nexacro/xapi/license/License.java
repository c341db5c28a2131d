// Stand-in for the Nexacro X-API, written for X-PUSH (not the vendor library).
//
// THIS STAND-IN ALWAYS REFUSES: load() always throws InvalidLicenseException
// and getInstance() always returns null. There is no licence format, no key,
// and nothing passes it. LicenseTask therefore logs "Invalid license" every run.
package com.nexacro.xapi.license;

import java.io.InputStream;

/** A product licence. In this stand-in no licence can ever be loaded. */
public final class License {
    private License() {
    }

    /** Always throws: this stand-in accepts no licence. The stream is not read. */
    public static License load(int type, InputStream in) throws InvalidLicenseException {
        throw new InvalidLicenseException(0,
                "Invalid license: the X-API stand-in built into X-PUSH accepts no licence", null);
    }

    /** The loaded licence: always null, since load() never succeeds. */
    public static License getInstance() {
        return null;
    }

    /** Never reached (no instance exists). */
    public String getProductName() {
        return null;
    }

    /** Never reached (no instance exists). */
    public boolean isValidTime() {
        return false;
    }
}
