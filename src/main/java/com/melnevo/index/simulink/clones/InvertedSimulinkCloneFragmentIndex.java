package com.melnevo.index.simulink.clones;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * The inverse of the {@link SimulinkCloneFragmentIndex}: for each fragment hash the systems (raw keys) containing a
 * fragment with that hash. Keys are "H##hash##rawKey"; in addition "R##rawKey" holds the hashes of a system, so its
 * entries can be removed when the system changes.
 */
@Index(name = InvertedSimulinkCloneFragmentIndex.INDEX_NAME, options = EStorageOption.BRANCHED, valueClasses = {
		ArrayList.class, Long.class, String.class })
public class InvertedSimulinkCloneFragmentIndex extends SerializationBasedValueIndexBase<Serializable> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "simulink-inverted-clone-fragments";

	/** Prefix of the keys by hash. */
	public static final String HASH_PREFIX = "H##";

	/** Prefix of the keys by system. */
	private static final String RAW_KEY_PREFIX = "R##";

	/** Separates hash and raw key. */
	private static final String SEPARATOR = "##";

	/** Constructor. */
	public InvertedSimulinkCloneFragmentIndex(IStore store) {
		super(store);
	}

	/** Replaces the fragment hashes of the system. */
	public void setFragmentHashes(String rawKey, Set<Long> hashes) throws StorageException {
		removeRawKeys(List.of(rawKey));
		PairList<String, Serializable> values = new PairList<>();
		for (Long hash : hashes) {
			values.add(HASH_PREFIX + hash + SEPARATOR + rawKey, rawKey);
		}
		values.add(RAW_KEY_PREFIX + rawKey, new ArrayList<>(hashes));
		setValues(values);
	}

	/** Removes the entries of the given systems. */
	@SuppressWarnings("unchecked")
	public void removeRawKeys(Collection<String> rawKeys) throws StorageException {
		List<String> keys = new ArrayList<>();
		for (String rawKey : rawKeys) {
			ArrayList<Long> hashes = (ArrayList<Long>) getValue(RAW_KEY_PREFIX + rawKey);
			if (hashes == null) {
				continue;
			}
			keys.add(RAW_KEY_PREFIX + rawKey);
			for (Long hash : hashes) {
				keys.add(HASH_PREFIX + hash + SEPARATOR + rawKey);
			}
		}
		removeValues(keys);
	}

	/** Returns the systems (raw keys) containing a fragment with the hash. */
	public List<String> getRawKeysForHash(long hash) throws StorageException {
		List<String> result = new ArrayList<>();
		String prefix = HASH_PREFIX + hash + SEPARATOR;
		for (String key : getKeysStartingWith(prefix)) {
			result.add(key.substring(prefix.length()));
		}
		return result;
	}

	/** Returns the systems (raw keys) of the model. */
	public List<String> getRawKeysForUniformPath(String uniformPath) throws StorageException {
		List<String> result = new ArrayList<>();
		for (String key : getKeysStartingWith(RAW_KEY_PREFIX + SimulinkCloneFragment.buildRawKey(uniformPath, ""))) {
			result.add(key.substring(RAW_KEY_PREFIX.length()));
		}
		return result;
	}

	/** Returns the hash and raw key of an index key of the form "H##hash##rawKey", or {@code null} for other keys. */
	public static String @Nullable [] parseHashKey(String key) {
		if (!key.startsWith(HASH_PREFIX)) {
			return null;
		}
		String rest = key.substring(HASH_PREFIX.length());
		int index = rest.indexOf(SEPARATOR);
		return new String[] { rest.substring(0, index), rest.substring(index + SEPARATOR.length()) };
	}
}
