// Stand-in for the Nexacro X-API, written for X-PUSH (not the vendor library).
package com.nexacro.xapi.tx;

import com.nexacro.xapi.data.PlatformData;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

/**
 * Sends platform data as XML (PlatformData.saveXml, UTF-8, text/xml).
 * setData keeps a reference: changes made before sendData are sent.
 */
public class HttpPlatformResponse {
    private final HttpServletResponse response;
    private PlatformData data;

    public HttpPlatformResponse(HttpServletResponse response) {
        this.response = response;
    }

    public void setData(PlatformData data) {
        this.data = data;
    }

    public void sendData() throws PlatformException {
        byte[] body = (data == null ? new PlatformData() : data).saveXml().getBytes(StandardCharsets.UTF_8);
        try {
            response.setContentType("text/xml; charset=UTF-8");
            response.setContentLength(body.length);
            OutputStream out = response.getOutputStream();
            out.write(body);
            out.flush();
        } catch (IOException | IllegalStateException e) {
            throw new PlatformException("cannot send platform data: " + e, e);
        }
    }
}
