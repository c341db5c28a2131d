/*
 * GCM sender subclass that sends its HTTP connections through an optional Proxy set after
 * construction.
 */
package com.alvavia.xpush.gcm;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

public class Sender extends com.alvavia.xpush.gcm.server.Sender {
	
	private Proxy proxy;
	
	public Sender(String key) {
		super(key);
	}
	
	@Override
	protected HttpURLConnection getConnection(String url) throws IOException {
		
		HttpURLConnection conn = null;
		// With no proxy set the connection opens directly. The proxy is read on each call, so
		// changing it affects only later connections.
		Proxy proxy = getProxy();
		if ( proxy != null ){
			conn = (HttpURLConnection) new URL(url).openConnection(proxy);
		}
		else{
			conn = (HttpURLConnection) new URL(url).openConnection();
		}
		return conn;
	}

	/**
	 * @return the proxy
	 */
	public Proxy getProxy() {
		return proxy;
	}

	/**
	 * @param proxy the proxy to set
	 */
	public void setProxy(Proxy proxy) {
		this.proxy = proxy;
	}

}
