package com.melnevo.core.index;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.stats.CacheStats;

import java.io.Serial;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.UnaryOperator;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Generic index cache that can wrap any index and compute elements using mapper functions.
 *
 * @param <KEY_TYPE>
 * 		The key type of the cache.
 * @param <INDEX_TYPE>
 * 		The type of the index values.
 * @param <CACHED_TYPE>
 * 		The type of the objects after transforming index values.
 */
public class IndexCache<KEY_TYPE, INDEX_TYPE, CACHED_TYPE> {

	/**
	 * Caffeine cache.
	 */
	protected final Cache<KEY_TYPE, @NonNull Optional<@Nullable CACHED_TYPE>> cache;
	/**
	 * Maps a retrieved value to one of the cached type.
	 */
	protected final FunctionWithException<@NonNull INDEX_TYPE, @NonNull CACHED_TYPE, StorageException> mapper;
	/**
	 * Returns the raw value for a key. The index might be closed when the cache elements are computed.
	 */
	private final FunctionWithException<KEY_TYPE, INDEX_TYPE, StorageException> getSingleItem;
	/**
	 * Returns the raw values for some keys. The index might be closed when the cache elements are computed.
	 */
	private final FunctionWithException<List<KEY_TYPE>, List<INDEX_TYPE>, StorageException> getMultipleItems;

	/**
	 * Constructor. For a given list of keys, this preloads the values into memory.
	 *
	 * @param keysToPreload
	 * 		The keys of the values to preload at construction time.
	 * @param mapper
	 * 		Maps a retrieved value to one of the cached type.
	 * @param getSingleItem
	 * 		Function to load a single value from persistent storage
	 * @param getMultipleItems
	 * 		Function to load a batch of values from persistent storage
	 */
	public IndexCache(
			List<KEY_TYPE> keysToPreload, FunctionWithException<INDEX_TYPE,
			CACHED_TYPE,
					StorageException> mapper, FunctionWithException<KEY_TYPE,
			INDEX_TYPE,
					StorageException> getSingleItem,
			FunctionWithException<List<KEY_TYPE>,
					List<INDEX_TYPE>,
					StorageException> getMultipleItems
	) throws StorageException {
		// The initial capacity is sized to the preload batch, and the cache is otherwise unbounded
		// unless configured differently.
		this(c -> c.initialCapacity(keysToPreload.size()), mapper, getSingleItem, getMultipleItems);
		// The preload runs in the constructor, so a storage failure prevents the cache from being
		// constructed.
		loadValues(keysToPreload);
	}

	/**
	 * Constructor. Values are then lazily computed.
	 *
	 * @param cacheConfiguration
	 * 		Function applied for configuring the cache.
	 * @param mapper
	 * 		Maps a retrieved value to one of the cached type.
	 * @param getSingleItem
	 * 		Function to load a single value from persistent storage
	 * @param getMultipleItems
	 * 		Function to load a batch of values from persistent storage
	 */
	public IndexCache(
			UnaryOperator<Caffeine<KEY_TYPE, Optional<CACHED_TYPE>>> cacheConfiguration,
			FunctionWithException<INDEX_TYPE, CACHED_TYPE, StorageException> mapper,
			FunctionWithException<KEY_TYPE, INDEX_TYPE, StorageException> getSingleItem,
			FunctionWithException<List<KEY_TYPE>, List<INDEX_TYPE>, StorageException> getMultipleItems
	) {
		this.mapper = mapper;
		this.getSingleItem = getSingleItem;
		this.getMultipleItems = getMultipleItems;

		// Caffeine's builder starts untyped; the key and value types are fixed by this cache.
		@SuppressWarnings("unchecked")
		Caffeine<KEY_TYPE, Optional<CACHED_TYPE>> cacheBuilder = (Caffeine<KEY_TYPE, Optional<CACHED_TYPE>>) (Caffeine<?, ?>) Caffeine
				.newBuilder();
		this.cache = cacheConfiguration.apply(cacheBuilder).build();
	}

	/**
	 * Returns the cached type for a key.
	 *
	 * @param key
	 * 		Key to return the entry for.
	 * @return Returns the value for the key, or {@link Optional#empty()} if no value for the key was found.
	 */
	private Optional<CACHED_TYPE> loadSingleItem(KEY_TYPE key) throws UncheckedStorageException {
		try {
			return mapToCacheValue(getSingleItem.apply(key));
		} catch (StorageException e) {
			throw new UncheckedStorageException(e);
		}
	}

	/**
	 * Returns the cached instances for multiple keys.
	 *
	 * @param keys
	 * 		The keys to return the entries for.
	 * @return Returns the values for the keys, with {@link Optional#empty()} where no such value exists.
	 */
	private Map<KEY_TYPE, Optional<CACHED_TYPE>> loadMultipleItems(Set<? extends KEY_TYPE> keys)
			throws UncheckedStorageException {
		try {
			List<KEY_TYPE> keyList = new ArrayList<>(keys);
			Collection<INDEX_TYPE> values = getMultipleItems.apply(keyList);
			// Keys and values are paired by position, so a loader returning a different count
			// would mismatch entries; this fails fast instead.
			CCSMAssert.isTrue(keys.size() == values.size(), () -> "Expected equal number of keys ("
					+ keys.size() + ") and returned values (" + values.size() + ")");

			// The key list is a copy of the key set, which preserves the one iteration order that
			// the batch loader's results follow.
			Map<KEY_TYPE, Optional<CACHED_TYPE>> result = HashMap.newHashMap(keyList.size());
			CollectionUtils.forEachWithException(
					keyList,
					values,
					(key, value) -> result.put(key, mapToCacheValue(value))
			);
			return result;
		} catch (StorageException e) {
			throw new UncheckedStorageException(e);
		}
	}

	/**
	 * Maps an index value to a cached value or {@link Optional#empty()} if the index value is null.
	 */
	private Optional<CACHED_TYPE> mapToCacheValue(INDEX_TYPE value) throws StorageException {
		// A missing value is cached as an empty Optional, so misses are remembered too and are not
		// loaded again on every call.
		if (value == null) {
			return Optional.empty();
		}
		return Optional.of(mapper.apply(value));
	}

	/**
	 * Loads values into the cache.
	 *
	 * @param keys
	 * 		The keys to load values for.
	 */
	public void loadValues(List<KEY_TYPE> keys) throws StorageException {
		try {
			// Duplicate keys are removed first, since the loaded results are collected into a map
			// and must pair one to one with the keys.
			cache.putAll(loadMultipleItems(new HashSet<>(keys)));
		} catch (UncheckedStorageException e) {
			throw e.getCause();
		}
	}

	/**
	 * @param key
	 * 		The key to lookup the entry for.
	 * @return Returns the value for the key. This method returns null if no value for the key was found.
	 */
	public CACHED_TYPE getValue(KEY_TYPE key) throws StorageException {
		try {
			// put value into cache if it is not contained already.
			return cache.get(key, this::loadSingleItem).orElse(null);
		} catch (UncheckedStorageException e) {
			throw e.getCause();
		}
	}

	/**
	 * @param keys
	 * 		The keys to lookup the entries for.
	 * @return Returns the values for the keys. Entries are null where no value for the key was found.
	 */
	public List<CACHED_TYPE> getValues(Collection<KEY_TYPE> keys) throws StorageException {
		try {
			// put value into cache if it is not contained already.
			Map<KEY_TYPE, Optional<CACHED_TYPE>> values = cache.getAll(keys, this::loadMultipleItems);
			var result = new ArrayList<CACHED_TYPE>(keys.size());
			for (var key : keys) {
				// Results follow the order of the given keys, with duplicates repeated and null
				// for every miss.
				result.add(values.get(key).orElse(null));
			}
			return result;
		} catch (UncheckedStorageException e) {
			throw e.getCause();
		}
	}

	/**
	 * Statistics for the cache.
	 */
	public CacheStats getCacheStats() {
		return cache.stats();
	}

	/** Exception only used for passing a {@link StorageException} through Caffeine's exception handling filter. */
	private static class UncheckedStorageException extends RuntimeException {

		@Serial
		private static final long serialVersionUID = 1L;

		/** Constructor. */
		private UncheckedStorageException(StorageException cause) {
			super(cause);
		}

		@Override
		public synchronized StorageException getCause() {
			// The cast always holds because the only constructor accepts a StorageException.
			return (StorageException) super.getCause();
		}

	}

}
