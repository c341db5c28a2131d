package com.alvavia.xpush.gcm.server;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * GCM message: an immutable set of string data and a delivery priority.
 * Instances are created through {@link Builder}.
 */
public final class Message implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, String> data;
    private final Priority priority;

    /**
     * Delivery priority; sent as {@code "normal"} or {@code "high"}.
     */
    public enum Priority {
        NORMAL, HIGH
    }

    public static final class Builder {

        private final Map<String, String> data = new LinkedHashMap<String, String>();
        private Priority priority;

        /**
         * Adds a key/value pair to the payload data; the value may be null.
         */
        public Builder addData(String key, String value) {
            data.put(key, value);
            return this;
        }

        /**
         * Sets the priority.
         */
        public Builder priority(Priority value) {
            priority = value;
            return this;
        }

        public Message build() {
            return new Message(this);
        }
    }

    private Message(Builder builder) {
        data = Collections.unmodifiableMap(new LinkedHashMap<String, String>(builder.data));
        priority = builder.priority;
    }

    /**
     * Gets the payload data, which is immutable.
     */
    public Map<String, String> getData() {
        return data;
    }

    /**
     * Gets the priority, or null if not set.
     */
    public Priority getPriority() {
        return priority;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("Message(");
        if (priority != null) {
            builder.append("priority=").append(priority.name().toLowerCase(Locale.ENGLISH)).append(", ");
        }
        builder.append("data: ").append(data).append(")");
        return builder.toString();
    }
}
