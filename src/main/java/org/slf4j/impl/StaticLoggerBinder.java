package org.slf4j.impl;

import com.alvavia.xpush.slf4j.NimbusLoggerFactory;

import org.slf4j.ILoggerFactory;

/** slf4j 1.7 binding: slf4j logging goes to the server's Log service through NimbusLoggerFactory. */
public class StaticLoggerBinder {

	private static final StaticLoggerBinder SINGLETON = new StaticLoggerBinder();

	private final ILoggerFactory loggerFactory = new NimbusLoggerFactory();

	public static StaticLoggerBinder getSingleton() {
		return SINGLETON;
	}

	public ILoggerFactory getLoggerFactory() {
		return loggerFactory;
	}
}
