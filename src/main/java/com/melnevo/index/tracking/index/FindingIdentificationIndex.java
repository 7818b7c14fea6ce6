package com.melnevo.index.tracking.index;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.collections.ByteArrayWrapper;
import org.solmerio.lib.commons.string.StringUtils;

import com.melnevo.index.tracking.algorithm.EFindingIdentificationCriterion;

/**
 * Branch-agnostic index of the characteristics of all findings ever tracked, used to re-identify findings whose
 * history is not connected to the current commit (e.g. findings of other branches). It holds two partitions:
 * <ul>
 * <li>criteria: key made of an {@link EFindingIdentificationCriterion} and a hash of its value, value the binary IDs
 * of all findings with that criterion value</li>
 * <li>min-hashes: key the finding ID, value the MinHash signature of the finding's surroundings</li>
 * </ul>
 */
@Index(name = "finding-identification", options = { EStorageOption.NO_ROLLBACK, EStorageOption.COMPRESSED })
public class FindingIdentificationIndex extends IndexBase implements IProjectIndex {

	/** Length of a binary finding ID (an MD5 digest). */
	private static final int BINARY_ID_LENGTH = 16;

	private static final String MERGE_LOCK = "merge";

	private final DelegatingPartitionStore criteriaStore;

	private final DelegatingPartitionStore minHashStore;

	/** Constructor. */
	public FindingIdentificationIndex(IStore store) {
		super(store);
		criteriaStore = new DelegatingPartitionStore(store, "criteria");
		minHashStore = new DelegatingPartitionStore(store, "min-hashes");
	}

	/** Creates the key for the given criterion value: the criterion's ordinal followed by the MD5 of the value. */
	public static byte[] createKey(EFindingIdentificationCriterion criterion, String value) {
		byte[] digest = StringUtils.decodeFromHex(Digester.createMD5Digest(value));
		byte[] key = new byte[digest.length + 1];
		key[0] = (byte) criterion.ordinal();
		System.arraycopy(digest, 0, key, 1, digest.length);
		return key;
	}

	/**
	 * Returns for each key (see {@link #createKey}) the (hex) IDs of the findings having that criterion value (an
	 * empty list if there are none). The returned lists are modifiable.
	 */
	public List<List<String>> getFindingIdsForCriterionValues(List<byte[]> keys) throws StorageException {
		List<List<String>> result = new ArrayList<>(keys.size());
		for (byte[] value : criteriaStore.get(keys)) {
			if (value == null) {
				result.add(new ArrayList<>());
				continue;
			}
			List<String> ids = new ArrayList<>(value.length / BINARY_ID_LENGTH);
			for (int offset = 0; offset + BINARY_ID_LENGTH <= value.length; offset += BINARY_ID_LENGTH) {
				byte[] id = new byte[BINARY_ID_LENGTH];
				System.arraycopy(value, offset, id, 0, BINARY_ID_LENGTH);
				ids.add(StringUtils.encodeAsHex(id));
			}
			result.add(ids);
		}
		return result;
	}

	/** Adds the given binary finding IDs to the sets stored for the given criterion keys. */
	public void mergeCharacteristics(SetMap<ByteArrayWrapper, ByteArrayWrapper> keysAndFindingIds)
			throws StorageException {
		if (keysAndFindingIds.isEmpty()) {
			return;
		}
		runLocked(MERGE_LOCK, () -> {
			List<ByteArrayWrapper> keys = new ArrayList<>(keysAndFindingIds.getKeys());
			List<byte[]> rawKeys = new ArrayList<>(keys.size());
			keys.forEach(key -> rawKeys.add(key.getBytes()));
			List<byte @Nullable []> existing = criteriaStore.get(rawKeys);
			PairList<byte[], byte[]> updates = new PairList<>();
			for (int i = 0; i < keys.size(); i++) {
				Set<ByteArrayWrapper> ids = new LinkedHashSet<>();
				byte[] existingValue = existing.get(i);
				if (existingValue != null) {
					for (int offset = 0; offset + BINARY_ID_LENGTH <= existingValue.length; offset += BINARY_ID_LENGTH) {
						byte[] id = new byte[BINARY_ID_LENGTH];
						System.arraycopy(existingValue, offset, id, 0, BINARY_ID_LENGTH);
						ids.add(new ByteArrayWrapper(id));
					}
				}
				int sizeBefore = ids.size();
				ids.addAll(keysAndFindingIds.getCollectionOrEmpty(keys.get(i)));
				if (ids.size() == sizeBefore) {
					continue;
				}
				ByteArrayOutputStream value = new ByteArrayOutputStream(ids.size() * BINARY_ID_LENGTH);
				ids.forEach(id -> value.writeBytes(id.getBytes()));
				updates.add(rawKeys.get(i), value.toByteArray());
			}
			criteriaStore.put(updates);
		});
	}

	/** Returns the MinHash signatures of the given findings, with {@code null} for findings without one. */
	public List<byte @Nullable []> getMinHashesForFindingIds(List<String> findingIds) throws StorageException {
		List<byte[]> keys = new ArrayList<>(findingIds.size());
		findingIds.forEach(id -> keys.add(StringUtils.stringToBytes(id)));
		return minHashStore.get(keys);
	}

	/** Stores the given MinHash signatures by finding ID, replacing existing ones. */
	public void addOrReplaceFindingMinHash(PairList<String, byte[]> findingIdsAndMinHashes) throws StorageException {
		PairList<byte[], byte[]> entries = new PairList<>(findingIdsAndMinHashes.size());
		findingIdsAndMinHashes.forEach((id, minHash) -> entries.add(StringUtils.stringToBytes(id), minHash));
		minHashStore.put(entries);
	}

}
