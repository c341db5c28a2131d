/*
 * Standard MBean interface for GcmNotifierService, exposing only its API key and retry count over
 * JMX.
 */
package com.alvavia.xpush.service.notification;

public interface GcmNotifierServiceMBean {
    public String getApikey();
    public int getRetries();
}
