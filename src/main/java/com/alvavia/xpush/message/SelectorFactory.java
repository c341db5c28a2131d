package com.alvavia.xpush.message;

import java.io.IOException;
import java.nio.channels.Selector;
import java.nio.channels.spi.SelectorProvider;

/**
 * Opens selectors, retrying when the JRE fails spuriously with a NullPointerException
 * while several threads open selectors at once (JDK bug 6427854).
 */
public class SelectorFactory {
	public static final int BUGGY_JRE_RETRY_COUNT = 1000;

	public static Selector openWithRetryFrom(SelectorProvider provider) throws IOException {
		int attempts = 0;
		while (true) {
			try {
				return provider.openSelector();
			} catch (NullPointerException npe) {
				if (++attempts >= BUGGY_JRE_RETRY_COUNT) {
					throw npe;
				}
			}
		}
	}
}
