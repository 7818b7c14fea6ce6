package com.melnevo.index.testgap.trend;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.melnevo.index.testgap.MethodLocation;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.function.IntConsumer;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IBranchTimestampRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.IAbbreviationStoreCapability;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.IStorageAbbreviator;
import org.solmerio.engine.persistence.store.util.KeyCollectingCallback;
import org.solmerio.engine.persistence.store.util.StorageAbbreviation;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.test.ThreadSafe;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

@Index(

		name = NewlyCoveredMethodsIndex.INDEX_NAME,

		options = {

				EStorageOption.COMPRESSED,

				EStorageOption.COMMIT_ISOLATED,

				EStorageOption.ABBREVIATE_STRINGS },

		valueClasses = MethodLocation.class

)
public class NewlyCoveredMethodsIndex extends IndexBase implements IBranchTimestampRollbackableIndex, IProjectIndex {

	/** Fixed index name. */
	public static final String INDEX_NAME = "newly-covered-methods";

	private final IStorageAbbreviator storageAbbreviator;

	public NewlyCoveredMethodsIndex(IStore store) {
		super(store);
		storageAbbreviator = store.getCapability(IAbbreviationStoreCapability.class).orElseThrow().abbreviator();
	}

	/**
	 * Store newly covered methods for this commit
	 */
	@VisibleForTesting
	void storeMethodsAsNewlyCovered(CommitDescriptor commit, String partition,
			List<MethodLocation> newlyCoveredMethods, ENewlyCoveredType newlyCoveredType) throws StorageException {
		storeMethodsAsNewlyCovered(commit, Collections.singletonMap(partition, newlyCoveredMethods),
				newlyCoveredType);
	}

	/**
	 * Store newly covered methods for this commit and the partitions.
	 */
	public void storeMethodsAsNewlyCovered(CommitDescriptor commit,
			Map<String, List<MethodLocation>> newlyCoveredMethodsByPartition,
			ENewlyCoveredType newlyCoveredType) throws StorageException {
		// Locking per commit makes the read-merge-write below atomic, so concurrent stores for one
		// commit do not lose each other's methods.
		Lock lock = store.obtainLock(commit.toString());
		try {
			lock.lock();

			byte[] serializedKey = serializeKey(commit, newlyCoveredType);

			// A missing value deserializes to an empty SetMap, so the first store for a commit
			// starts from nothing.
			SetMap<String, MethodLocation> originalValue = deserializeSingleValue(store.get(serializedKey));
			for (Map.Entry<String, List<MethodLocation>> entry : newlyCoveredMethodsByPartition.entrySet()) {
				for (MethodLocation location : entry.getValue()) {
					originalValue.add(entry.getKey(), location);
				}
			}

			// The whole merged value is rewritten, so methods already stored are kept and
			// duplicates collapse in the sets.
			store.put(serializedKey, serialize(originalValue));
		} finally {
			lock.unlock();
		}
	}

	/** Generates a key with generic length from commit */
	private byte[] serializeKey(CommitDescriptor key, ENewlyCoveredType newlyCoveredType)
			throws StorageException {
		// Key layout is type prefix byte, then a 4-byte branch abbreviation, then an 8-byte
		// timestamp, 13 bytes in all. The type comes first, so each type's keys sort together,
		// then by branch and time.
		return ByteArrayUtils.concat(
				new byte[] { newlyCoveredType.prefix },
				storageAbbreviator.abbreviate(key.getBranchName()).toByteArray(),
				ByteArrayUtils.longToByteArray(key.getTimestamp()));
	}

	/** Returns the {@link MethodLocation}s of the given partitions for the given commit. */
	public @NonNull Set<MethodLocation> getNewlyCoveredMethodLocations(CommitDescriptor commit, List<String> partitions,
			ENewlyCoveredType newlyCoveredType) throws StorageException {
		SetMap<String, MethodLocation> result = deserializeSingleValue(store.get(serializeKey(commit, newlyCoveredType)));

		Set<MethodLocation> locations = new HashSet<>();

		for (String partition : partitions) {
			locations.addAll(result.getCollectionOrEmpty(partition));
		}

		return locations;
	}

	/** Returns the executed {@link MethodLocation}s of the given partitions for the given commit. */
	public @NonNull Set<MethodLocation> getNewlyCoveredMethodLocations(CommitDescriptor commit, List<String> partitions)
			throws StorageException {
		return getNewlyCoveredMethodLocations(commit, partitions, ENewlyCoveredType.EXECUTED);
	}

	/**
	 * Returns the {@link MethodLocation}s of the given partitions for the given commits.
	 */
	public SetMap<CommitDescriptor, MethodLocation> getNewlyCoveredMethodLocations(List<CommitDescriptor> commits,
			List<String> partitions, ENewlyCoveredType newlyCoveredType) throws StorageException {

		List<byte @NonNull[]> keys = CollectionUtils.mapWithException(commits,
				commit -> serializeKey(commit, newlyCoveredType));
		List<SetMap<String, MethodLocation>> result = deserialize(store.get(keys));

		SetMap<CommitDescriptor, MethodLocation> methodsByCommit = new SetMap<>();

		CollectionUtils.forEachWithException(commits, result, (commit, methods) -> {
			for (String partition : partitions) {
				methodsByCommit.addAll(commit, methods.getCollectionOrEmpty(partition));
			}
		});

		return methodsByCommit;
	}

	/** Returns all file paths in the given commits that had any testable methods that were newly covered. */
	public @NonNull Set<UniformPath> getUniformPathsWithNewlyCoveredMethodsInCommits(List<CommitDescriptor> commits,
																				   ENewlyCoveredType newlyCoveredType) throws StorageException {
		BitSet uniformPathIds = new BitSet();

		// Process the list of commits in batches of at most 500
		for (List<CommitDescriptor> commitBatch : Lists.partition(commits, 500)) {
			List<byte[]> keys = CollectionUtils.mapWithException(commitBatch,
					commit -> serializeKey(commit, newlyCoveredType));

			for (byte[] value : store.get(keys)) {
				// Only path ids are collected, as bits, so each distinct path is unabbreviated
				// once for all commits.
				scanUniformPathIds(value, uniformPathIds::set);
			}
		}

		List<StorageAbbreviation> abbreviations = uniformPathIds.stream().mapToObj(StorageAbbreviation::of).toList();
		List<String> uniformPaths = storageAbbreviator.unabbreviateAll(abbreviations);

		return CollectionUtils.mapToSet(uniformPaths, UniformPath::parse);
	}

	@Override
	public void performRollback(Map<String, Long> timestampByBranch, UUID rollbackId) throws StorageException {
		List<byte[]> toDelete = new ArrayList<>();

		for (Map.Entry<String, Long> branchAndTimestamp : timestampByBranch.entrySet()) {
			String branch = branchAndTimestamp.getKey();
			long timestamp = branchAndTimestamp.getValue();

			// Deletes keys from timestamp+1 up to the branch's latest commit, so the commit at the
			// rollback timestamp itself is kept. Each newly covered type has its own key range
			// because of the prefix.
			byte[] beginKey = serializeKey(new CommitDescriptor(branch, timestamp + 1), ENewlyCoveredType.EXECUTED);
			byte[] endKey = serializeKey(CommitDescriptor.latestOnBranch(branch), ENewlyCoveredType.EXECUTED);
			store.scanKeys(beginKey, endKey, new KeyCollectingCallback(toDelete));

			beginKey = serializeKey(new CommitDescriptor(branch, timestamp + 1), ENewlyCoveredType.EXECUTED_AFTER_CHANGE);
			endKey = serializeKey(CommitDescriptor.latestOnBranch(branch), ENewlyCoveredType.EXECUTED_AFTER_CHANGE);
			store.scanKeys(beginKey, endKey, new KeyCollectingCallback(toDelete));
		}

		// Keys are collected first and removed in one call after scanning.
		store.remove(toDelete);
	}

	/** Returns all keys of the index by scanning the keys only. */
	@VisibleForTesting
	List<CommitDescriptor> getAllKeys() throws StorageException {
		List<CommitDescriptor> result = new ArrayList<>();

		ExceptionHandlingKeyValueCallbackBase callback = new @ThreadSafe ExceptionHandlingKeyValueCallbackBase() {

			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				result.add(deserializeKey(key));
			}
		};
		// An empty start key scans the whole index; exceptions thrown in the callback are
		// collected and rethrown afterwards.
		store.scanKeys(new byte[0], callback);
		callback.throwCaughtException();
		return result;
	}

	private CommitDescriptor deserializeKey(byte[] serializedKey) throws StorageException {
		return new CommitDescriptor(
				storageAbbreviator.unabbreviate(StorageAbbreviation.readFrom(serializedKey, 1)),
				ByteArrayUtils.getLongFromByteArray(serializedKey, 5));
	}

	/** Serialize the data as list of method locations with a list of codes as partition. */
	private byte[] serialize(SetMap<String, MethodLocation> partitionToMethodLocations)
			throws StorageException {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

		// Inverted so each location is written once with all its partitions, rather than once per
		// partition.
		SetMap<MethodLocation, String> methodLocationToPartitions = partitionToMethodLocations.invert();
		// Value layout is count, then per location the path id, start and end, partition count and
		// partition ids, every field 4 bytes. For example, one location with two partitions takes
		// 4+12+4+8 = 28 bytes.
		outputStream.writeBytes(ByteArrayUtils.intToByteArray(methodLocationToPartitions.getKeys().size()));
		for (Map.Entry<MethodLocation, Set<String>> entry : methodLocationToPartitions) {
			MethodLocation methodLocation = entry.getKey();
			outputStream.writeBytes(storageAbbreviator.abbreviate(methodLocation.getUniformPath().toStringAsMigrationFrontier()).toByteArray());
			outputStream.writeBytes(ByteArrayUtils.intToByteArray(methodLocation.getRegion().getStart()));
			outputStream.writeBytes(ByteArrayUtils.intToByteArray(methodLocation.getRegion().getEnd()));
			Set<String> partitions = entry.getValue();
			outputStream.writeBytes(ByteArrayUtils.intToByteArray(partitions.size()));
			for (String partition : partitions) {
				outputStream.writeBytes(storageAbbreviator.abbreviate(partition).toByteArray());
			}
		}
		return outputStream.toByteArray();
	}

	/** Deserialize the data for a single-value get. */
	private SetMap<String, MethodLocation> deserializeSingleValue(byte[] value)
			throws StorageException {
		// Exactly one value goes in, so exactly one map comes out; a null value gives an empty
		// map.
		return Iterables.getOnlyElement(deserialize(Collections.singletonList(value)));
	}

	/** Deserialize the data for a multi-value get. */
	private List<SetMap<String, MethodLocation>> deserialize(List<byte[]> values)
			throws StorageException {
		// Fetch all stored strings (paths and partitions) for the given values
		Set<StorageAbbreviation> abbreviations = new HashSet<>();
		IntConsumer abbreviationCollector = (id) -> abbreviations.add(StorageAbbreviation.of(id));
		for (byte[] value : values) {
			// The same collector takes both path ids and partition ids, since both are stored as
			// abbreviations.
			scanStringIds(value, abbreviationCollector, abbreviationCollector);
		}

		// And unabbreviate them in one batch for efficiency
		Map<StorageAbbreviation, String> unabbreviationMap = storageAbbreviator.unabbreviateAsMap(abbreviations);

		return CollectionUtils.mapWithException(values,
				value -> deserializeSingleValueWithLookup(value, unabbreviationMap));
	}

	/**
	 * Called on byte array serialized by {@link #serialize(SetMap)} to
	 * receive the list of uniform path IDs within the dataset.
	 * <p>
	 * Allows to run the costly process of unabbreviating values in batch when necessary.
	 *
	 * @param value                 a byte array representing the content of a commit stored for this Index. It is serialized as
	 *                              <pre>
	 *                              0-3: number of method locations that were newly covered in this commit.
	 *                              4-n: serialized method locations.
	 *                              </pre>
	 * @param uniformPathIdConsumer is called with all uniform path IDs occurring in the value
	 */
	private static void scanUniformPathIds(byte @Nullable [] value, IntConsumer uniformPathIdConsumer) {
		scanStringIds(value, uniformPathIdConsumer, null);
	}

	/**
	 * Called on byte array serialized by {@link #serialize(SetMap)} to
	 * receive the list of uniform path IDs and partition IDs within the dataset.
	 * <p>
	 * Allows to run the costly process of unabbreviating values in batch when necessary.
	 *
	 * @param value                  a byte array representing the content of a commit stored for this Index. It is serialized as
	 *                               <pre>
	 *                               0-3: number of method locations that were newly covered in this commit.
	 *                               4-n: serialized method locations.
	 *                               </pre>
	 * @param uniformPathIdConsumer  is called with all uniform path IDs occurring in the value
	 * @param partitionIdConsumer    is called with all partition IDs occurring in the value (if relevant)
	 */
	private static void scanStringIds(byte @Nullable [] value,
									  IntConsumer uniformPathIdConsumer,
									  @Nullable IntConsumer partitionIdConsumer) {
		if (value == null) {
			return;
		}

		// Deserialize the total size (number of method locations)
		int offset = 0;
		int locationCount = ByteArrayUtils.getIntFromByteArray(value, offset);
		offset += 4;
		for (int i = 0; i < locationCount; i++) {
			uniformPathIdConsumer.accept(ByteArrayUtils.getIntFromByteArray(value, offset));
			// Skips the path id and both region ints, 12 bytes, to reach the partition count.
			offset += 4 + 2 * 4;

			int partitionCount = ByteArrayUtils.getIntFromByteArray(value, offset);
			offset += 4;
			if (partitionIdConsumer == null) {
				// Without a partition consumer, the partition ids are skipped in one step.
				offset += 4 * partitionCount;
			} else {
				for (int b = 0; b < partitionCount; b++) {
					partitionIdConsumer.accept(ByteArrayUtils.getIntFromByteArray(value, offset));
					offset += 4;
				}
			}
		}
	}

	/** Deserialize a single stored value. */
	private static SetMap<String, MethodLocation> deserializeSingleValueWithLookup(byte[] value,
			Map<StorageAbbreviation, String> unabbreviationMap) {
		SetMap<String, MethodLocation> result = new SetMap<>();

		if (value == null) {
			return result;
		}

		// Deserialize the total size (number of method locations)
		int offset = 0;
		int locationCount = ByteArrayUtils.getIntFromByteArray(value, offset);
		offset += 4;
		for (int i = 0; i < locationCount; i++) {
			MethodLocation methodLocation = new MethodLocation(
					UniformPath.parse(unabbreviationMap.get(StorageAbbreviation.readFrom(value, offset))),
					new OffsetBasedRegion(ByteArrayUtils.getIntFromByteArray(value, offset + 4),
							ByteArrayUtils.getIntFromByteArray(value, offset + 8)));
			offset += 4 + 2 * 4;

			int partitionCount = ByteArrayUtils.getIntFromByteArray(value, offset);
			offset += 4;
			for (int b = 0; b < partitionCount; b++) {
				// A location listed with zero partitions adds nothing to the result.
				result.add(unabbreviationMap.get(StorageAbbreviation.readFrom(value, offset)), methodLocation);
				offset += 4;
			}
		}

		return result;
	}

	/**
	 * The different newly covered types that are stored in the index with a corresponding prefix
	 */
	public enum ENewlyCoveredType {
		/** It includes the newly executed methods/classes/files. */
		EXECUTED((byte) 0),
		
		EXECUTED_AFTER_CHANGE((byte) 1);

		private final byte prefix;

		ENewlyCoveredType(byte prefix) {
			this.prefix = prefix;
		}
	}
}
