package org.solmerio.engine.persistence.store.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Maps strings to short {@link StorageAbbreviation}s and back, always giving the same abbreviation to a string. */
public interface IStorageAbbreviator {

	/** Returns the abbreviation of the string, creating one if the string has none yet. */
	StorageAbbreviation abbreviate(String string) throws StorageException;

	/** Returns the string of the abbreviation. */
	String unabbreviate(StorageAbbreviation abbreviation) throws StorageException;

	/** Returns the abbreviations of the strings, in their order. */
	default List<StorageAbbreviation> abbreviateAll(List<String> strings) throws StorageException {
		List<StorageAbbreviation> result = new ArrayList<>(strings.size());
		for (String string : strings) {
			result.add(abbreviate(string));
		}
		return result;
	}

	/** Returns the abbreviations of the strings by string. */
	default Map<String, StorageAbbreviation> abbreviateAsMap(Collection<String> strings) throws StorageException {
		Map<String, StorageAbbreviation> result = new HashMap<>();
		for (String string : strings) {
			result.put(string, abbreviate(string));
		}
		return result;
	}

	/** Returns the strings of the abbreviations, in their order. */
	default List<String> unabbreviateAll(List<StorageAbbreviation> abbreviations) throws StorageException {
		List<String> result = new ArrayList<>(abbreviations.size());
		for (StorageAbbreviation abbreviation : abbreviations) {
			result.add(unabbreviate(abbreviation));
		}
		return result;
	}

	/** Returns the strings of the abbreviations by abbreviation. */
	default Map<StorageAbbreviation, String> unabbreviateAsMap(Collection<StorageAbbreviation> abbreviations)
			throws StorageException {
		Map<StorageAbbreviation, String> result = new HashMap<>();
		for (StorageAbbreviation abbreviation : abbreviations) {
			result.put(abbreviation, unabbreviate(abbreviation));
		}
		return result;
	}

	/** Returns an abbreviator that keeps its table in the given store. */
	static IStorageAbbreviator forStore(IStore store) {
		return new StoreBasedAbbreviator(store);
	}

	/**
	 * Abbreviator keeping its table in a store: "s" + string maps to the abbreviation, "a" + abbreviation to the
	 * string, and "n" holds the next free number. Known entries are cached.
	 */
	final class StoreBasedAbbreviator implements IStorageAbbreviator {

		/** Key prefixes and key of the table. */
		private static final byte[] STRING_PREFIX = StringUtils.stringToBytes("s"),
				ABBREVIATION_PREFIX = StringUtils.stringToBytes("a"), NEXT_KEY = StringUtils.stringToBytes("n");

		/** The store holding the table. */
		private final IStore store;

		/** Cache of known abbreviations. */
		private final Map<String, StorageAbbreviation> abbreviations = new ConcurrentHashMap<>();

		/** Cache of known strings. */
		private final Map<StorageAbbreviation, String> strings = new ConcurrentHashMap<>();

		/** Constructor. */
		private StoreBasedAbbreviator(IStore store) {
			this.store = store;
		}

		@Override
		public StorageAbbreviation abbreviate(String string) throws StorageException {
			StorageAbbreviation cached = abbreviations.get(string);
			if (cached != null) {
				return cached;
			}
			byte[] stringKey = ByteArrayUtils.concat(STRING_PREFIX, StringUtils.stringToBytes(string));
			Lock lock = store.obtainLock("abbreviations");
			lock.lock();
			try {
				byte[] stored = store.get(stringKey);
				StorageAbbreviation abbreviation;
				if (stored != null) {
					abbreviation = StorageAbbreviation.readFromStart(stored);
				} else {
					byte[] next = store.get(NEXT_KEY);
					abbreviation = StorageAbbreviation.of(next == null ? 0 : ByteArrayUtils.byteArrayToInt(next));
					store.put(NEXT_KEY, ByteArrayUtils.intToByteArray(abbreviation.getId() + 1));
					store.put(ByteArrayUtils.concat(ABBREVIATION_PREFIX, abbreviation.toByteArray()),
							StringUtils.stringToBytes(string));
					store.put(stringKey, abbreviation.toByteArray());
				}
				remember(string, abbreviation);
				return abbreviation;
			} finally {
				lock.unlock();
			}
		}

		@Override
		public String unabbreviate(StorageAbbreviation abbreviation) throws StorageException {
			String cached = strings.get(abbreviation);
			if (cached != null) {
				return cached;
			}
			byte[] stored = store.get(ByteArrayUtils.concat(ABBREVIATION_PREFIX, abbreviation.toByteArray()));
			if (stored == null) {
				throw new StorageException("Unknown storage abbreviation " + abbreviation);
			}
			String string = StringUtils.bytesToString(stored);
			remember(string, abbreviation);
			return string;
		}

		/** Caches the mapping. */
		private void remember(String string, StorageAbbreviation abbreviation) {
			abbreviations.put(string, abbreviation);
			strings.put(abbreviation, string);
		}
	}
}
