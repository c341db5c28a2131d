package com.alvavia.xpush.service.notification.connector;

import java.net.Proxy;

/**
 * Interface for a class connecting to GCM server.
 * Proxy is used when connecting to GCM server if proxy exists.
 * Set the proxy before sending.
 */
public interface ProxyConnector {
	/**
	 * @return proxy for connecting to GCM server or null
	 */
    Proxy getProxy();

    /**
     * set Proxy for connecting to GCM server
     * @param proxy
     */
	void setProxy(Proxy proxy);
}
