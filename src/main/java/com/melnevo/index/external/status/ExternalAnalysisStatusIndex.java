/*
 * Keeps the processing status of external analysis uploads in a key-value store. Each commit has
 * one detailed record under prefix 3 plus the serialized commit. Each partition of that commit
 * also has a short record under prefix 2, the partition bytes, SEPARATOR and the serialized
 * commit. Writes go through LockedIndexAccess, where updateStatuses rebuilds the short records
 * from the detailed one and drops short records for partitions no longer listed. Overviews of
 * branches and partitions scan the short records and parse the partition and commit back out of
 * each key. Rollback trims or deletes records for commits after a per-branch timestamp.
 */
package com.melnevo.index.external.status;

import com.google.common.base.Preconditions;
import com.melnevo.core.index.ICommitDescriptorSerializer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.LockableIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IBranchTimestampRollbackableIndex;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.KeyValueCollectingCallback;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;
import org.jspecify.annotations.Nullable;

/**
 * An index containing a status object per uploaded external analysis containing information about the upload itself
 * and the future processing steps.
 */
@Index(name = ExternalAnalysisStatusIndex.INDEX_NAME, options = {
		EStorageOption.COMPRESSED,
		EStorageOption.COMMIT_ISOLATED
},
		valueClasses = byte[].class)

public class ExternalAnalysisStatusIndex
		extends LockableIndex<ExternalAnalysisStatusIndex.LockedIndexAccess> implements IProjectIndex, IBranchTimestampRollbackableIndex {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The name of the index.
	 */
	public static final String INDEX_NAME = "external-analysis-status";

	// Every key is written and parsed with this one serializer. The commit bytes split off a
	// scanned key only deserialize if both sides use the same format.
	private static final ICommitDescriptorSerializer COMMIT_DESCRIPTOR_SERIALIZER = ICommitDescriptorSerializer.BranchTimestamp.DEFAULT;

	/**
	 * Prefix for short upload info ({@link ExternalAnalysisShortStatusInfo}) as value. Keys are made of this prefix,
	 * the partition, the {@link #SEPARATOR} and the serialized commit.
	 */
	private static final byte[] SHORT_INFO_KEY_PREFIX = { 2 };

	/**
	 * For detailed status ({@link ExternalAnalysisStatusInfo}) as value.
	 */
	private static final byte[] DETAILED_STATUS_KEY_PREFIX = { 3 };

	/**
	 * maximum length of the commit message in the {@link ExternalAnalysisShortStatusInfo}
	 */
	private static final int MAX_MESSAGE_LENGTH = 100;

	/** Byte sequence separating the partition from the commit in short info keys. */
	private static final byte[] SEPARATOR = { 1, 2, 1 };

	/**
	 * The underlying store, used for scans that do not go through the locked index access.
	 */
	private final IStore store;

	// The store is also kept here so that getBranchesWithUploads can scan it directly, without
	// taking the index lock.
	public ExternalAnalysisStatusIndex(IStore store) {
		super(store);
		this.store = store;
	}

	@Override
	public void performRollback(Map<String, Long> timestampByBranch, UUID rollbackId) throws StorageException {
		// The rollback runs inside the index lock, so no other locked access can interleave
		// between its scan, its reads and its writes.
		runWithLock(iA -> iA.performRollback(timestampByBranch));
	}

	@Override
	protected LockedIndexAccess getIndexAccess(IStore store) {
		return new LockedIndexAccess(store);
	}

	/**
	 * @see #getBranchesWithUploads()
	 */
	@ThreadSafe
	private static final class BranchNameCollector implements IKeyValueCallback {

		/** The branches containing uploads. */
		private final Set<String> branches = Collections.synchronizedSet(new HashSet<>());

		/** Collects all branches containing uploads. */
		public static Set<String> collect(IStore store) throws StorageException {
			// Only keys are scanned, because the branch name can be recovered from the key alone.
			BranchNameCollector collector = new BranchNameCollector();
			store.scanKeys(SHORT_INFO_KEY_PREFIX, collector);
			return collector.branches;
		}

		@Override
		public void callback(byte[] key, byte @Nullable [] value) {
			// With a limit of 2 the key is cut at the separator into a partition part and a commit
			// part. The commit bytes stay together as the last part.
			byte[] commitPart = ByteArrayUtils.split(key, SEPARATOR, 2).getLast();
			// Several uploads on the same branch collapse into one set entry.
			branches.add(COMMIT_DESCRIPTOR_SERIALIZER.deserialize(commitPart).getBranchName());
		}
	}

	/**
	 * Returns a set of all branches with external analysis uploads.
	 */
	public Set<String> getBranchesWithUploads() throws StorageException {
		return BranchNameCollector.collect(store);
	}

	/**
	 * Provides locked access to the index.
	 */
	public static final class LockedIndexAccess {

		private final IStore store;

		/**
		 * Instances are only created by getIndexAccess, so callers reach this API through the
		 * lock.
		 */
		private LockedIndexAccess(IStore store) {
			this.store = store;
		}

		/**
		 * @see #getPartitionInfos()
		 */
		@ThreadSafe
		private static final class PartitionInfoCollector implements IKeyValueCallback {

			/** Number of uploaded external analysis results for a given partition. */
			private final CounterSet<String> partitionCounts = new CounterSet<>();

			/** Number of external analysis results with a pending processing state for a given partition. */
			private final CounterSet<String> partitionPendingCounts = new CounterSet<>();

			/** Number of uploaded external analysis results with errors for a given partition. */
			private final CounterSet<String> partitionErrorCounts = new CounterSet<>();

			/** The timestamp of the last upload for a given partition. */
			private final Map<String, Long> lastUploadTimestampByPartition = new HashMap<>();

			/** The commit message of the last upload for a given partition. */
			private final Map<String, String> lastUploadMessageByPartition = new HashMap<>();

			/** The commit descriptor of the last upload for a given partition. */
			private final Map<String, CommitDescriptor> lastUploadCommitByPartition = new HashMap<>();

			/** Collects the information for overview of partitions in which data was uploaded */
			public static List<ExternalAnalysisPartitionInfo> collect(IStore store) throws StorageException {
				PartitionInfoCollector collector = new PartitionInfoCollector();
				// Unlike the branch scan, this scan needs values, because pending, error and
				// last-upload data live in the short status.
				store.scan(SHORT_INFO_KEY_PREFIX, collector);
				return collector.getCollectedInfos();
			}

			private List<ExternalAnalysisPartitionInfo> getCollectedInfos() {
				// Partitions are taken from partitionCounts, which is incremented for every parsed
				// key, so each partition seen yields one info. The other counters and maps are
				// looked up by that partition.
				return CollectionUtils.map(partitionCounts.toMap().entrySet(), entry -> {
					String partition = entry.getKey();
					return new ExternalAnalysisPartitionInfo(partition, entry.getValue(),
							partitionErrorCounts.getValue(partition), partitionPendingCounts.getValue(partition),
							lastUploadTimestampByPartition.get(partition), lastUploadMessageByPartition.get(partition),
							lastUploadCommitByPartition.get(partition));
				});
			}

			@Override
			public void callback(byte[] key, byte @Nullable [] value) {
				try {
					determineCounts(key, value);
				} catch (StorageException e) {
					LOGGER.atWarn().withThrowable(e)
							.log("Could not determine partition counts for key '{}'.", StringUtils.bytesToString(key));
				}
			}

			private void determineCounts(byte[] key, byte @Nullable [] value) throws StorageException {
				List<byte[]> keyParts = ByteArrayUtils.split(key, SEPARATOR, 2);
				byte[] commitPart = keyParts.getLast();
				CommitDescriptor commitDescriptor = COMMIT_DESCRIPTOR_SERIALIZER.deserialize(commitPart);
				byte[] prefix = keyParts.getFirst();
				// The partition is the first key part minus the one-byte prefix. For example, the
				// key {2,'a','b',1,2,1,...} gives the first part {2,'a','b'} and the partition
				// "ab".
				String partition = StringUtils.bytesToString(Arrays.copyOfRange(prefix, SHORT_INFO_KEY_PREFIX.length, prefix.length));
				incrementCount(partition);

				ExternalAnalysisShortStatusInfo shortInfo = ExternalAnalysisStatusSerializers.deserialize(ExternalAnalysisStatusSerializers.SHORT_STATUS, value);
				EExternalAnalysisProcessingStatus latestStatus = shortInfo.getLatestStatus();
				// Pending wins over errors: an upload that has no status yet, or whose latest
				// status is pending, is counted as pending even if it has errors. Only finished
				// uploads can count as errors.
				if (latestStatus == null || latestStatus.isPending()) {
					incrementPendingCount(partition);
				} else if (shortInfo.hasErrors()) {
					incrementErrorCount(partition);
				}

				// Locking one map guards all three, so the timestamp, message and commit of a
				// partition always come from the same upload.
				synchronized (lastUploadTimestampByPartition) {
					// The comparison is strict, so on equal upload timestamps the entry scanned
					// first is kept.
					if (!lastUploadTimestampByPartition.containsKey(partition) || shortInfo.getUploadTimestamp() > lastUploadTimestampByPartition.get(partition)) {
						lastUploadTimestampByPartition.put(partition, shortInfo.getUploadTimestamp());
						lastUploadMessageByPartition.put(partition, shortInfo.getMessage());
						lastUploadCommitByPartition.put(partition, commitDescriptor);
					}
				}
			}

			private void incrementCount(String partition) {
				synchronized (partitionCounts) {
					partitionCounts.inc(partition);
				}
			}

			private void incrementPendingCount(String partition) {
				synchronized (partitionPendingCounts) {
					partitionPendingCounts.inc(partition);
				}
			}

			private void incrementErrorCount(String partition) {
				synchronized (partitionErrorCounts) {
					partitionErrorCounts.inc(partition);
				}
			}
		}

		/**
		 * @return a list of all partitions which have uploads in this index with some basic information about the
		 * current partition.
		 */
		public List<ExternalAnalysisPartitionInfo> getPartitionInfos() throws StorageException {
			return PartitionInfoCollector.collect(store);
		}

		/**
		 * @return a list of all commits for the given partition
		 */
		public PairList<CommitDescriptor, ExternalAnalysisShortStatusInfo> getCommitsForPartition(String partition)
				throws StorageException {

			PairList<CommitDescriptor, ExternalAnalysisShortStatusInfo> result = new PairList<>();

			// The prefix ends with SEPARATOR, so scanning partition "ab" does not also match keys
			// of partition "abc", where 'c' follows "ab" instead of byte 1.
			byte[] prefix = ByteArrayUtils.concat(SHORT_INFO_KEY_PREFIX, StringUtils.stringToBytes(partition), SEPARATOR);
			ExceptionHandlingKeyValueCallbackBase callback = new @ThreadSafe ExceptionHandlingKeyValueCallbackBase() {

				@Override
				protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
					byte[] commitPart = ByteArrayUtils.split(key, SEPARATOR, 2).getLast();
					CommitDescriptor commit = COMMIT_DESCRIPTOR_SERIALIZER.deserialize(commitPart);
					ExternalAnalysisShortStatusInfo shortInfo = ExternalAnalysisStatusSerializers.deserialize(
							ExternalAnalysisStatusSerializers.SHORT_STATUS, value);
					// Scan callbacks may run concurrently, so adding to the shared result list is
					// synchronized.
					synchronized (result) {
						result.add(commit, shortInfo);
					}
				}
			};
			store.scan(prefix, callback);
			// Exceptions thrown inside the callback are held during the scan and raised here, so a
			// single unreadable entry makes the whole call fail instead of returning a partial
			// list.
			callback.throwCaughtException();

			return result;
		}

		/**
		 * @return the information stored for the given external analysis upload or <code>null</code> if no upload for
		 * this commit exists
		 */
		public @Nullable ExternalAnalysisStatusInfo getStatus(CommitDescriptor commit) throws StorageException {
			return ExternalAnalysisStatusSerializers.deserialize(ExternalAnalysisStatusSerializers.DETAILED_STATUS, store.get(makeDetailedStatusKey(commit)));
		}

		/** @return a list of the upload information for the given commits in bulk operation */
		public List<@Nullable ExternalAnalysisStatusInfo> getStatus(Collection<? extends CommitDescriptor> commits) throws StorageException {
			// Keys follow the iteration order of commits, so the returned list lines up with the
			// input by position.
			List<byte[]> keys = CollectionUtils.map(commits, LockedIndexAccess::makeDetailedStatusKey);
			return ExternalAnalysisStatusSerializers.deserializeAll(ExternalAnalysisStatusSerializers.DETAILED_STATUS, store.get(keys));
		}

		/**
		 * @return a list of all detailed statuses
		 */
		public List<ExternalAnalysisStatusInfo> getAllDetailedStatuses() throws StorageException {
			PairList<byte[], byte[]> result = new PairList<>();
			// Both keys and values are collected, but only the values are deserialized.
			store.scan(DETAILED_STATUS_KEY_PREFIX, new KeyValueCollectingCallback(result));
			return ExternalAnalysisStatusSerializers.deserializeAll(ExternalAnalysisStatusSerializers.DETAILED_STATUS, result.getSecondList());
		}

		/**
		 * Passes all detailed statuses to the consumer, without collecting them in memory as
		 * {@link #getAllDetailedStatuses()} does.
		 */
		public void forEachDetailedStatus(Consumer<ExternalAnalysisStatusInfo> consumer) throws StorageException {
			// Each status is deserialized and handed on as it is scanned. An exception is raised
			// after the scan, as in getCommitsForPartition.
			ExceptionHandlingKeyValueCallbackBase callback = new @ThreadSafe ExceptionHandlingKeyValueCallbackBase() {
				@Override
				protected void callbackWithException(byte[] key, byte[] value)
						throws StorageException {
					consumer.accept(ExternalAnalysisStatusSerializers.deserialize(ExternalAnalysisStatusSerializers.DETAILED_STATUS, value));
				}
			};
			store.scan(DETAILED_STATUS_KEY_PREFIX, callback);
			callback.throwCaughtException();
		}

		/**
		 * @return all uploads made to the given partitions and commits sorted into their respective partition
		 */
		public ListMap<String, ExternalAnalysisCommitStatus> getExternalAnalysisUploadsPerPartition(
				List<String> partitions, List<CommitDescriptor> commits)
				throws StorageException {
			// Keys are built in partition-major order with partitionAndCommits kept in parallel.
			// For example, 2 partitions and 3 commits give 6 keys, where position 4 is the second
			// partition with the first commit.
			List<Pair<String, CommitDescriptor>> partitionAndCommits = new ArrayList<>();
			List<byte[]> keys = new ArrayList<>();
			for (String partition : partitions) {
				for (CommitDescriptor commitDescriptor : commits) {
					partitionAndCommits.add(new Pair<>(partition, commitDescriptor));
					byte[] key = makeShortInfoKey(commitDescriptor, partition);
					keys.add(key);
				}
			}

			List<byte[]> values = store.get(keys);

			List<@Nullable ExternalAnalysisShortStatusInfo> externalAnalysisShortStatusInfos = ExternalAnalysisStatusSerializers.deserializeAll(ExternalAnalysisStatusSerializers.SHORT_STATUS, values);
			ListMap<String, ExternalAnalysisCommitStatus> externalUploadsPerPartition = new ListMap<>();
			// The deserialized values are walked together with partitionAndCommits by position.
			// Combinations without a short record are skipped, so partitions with no uploads among
			// the commits get no entry.
			CollectionUtils.forEach(partitionAndCommits, externalAnalysisShortStatusInfos, (partitionAndCommit, externalAnalysisShortStatusInfo) -> {
				if (externalAnalysisShortStatusInfo == null) {
					return;
				}
				externalUploadsPerPartition.add(partitionAndCommit.getFirst(), new ExternalAnalysisCommitStatus(partitionAndCommit.getSecond(), externalAnalysisShortStatusInfo));
			});

			return externalUploadsPerPartition;
		}

		private static byte[] makeDetailedStatusKey(CommitDescriptor commit) {
			return ByteArrayUtils.concat(DETAILED_STATUS_KEY_PREFIX, COMMIT_DESCRIPTOR_SERIALIZER.serialize(commit));
		}

		private static byte[] makeShortInfoKey(CommitDescriptor commit, String partition) {
			// This is the same layout that BranchNameCollector and PartitionInfoCollector split
			// apart again at SEPARATOR.
			return ByteArrayUtils.concat(SHORT_INFO_KEY_PREFIX, StringUtils.stringToBytes(partition), SEPARATOR, COMMIT_DESCRIPTOR_SERIALIZER.serialize(commit));
		}

		/**
		 * Creates an empty {@link ExternalAnalysisStatusInfo} if not already present and uses the given change function
		 * to
		 * update and store it. Updates the {@link ExternalAnalysisShortStatusInfo} accordingly.
		 */
		public void updateStatus(CommitDescriptor commit, Supplier<ExternalAnalysisStatusInfo> createInitialStatus,
								 Consumer<ExternalAnalysisStatusInfo> changeStatus) throws StorageException {
			// The old status is kept unchanged and passed on, so that updateStatuses can find
			// partitions dropped by changeStatus.
			ExternalAnalysisStatusInfo oldStatus = getStatus(commit);
			ExternalAnalysisStatusInfo newStatus = ExternalAnalysisStatusInfo
					.copy(oldStatus, createInitialStatus);
			changeStatus.accept(newStatus);
			updateStatusWithKnownOldStatus(oldStatus, newStatus);
		}

		public void updateStatusWithKnownOldStatus(@Nullable ExternalAnalysisStatusInfo oldStatus,
												   ExternalAnalysisStatusInfo status) throws StorageException {
			updateStatuses(PairList.from(oldStatus, status));
		}

		public void updateStatuses(
				PairList<@Nullable ExternalAnalysisStatusInfo, ExternalAnalysisStatusInfo> oldAndNewStatuses)
				throws StorageException {
			List<byte[]> partitionKeysToRemove = new ArrayList<>();
			PairList<byte[], byte[]> putValues = new PairList<>();
			// Each new status is written as its detailed record plus one short record per current
			// partition. Short records of partitions present only in the old status are collected
			// for removal, using the new status's commit.
			for (Pair<ExternalAnalysisStatusInfo, ExternalAnalysisStatusInfo> oldAndNewStatus : oldAndNewStatuses) {
				if (oldAndNewStatus.getFirst() != null) {
					// For example, old partitions {a,b} and new {b,c} remove the short key of a,
					// then put the detailed key and the short keys of b and c.
					HashSet<String> partitionsToRemove = CollectionUtils.differenceSet(
							oldAndNewStatus.getFirst().getPartitions(), oldAndNewStatus.getSecond().getPartitions());
					partitionKeysToRemove
							.addAll(CollectionUtils.map(partitionsToRemove,
									p -> makeShortInfoKey(oldAndNewStatus.getSecond().getCommit(), p)));
				}
				putValues.addAll(getEntriesForUpdatedStatus(oldAndNewStatus.getSecond()));
			}

			// Removals come first. The removed keys are for partitions missing from the new
			// status, so they do not collide with the keys put afterwards.
			store.remove(partitionKeysToRemove);
			store.put(putValues);
		}

		public void removeStatus(ExternalAnalysisStatusInfo status) throws StorageException {
			store.remove(determineKeysToDeleteForStatus(status));
		}

		public void removeStatuses(List<ExternalAnalysisStatusInfo> statuses) throws StorageException {
			List<byte[]> keysToRemove = statuses.stream().map(LockedIndexAccess::determineKeysToDeleteForStatus)
					.flatMap(List::stream).toList();
			store.remove(keysToRemove);
		}

		/**
		 * Every short key of the status's partitions and its detailed key are deleted together, so
		 * no orphan short record stays visible to the partition scans.
		 */
		private static List<byte[]> determineKeysToDeleteForStatus(ExternalAnalysisStatusInfo status) {
			List<byte[]> keys = CollectionUtils.map(status.getPartitions(),
					p -> makeShortInfoKey(status.getCommit(), p));
			keys.add(makeDetailedStatusKey(status.getCommit()));
			return keys;
		}

		/**
		 * Determines the short and detailed status entries to store for the given {@link ExternalAnalysisStatusInfo}.
		 */
		private static PairList<byte[], byte[]> getEntriesForUpdatedStatus(ExternalAnalysisStatusInfo statusInfo) throws StorageException {
			PairList<byte[], byte[]> keysValues = new PairList<>();

			// The detailed record always holds the full status, and the short records are derived
			// from it below.
			keysValues.add(makeDetailedStatusKey(statusInfo.getCommit()),
					ExternalAnalysisStatusSerializers.DETAILED_STATUS.serialize(statusInfo));

			boolean hasErrors = false;
			EExternalAnalysisProcessingStatus latestStatus = null;
			long latestTimestamp = Long.MIN_VALUE;
			// The latest status is that of the step with the highest timestamp, and any
			// unsuccessful step marks the whole status as having errors. With no steps,
			// latestStatus stays null, which PartitionInfoCollector counts as pending.
			for (ExternalAnalysisProcessingStepInfo step : statusInfo.getProcessingStepsInInsertionOrder()) {
				hasErrors = hasErrors || !step.isSuccessful();
				// Because of >=, the later inserted step wins on equal timestamps. For example,
				// steps (5,A), (5,B), (3,C) give B.
				if (step.getTimestamp() >= latestTimestamp) {
					latestTimestamp = step.getTimestamp();
					latestStatus = step.getStatus();
				}
			}

			// The short records of all partitions share hasErrors and latestStatus. Only the
			// message, the upload timestamp and the upload flag differ per partition.
			for (String partition : statusInfo.getPartitions()) {
				ExternalAnalysisShortStatusInfo shortInfo = deriveShortInfo(statusInfo, partition, hasErrors,
						latestStatus);
				keysValues
						.add(makeShortInfoKey(statusInfo.getCommit(), partition),
								ExternalAnalysisStatusSerializers.SHORT_STATUS.serialize(shortInfo));
			}
			return keysValues;
		}

		private static ExternalAnalysisShortStatusInfo deriveShortInfo(ExternalAnalysisStatusInfo status,
																	   String partition, boolean hasErrors, @Nullable EExternalAnalysisProcessingStatus latestStatus) {
			PartitionUploadMetadata metadata = status.getPartitionMetadata(partition);
			// The message is shortened to MAX_MESSAGE_LENGTH characters with trailing dots, which
			// keeps short records small for scans.
			String message = StringUtils.truncateWithThreeDots(metadata.message(), MAX_MESSAGE_LENGTH);
			return new ExternalAnalysisShortStatusInfo(hasErrors, message, latestStatus,
					status.isUploadInPartition(partition),
					metadata.uploadTimestamp(), status.isStoredExternally());
		}

		private void performRollback(Map<String, Long> timestampByBranch) throws StorageException {
			List<byte[]> statusKeysToRollBack = Collections.synchronizedList(new ArrayList<>());
			for (Map.Entry<String, Long> entry : timestampByBranch.entrySet()) {
				// The range starts one after the rollback timestamp, so only commits strictly
				// later are affected. For example, branch main at 1000 scans from (main, 1001) up
				// to the latest commit on main.
				byte[] beginKey = makeDetailedStatusKey(new CommitDescriptor(entry.getKey(), entry.getValue() + 1));
				byte[] endKey = makeDetailedStatusKey(CommitDescriptor.latestOnBranch(entry.getKey()));
				store.scanKeys(beginKey, endKey, (key, value) -> statusKeysToRollBack.add(key));
			}
			List<byte[]> keysToDelete = new ArrayList<>();
			PairList<byte[], byte[]> keysToUpdate = new PairList<>();
			// The keys come from the range scan above, so every read value exists unless it was
			// removed in between.
			for (byte[] rawStatus : store.get(statusKeysToRollBack)) {
				ExternalAnalysisStatusInfo statusInfo = ExternalAnalysisStatusSerializers.deserialize(ExternalAnalysisStatusSerializers.DETAILED_STATUS, rawStatus);
				// Uploads are kept and rewritten without their reanalyzable steps. Statuses that
				// are not uploads are removed together with all their short records.
				if (statusInfo.isUpload()) {
					removeReanalyzableProcessingStepsFromUpload(statusInfo);
					keysToUpdate.addAll(getEntriesForUpdatedStatus(statusInfo));
				} else {
					keysToDelete.addAll(determineKeysToDeleteForStatus(statusInfo));
				}
			}
			// Removals and updates are only written after all statuses have been examined.
			store.remove(keysToDelete);
			store.put(keysToUpdate);
		}

		public void removeMigrationSteps() throws StorageException {
			PairList<@Nullable ExternalAnalysisStatusInfo, ExternalAnalysisStatusInfo> oldAndNewStatuses = new PairList<>();
			List<@Nullable ExternalAnalysisStatusInfo> statusesToRemove = new ArrayList<>();
			// Only statuses that report a migration step are rewritten. All others stay untouched.
			for (ExternalAnalysisStatusInfo status : getAllDetailedStatuses()) {
				if (!status.hasMigrationStep()) {
					continue;
				}
				// The source status is not null, so the supplier for a missing status is never
				// meant to run.
				ExternalAnalysisStatusInfo newStatus = ExternalAnalysisStatusInfo.copy(status,
						() -> CCSMAssert.fail("Should not happen"));
				newStatus.filterProcessingSteps(s -> s.getStatus().isMigrationStep());
				// A status with no processing steps left after filtering is removed entirely
				// instead of being stored empty.
				if (newStatus.getProcessingSteps().isEmpty()) {
					statusesToRemove.add(status);
					continue;
				}
				oldAndNewStatuses.add(status, newStatus);
			}
			// Removal happens before updating, and the two sets are disjoint, since each status
			// goes to only one of the lists.
			removeStatuses(statusesToRemove);
			updateStatuses(oldAndNewStatuses);
		}

		public static void removeReanalyzableProcessingStepsFromUpload(ExternalAnalysisStatusInfo statusInfo) {
			// Guava throws IllegalArgumentException for a status that is not an upload. Only
			// uploads keep their record in a rollback.
			Preconditions.checkArgument(statusInfo.isUpload());
			statusInfo.filterProcessingSteps(s -> s.getStatus().isReanalyzable());
		}
	}
}
