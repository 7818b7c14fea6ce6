package org.solmerio.engine.persistence.store.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.locks.Lock;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStore;
import org.solmerio.engine.persistence.store.base.StoreWithAbbreviationSupport;
import org.solmerio.engine.persistence.store.capability.IAbbreviationStoreCapability;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.function.RunnableWithException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Store with convenience methods for string keys, several prefixes and locking. On a store with abbreviation support,
 * it sets whether range queries are allowed (see {@link StoreWithAbbreviationSupport#setAllowRangeQueries(boolean)}).
 */
public class ConvenientStore extends DelegatingStore {

	/** Name of the store lock. */
	private static final String STORE_LOCK_NAME = "store";

	/** The abbreviator, created on first use. */
	private @Nullable StorageStringAbbreviator abbreviator;

	/** Constructor; range queries are allowed. */
	public ConvenientStore(IStore store) {
		this(store, true);
	}

	/** Constructor. */
	public ConvenientStore(IStore store, boolean allowRangeQueries) {
		super(store);
		store.getCapability(StoreWithAbbreviationSupport.class)
				.ifPresent(abbreviating -> abbreviating.setAllowRangeQueries(allowRangeQueries));
	}

	/** Runs the action while holding the store lock. */
	public void performWithLock(RunnableWithException<StorageException> action) throws StorageException {
		Lock lock = obtainLock(STORE_LOCK_NAME);
		lock.lock();
		try {
			action.run();
		} finally {
			lock.unlock();
		}
	}

	/** Returns the value of the string key. */
	public byte @Nullable [] getWithString(String key) throws StorageException {
		return get(StringUtils.stringToBytes(key));
	}

	/** Returns the values of the string keys, in their order. */
	public List<byte @Nullable []> getWithStrings(Collection<String> keys) throws StorageException {
		return get(toBytes(keys));
	}

	/** Stores the value under the string key. */
	public void putWithString(String key, byte[] value) throws StorageException {
		put(StringUtils.stringToBytes(key), value);
	}

	/** Stores the values under the string keys. */
	public void putWithStrings(PairList<String, byte[]> keysValues) throws StorageException {
		put(keysValues.mapFirst(StringUtils::stringToBytes));
	}

	/** Removes the string key. */
	public void removeWithString(String key) throws StorageException {
		remove(StringUtils.stringToBytes(key));
	}

	/** Removes the string keys. */
	public void removeWithStrings(Collection<String> keys) throws StorageException {
		remove(toBytes(keys));
	}

	/** Removes all keys starting with the string prefix. */
	public void removeByPrefix(String prefix) throws StorageException {
		removeByPrefix(StringUtils.stringToBytes(prefix));
	}

	/** Scans all entries whose key starts with the string prefix. */
	public void scan(String prefix, IKeyValueCallback callback) throws StorageException {
		scan(StringUtils.stringToBytes(prefix), callback);
	}

	/** Scans all entries whose key starts with one of the prefixes. */
	public void scan(List<byte[]> prefixes, IKeyValueCallback callback) throws StorageException {
		for (byte[] prefix : prefixes) {
			scan(prefix, callback);
		}
	}

	/** Scans all entries whose key starts with one of the prefixes. */
	public void scanEntriesStartingWith(List<byte[]> prefixes, IKeyValueCallback callback) throws StorageException {
		scan(prefixes, callback);
	}

	/** Scans the keys starting with the string prefix (values are {@code null}). */
	public void scanKeys(String prefix, IKeyValueCallback callback) throws StorageException {
		scanKeys(StringUtils.stringToBytes(prefix), callback);
	}

	/** Scans the keys starting with one of the prefixes (values are {@code null}). */
	public void scanKeys(List<byte[]> prefixes, IKeyValueCallback callback) throws StorageException {
		for (byte[] prefix : prefixes) {
			scanKeys(prefix, callback);
		}
	}

	/** Returns all entries whose key starts with the string prefix. */
	public PairList<byte[], byte[]> getEntriesStartingWith(String prefix) throws StorageException {
		return getEntriesStartingWith(StringUtils.stringToBytes(prefix));
	}

	/** Returns all entries whose key starts with the prefix. */
	public PairList<byte[], byte[]> getEntriesStartingWith(byte[] prefix) throws StorageException {
		PairList<byte[], byte[]> entries = new PairList<>();
		scan(prefix, new KeyValueCollectingCallback(entries));
		return entries;
	}

	/**
	 * Returns the abbreviator of the storage system if the store offers one; otherwise an abbreviator whose table
	 * lives as long as this object (suitable for transient stores only).
	 */
	public synchronized StorageStringAbbreviator getAbbreviator() {
		if (abbreviator == null) {
			IStorageAbbreviator storageAbbreviator = getCapability(IAbbreviationStoreCapability.class)
					.map(IAbbreviationStoreCapability::abbreviator)
					.orElseGet(() -> IStorageAbbreviator.forStore(new InMemoryStore()));
			abbreviator = new StorageStringAbbreviator(storageAbbreviator);
		}
		return abbreviator;
	}

	/** Converts string keys to byte keys. */
	private static List<byte[]> toBytes(Collection<String> keys) {
		List<byte[]> result = new ArrayList<>(keys.size());
		for (String key : keys) {
			result.add(StringUtils.stringToBytes(key));
		}
		return result;
	}
}
