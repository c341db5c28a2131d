package com.alvavia.xpush.message;

import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.spi.SelectorProvider;
import java.util.ArrayList;
import java.util.List;

/**
 * Selectors are held by soft references, so the GC may reclaim idle ones under memory pressure.
 * get() opens a new selector when no live one remains.
 */
public class SelectorPool {
	private final List<SoftReference<Selector>> pool = new ArrayList<SoftReference<Selector>>();
	private final ReferenceQueue queue = new ReferenceQueue();

	public synchronized Selector get() throws IOException {
		return retrieveFromPool();
	}

	public synchronized void put(Selector selector) {
		returnToPool(selector);
	}

	private Selector retrieveFromPool() throws IOException {
		clean();
		Selector selector = null;
		// A cleared reference returns null, so such entries are dropped until a live selector is
		// found or the list is empty.
		while (!pool.isEmpty() && selector == null) {
			// remove from tail of the free list
			selector = pool.remove(pool.size() - 1).get();
		}
		if (selector != null) {
			return selector;
		}
		// The caller owns the returned selector and should hand it back with put().
		return SelectorFactory.openWithRetryFrom(SelectorProvider.provider());
	}

	private void returnToPool(Selector selector) {
		clean();
		// append to tail of the free list
		pool.add(new SoftReference<Selector>(selector, queue));
	}

	/**
	 * Clear entries from the pool that have been collected by the GC. This is
	 * called from the get() and put() API's.
	 */
	private void clean() {
		Reference<? extends Selector> ref;
		while ((ref = queue.poll()) != null) {
			pool.remove((SoftReference<? extends Selector>) ref);
		}
	}

	/**
	 * cancel() alone leaves the key registered until the next selection. selectNow() deregisters
	 * it, and clearing the selected keys keeps stale keys from reaching the next user.
	 */
	public static void unregister(Selector selector, SelectableChannel channel) throws IOException {
		SelectionKey key = channel.keyFor(selector);
		if (key != null) {
			key.cancel();
			try {
				selector.selectNow(); // Flushes cancelled keys
			} finally {
				selector.selectedKeys().clear();
			}
		}
	}

}
