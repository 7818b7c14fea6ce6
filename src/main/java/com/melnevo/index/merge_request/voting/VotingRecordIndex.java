package com.melnevo.index.merge_request.voting;

import com.melnevo.core.index.ICommitDescriptorSerializer;
import com.melnevo.index.merge_request.MergeRequestBuildJob;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.KeyCollectingCallback;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;

/**
 * Index containing the voting records. Stores which merge requests it has voted
 * on and with what outcome.
 */
@Index(name = VotingRecordIndex.INDEX_NAME, options = { EStorageOption.NO_ROLLBACK, EStorageOption.COMPRESSED,
		EStorageOption.BACKUP, EStorageOption.COMMIT_ISOLATED }, valueClasses = { VotingRecord.class })
public class VotingRecordIndex extends IndexBase implements IProjectIndex {
	/**
	 * Name of this index.
	 */
	public static final String INDEX_NAME = "voting-records";

	/**
	 * Returned to indicate that there has not been any vote yet.
	 */
	private static final long NO_VOTE_FOUND_TIMESTAMP = -1;

	/**
	 * Serializer to store {@link CommitDescriptor}s as keys.
	 */
	private static final ICommitDescriptorSerializer KEY_SERIALIZER = ICommitDescriptorSerializer.BranchTimestamp.COMPACT;

	/**
	 * Constructor.
	 */
	public VotingRecordIndex(IStore store) {
		super(store);
	}

	/** Stores the given voting record for the commit in the index. */
	@VisibleForTesting
	public void setVotingRecord(CommitDescriptor commit, VotingRecord record) throws StorageException {
		// Keys are branch plus timestamp, so a second record for the same commit overwrites the
		// first.
		store.put(KEY_SERIALIZER.serialize(commit), StorageUtils.serialize(record));
	}

	/**
	 * Returns the voting record of the given revision or an empty optional if it was
	 * not marked at all in the index.
	 */
	public Optional<VotingRecord> getVotingRecord(CommitDescriptor commit) throws StorageException {
		// store.get yields null for an unknown key, which becomes an empty Optional here.
		return Optional
				.ofNullable(StorageUtils.deserialize(store.get(KEY_SERIALIZER.serialize(commit))));
	}

	/**
	 * Returns whether the voting of the given revision is marked as successful and
	 * complete in the index.
	 *
	 * @return <code>true</code> when marked, <code>false</code> if not marked at all
	 * in the index
	 */
	public boolean isMarkedAsSuccessfullyVoted(CommitDescriptor commit)
			throws StorageException {
		return getVotingRecord(commit).map(record -> record.getState().isSuccessfulAndComplete()).orElse(false);
	}

	/**
	 * Returns whether the given revision was successfully voted on <i>at the given
	 * timestamp or newer</i>. If an older voting is found for the give revision,
	 * <code>false</code> is returned.
	 */
	public boolean isMarkedAsSuccessfullyVotedAtTimestampOrNewer(CommitDescriptor commit, long votingEventTimestamp)
			throws StorageException {
		// A record without a timestamp falls back to -1, so it passes only when the event
		// timestamp is -1 or lower.
		return getVotingRecord(commit)
				.map(record -> record.getState().isSuccessfulAndComplete() && record.getTimestamp().orElse(
						NO_VOTE_FOUND_TIMESTAMP) >= votingEventTimestamp)
				.orElse(false);
	}

	/**
	 * Returns whether the given revision was voted with an incomplete build.
	 *
	 * @param currentBuildJobs used to check whether build jobs have been updated since the voting took place.
	 */
	public boolean isMarkedSuccessfullyVotedWithIncompleteBuild(CommitDescriptor commit,
																List<MergeRequestBuildJob> currentBuildJobs) throws StorageException {
		// Equality is order-sensitive list equality: the same jobs in a different order, or any
		// job whose state changed, count as an update.
		return getVotingRecord(commit).map(
						record -> record.getState() == VotingRecord.EVotingState.VOTED_INCOMPLETE_BUILD &&
								Objects.equals(record.getRelevantBuildJobs(), currentBuildJobs))
				.orElse(false);
	}

	/** Returns all votings for the given branch. */
	public PairList<CommitDescriptor, VotingRecord> getAllRecordsForBranch(String branchName)
			throws StorageException {
		// Prefix scan on the raw branch name, so keys of other branches sharing that prefix are
		// returned too and filtered below.
		PairList<byte[], byte[]> keysAndValues = store.getEntriesStartingWith(branchName);
		PairList<CommitDescriptor, VotingRecord> results = new PairList<>(keysAndValues.size());

		for (Pair<byte[], byte[]> value : keysAndValues) {
			CommitDescriptor commit = KEY_SERIALIZER.deserialize(value.getFirst());
			if (!commit.isOnBranch(branchName)) {
				// the store prefix scanning finds all commits starting with the branch name.
				// E.g. when scanning for project-1.0, this will also give us results for
				// project-1.0a. The keys for the results get deserialized to commit
				// descriptors that are not on the given branch, so we have to filter them.
				continue;
			}
			results.add(commit, StorageUtils.deserialize(value.getSecond()));
		}

		// Sorted by commit descriptor so callers receive records in commit order rather than store
		// order.
		results.sort(Comparator.comparing(ImmutablePair::getFirst));
		return results;
	}

	/**
	 * Returns the voting record of the newest commit on the given branch, or an
	 * unvoted record if there is none.
	 */
	public @NonNull VotingRecord getNewestRecordForBranch(String branchName) throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		// Only keys are collected here; the single value needed is read after the newest commit is
		// known.
		store.scanKeys(branchName, new KeyCollectingCallback(keys));

		// manually find voting record for the latest commit since the keys are not
		// sorted
		CommitDescriptor latestCommit = null;
		for (byte[] key : keys) {
			CommitDescriptor commit = KEY_SERIALIZER.deserialize(key);
			if (!commit.isOnBranch(branchName)) {
				// the store prefix scanning finds all commits starting with the branch name.
				// E.g. when scanning for project-1.0, this will also give us results for
				// project-1.0a. The keys for the results get deserialized to commit
				// descriptors that are not on the given branch, so we have to filter them.
				continue;
			}
			// Strict comparison keeps the first key seen when two commits have equal timestamps.
			if (latestCommit == null || commit.getTimestamp() > latestCommit.getTimestamp()) {
				latestCommit = commit;
			}
		}

		if (latestCommit == null) {
			return VotingRecord.unvoted();
		}
		// The key came from this scan, so the value is expected to exist unless it was removed in
		// between.
		byte[] latestVotingRecord = store.get(KEY_SERIALIZER.serialize(latestCommit));
		return StorageUtils.deserialize(latestVotingRecord);
	}

	/** Returns all votings */
	public PairList<CommitDescriptor, VotingRecord> getAllRecords()
			throws StorageException {
		// An empty prefix matches every key, and no branch filter or sort is applied, so the order
		// is whatever the store yields.
		PairList<byte[], byte[]> keysAndValues = store.getEntriesStartingWith("");
		PairList<CommitDescriptor, VotingRecord> results = new PairList<>(keysAndValues.size());

		for (Pair<byte[], byte[]> value : keysAndValues) {
			results.add(KEY_SERIALIZER.deserialize(value.getFirst()), StorageUtils.deserialize(value.getSecond()));
		}

		return results;
	}

	/**
	 * Returns whether the given partitions differ from the ones specified in the
	 * existing voting - only if they differ is there any point in voting again.
	 */
	public boolean existingVoteDidNotVoteOnAllPartitions(CommitDescriptor commit,
														 PairList<String, Long> partitionsUpdatedWithCommit)
			throws StorageException {
		// Compares as maps, so differences in order between the stored partitions and the new list
		// do not count. With no stored record the result is false, not true.
		return getVotingRecord(commit)
				.map(record -> !record.getPartitionsIncludedInVote().equals(partitionsUpdatedWithCommit.toMap())) // important,
				// as
				// here
				// the changedPartitions
				// are not ordered!
				.orElse(false);
	}
}
