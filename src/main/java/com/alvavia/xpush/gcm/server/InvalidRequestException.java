/*
 * Checked IOException that carries the HTTP status code and an optional description for a rejected
 * request.
 */
package com.alvavia.xpush.gcm.server;

import java.io.IOException;

public final class InvalidRequestException extends IOException {

    private final int status;
    private final String description;

    public InvalidRequestException(int status) {
        this(status, null);
    }

    public InvalidRequestException(int status, String description) {
        super(getMessage(status, description));
        this.status = status;
        this.description = description;
    }

    /**
     * Builds the exception message: status 400 with description "x" gives "HTTP Status Code:
     * 400(x)", and a null description leaves out the part in parentheses.
     */
    private static String getMessage(int status, String description) {
        StringBuilder base = new StringBuilder("HTTP Status Code: ")
                .append(status);
        if (description != null) {
            base.append("(").append(description).append(")");
        }
        return base.toString();
    }

    /**
     * Gets the HTTP Status Code.
     */
    public int getHttpStatusCode() {
        return status;
    }

    /**
     * Gets the error description.
     */
    public String getDescription() {
        return description;
    }
}
