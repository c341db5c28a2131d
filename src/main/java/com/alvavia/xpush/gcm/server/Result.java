package com.alvavia.xpush.gcm.server;

/**
 * Result of a GCM message sent to one registration id (an entry of the
 * {@code results} array of the JSON response).
 * <p>
 * On success {@link #getMessageId()} is set and {@link #getCanonicalRegistrationId()}
 * may hold the id the device must be addressed by from now on;
 * on failure {@link #getErrorCodeName()} holds the error name sent by GCM (for example {@code NotRegistered}).
 */
public final class Result {

    private final String messageId;
    private final String canonicalRegistrationId;
    private final String errorCode;

    Result(String messageId, String canonicalRegistrationId, String errorCode) {
        this.messageId = messageId;
        this.canonicalRegistrationId = canonicalRegistrationId;
        this.errorCode = errorCode;
    }

    /**
     * Gets the message id, if any.
     */
    public String getMessageId() {
        return messageId;
    }

    /**
     * Gets the canonical registration id, if any.
     */
    public String getCanonicalRegistrationId() {
        return canonicalRegistrationId;
    }

    /**
     * Gets the error code name, if any (null on success).
     */
    public String getErrorCodeName() {
        return errorCode;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("[");
        if (messageId != null) {
            builder.append(" messageId=").append(messageId);
        }
        if (canonicalRegistrationId != null) {
            builder.append(" canonicalRegistrationId=").append(canonicalRegistrationId);
        }
        if (errorCode != null) {
            builder.append(" errorCode=").append(errorCode);
        }
        return builder.append(" ]").toString();
    }
}
