// Stand-in for the Nexacro X-API, written for X-PUSH (not the vendor library).
package com.nexacro.xapi.tx;

import com.nexacro.xapi.data.PlatformData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads the platform data XML (see PlatformData.saveXml) from the body of an
 * HTTP request. An empty body gives empty data; getData() is never null.
 */
public class HttpPlatformRequest {
    /** The only format this stand-in knows. */
    private static final String PLATFORM_XML = "PlatformXml";

    private final HttpServletRequest request;
    private final String contentType;
    private PlatformData data = new PlatformData();

    public HttpPlatformRequest(HttpServletRequest request) {
        this(request, PLATFORM_XML);
    }

    /** contentType must be "PlatformXml". */
    public HttpPlatformRequest(HttpServletRequest request, String contentType) {
        this.request = request;
        this.contentType = contentType;
    }

    /** Reads and parses the whole request body. On failure getData() stays empty. */
    public void receiveData() throws PlatformException {
        if (!PLATFORM_XML.equalsIgnoreCase(contentType)) {
            throw new PlatformException("unsupported platform data format: " + contentType);
        }
        byte[] body;
        try {
            InputStream in = request.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int n; (n = in.read(chunk)) > 0;) {
                buf.write(chunk, 0, n);
            }
            body = buf.toByteArray();
        } catch (IOException e) {
            throw new PlatformException("cannot read request body: " + e, e);
        }
        if (new String(body, 0, body.length, java.nio.charset.StandardCharsets.ISO_8859_1).trim().isEmpty()) {
            return;
        }
        data = PlatformData.loadXml(new ByteArrayInputStream(body));
    }

    public PlatformData getData() {
        return data;
    }
}
