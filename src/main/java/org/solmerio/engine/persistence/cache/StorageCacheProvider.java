package org.solmerio.engine.persistence.cache;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.solmerio.engine.persistence.distribution.IMessageBroker;

/** Provides the caches of all storage systems. */
public class StorageCacheProvider {

	/** The broker of the invalidation messages. */
	private final IMessageBroker messageBroker;

	/** The cache providers by storage system name. */
	private final Map<String, StorageSystemCacheProvider> providers = new ConcurrentHashMap<>();

	/** Constructor. */
	public StorageCacheProvider(IMessageBroker messageBroker) {
		this.messageBroker = messageBroker;
	}

	/** Returns the channel on which invalidations of the given cache of the given storage system are sent. */
	public static String buildMessageChannelId(String storageSystemName, Class<? extends StorageCacheBase> cacheClass) {
		return "cache-invalidation:" + storageSystemName + ":" + cacheClass.getName();
	}

	/** Returns the cache provider of the storage system. */
	public StorageSystemCacheProvider getCacheProvider(String storageSystemName) {
		return providers.computeIfAbsent(storageSystemName, StorageSystemCacheProvider::new);
	}

	/** Invalidates all caches of all storage systems. */
	public void invalidateCaches() {
		providers.values().forEach(StorageSystemCacheProvider::invalidateCaches);
	}

	/** Provides the caches of one storage system, one per cache class. */
	public class StorageSystemCacheProvider {

		/** The name of the storage system. */
		private final String storageSystemName;

		/** The cache accesses by cache class. */
		private final Map<Class<?>, SynchronizedCacheAccess<?>> accesses = new ConcurrentHashMap<>();

		/** Constructor. */
		private StorageSystemCacheProvider(String storageSystemName) {
			this.storageSystemName = storageSystemName;
		}

		/** Returns the name of the storage system. */
		public String getStorageSystemName() {
			return storageSystemName;
		}

		/** Returns the access to the cache of the given class, creating the cache with its default constructor. */
		@SuppressWarnings("unchecked")
		public <T extends StorageCacheBase> SynchronizedCacheAccess<T> getCacheAccess(Class<T> cacheClass) {
			return (SynchronizedCacheAccess<T>) accesses.computeIfAbsent(cacheClass,
					x -> new SynchronizedCacheAccess<>(createCache(cacheClass),
							buildMessageChannelId(storageSystemName, cacheClass), messageBroker));
		}

		/** Invalidates all caches of the storage system. */
		public void invalidateCaches() {
			accesses.values().forEach(access -> access.invalidate("All caches of " + storageSystemName));
		}
	}

	/** Creates a cache of the given class. */
	private static <T extends StorageCacheBase> T createCache(Class<T> cacheClass) {
		try {
			var constructor = cacheClass.getDeclaredConstructor();
			constructor.setAccessible(true);
			return constructor.newInstance();
		} catch (ReflectiveOperationException e) {
			Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
			throw new IllegalStateException("Cannot create cache " + cacheClass.getName(), cause);
		}
	}
}
