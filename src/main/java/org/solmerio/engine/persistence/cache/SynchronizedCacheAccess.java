package org.solmerio.engine.persistence.cache;

import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.lib.commons.function.FunctionWithException;

/**
 * Synchronized access to a cache. Invalidation is sent on a message channel, so that the caches of all servers
 * listening on the channel are invalidated.
 */
public class SynchronizedCacheAccess<T extends StorageCacheBase> {

	/** The cache. */
	private final T cache;

	/** The channel on which invalidations are sent. */
	private final String channelId;

	/** The broker of the invalidation messages. */
	private final IMessageBroker messageBroker;

	/** Constructor. */
	public SynchronizedCacheAccess(T cache, String channelId, IMessageBroker messageBroker) {
		this.cache = cache;
		this.channelId = channelId;
		this.messageBroker = messageBroker;
		messageBroker.registerListener(channelId, reason -> invalidateLocally());
	}

	/** Applies the function to the cache while holding its lock, and returns the result. */
	public <R, E extends Exception> R getOrUpdate(FunctionWithException<T, R, E> function) throws E {
		synchronized (cache) {
			return function.apply(cache);
		}
	}

	/** Invalidates the cache here and, through the message channel, everywhere. */
	public void invalidate(String reason) {
		invalidateLocally();
		messageBroker.sendMessage(channelId, reason);
	}

	/** Invalidates the local cache. */
	private void invalidateLocally() {
		synchronized (cache) {
			cache.invalidateThreadSafe();
		}
	}
}
