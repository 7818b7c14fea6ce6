package com.melnevo.index.precommit;

import com.google.common.base.Preconditions;
import org.solmerio.engine.index.repository.PreCommitUtils;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NullMarked;

/**
 * A project index that keeps track of all active pre-commit commits of a project.
 */
@NullMarked
@Index(name = ActivePreCommitRequestsIndex.INDEX_NAME, valueClasses = PreCommitRequest.class, options = {
		EStorageOption.COMPRESSED,
		EStorageOption.NO_ROLLBACK,
		EStorageOption.COMMIT_ISOLATED
})
public class ActivePreCommitRequestsIndex extends IndexBase implements IProjectIndex {

	/** Name of this index. */
	public static final String INDEX_NAME = "active-precommit-requests";

	// Sits between the branch bytes and the timestamp, so that a branch prefix matches only that
	// branch and not a longer branch name that begins the same way.
	private static final byte[] SEPARATOR = new byte[]{0, 0};

	// Key layout is the branch bytes, then SEPARATOR, then the eight timestamp bytes, so all keys
	// of one branch are adjacent in the store.
	private static byte[] serializeKey(CommitDescriptor commit) {

		// The commits are sorted by branch and time. In case the user creates multiple pre-commit requests for
		// the same branch, they will thus be in chronological order.
		return ByteArrayUtils.concat(serializeBranchKeyPrefix(commit.getBranchName()),
				ByteArrayUtils.longToByteArray(commit.getTimestamp()));
	}

	/** Serializes only the branch name part of the composite key */
	private static byte[] serializeBranchKeyPrefix(String branch) {
		return ByteArrayUtils.concat(
				StringUtils.stringToBytes(branch),
				SEPARATOR
		);
	}

	// Matches the keys of the user's pre-commit branch only: the separator after the branch name keeps out the
	// branches of a user whose name starts with this user's name.
	private static byte[] serializeUserKeyPrefix(String user) {
		return serializeBranchKeyPrefix(PreCommitUtils.createPrecommitBranchName(user));
	}

	/** Reverse of {@link #serializeKey(CommitDescriptor)}. */
	private static CommitDescriptor deserializeKey(byte[] key) {

		// The timestamp is read from the last Long.BYTES bytes, and the branch is the bytes before
		// SEPARATOR; a key shorter than ten bytes cannot be parsed.
		long timestamp = ByteArrayUtils.getLongFromByteArray(key, key.length - Long.BYTES);
		String branch = StringUtils.bytesToString(key, 0, key.length - Long.BYTES - SEPARATOR.length);
		return new CommitDescriptor(branch, timestamp);
	}

	/** Constructor as required for index classes. */
	public ActivePreCommitRequestsIndex(IStore store) {
		super(store);
	}

	/** Get all pre-commit commits, sorted in their natural order. */
	public List<CommitDescriptor> getPreCommitCommits() throws StorageException {

		// Order comes from the CommitDescriptor comparison, not from the store's byte order of
		// keys.
		Comparator<CommitDescriptor> oldestCommitsFirst = Comparator.naturalOrder();
		return StorageUtils.listKeys(store).stream()
				.map(ActivePreCommitRequestsIndex::deserializeKey)
				.sorted(oldestCommitsFirst)
				.toList();
	}

	/** Adds the given pre-commit request. */
	public void addRequest(CommitDescriptor commit, PreCommitRequest request) throws StorageException {

		// Only pre-commit branches may be stored; any other commit fails with
		// IllegalArgumentException.
		Preconditions.checkArgument(PreCommitUtils.isPrecommitCommit(commit));
		store.put(serializeKey(commit), StorageUtils.serialize(request));
	}

	/**
	 * Get the currently active pre-commit request for the given {@link CommitDescriptor}, if any.
	 */
	public Optional<PreCommitRequest> getRequest(CommitDescriptor commit) throws StorageException {

		Preconditions.checkArgument(PreCommitUtils.isPrecommitCommit(commit));
		byte[] serializedRequest = store.get(serializeKey(commit));
		if (serializedRequest == null) {
			return Optional.empty();
		}
		return Optional.of((PreCommitRequest) StorageUtils.deserialize(serializedRequest));
	}

	/**
	 * Discards the request for the given {@link CommitDescriptor} (idempotent).
	 */
	public void discardRequest(CommitDescriptor commit) throws StorageException {

		Preconditions.checkArgument(PreCommitUtils.isPrecommitCommit(commit));
		store.remove(serializeKey(commit));
	}

	/** Removes all requests of the given commit's branch that are older than the given commit. */
	public void rollForward(CommitDescriptor commit) throws StorageException {

		Preconditions.checkArgument(PreCommitUtils.isPrecommitCommit(commit));
		// Deletes from timestamp 0 on the same branch up to the given commit, so the given commit
		// itself stays.
		StorageUtils.deleteRange(store,
				serializeKey(commit.cloneWithTimestamp(0)),
				serializeKey(commit));
	}

	/** Removes all requests of the given commit's branch up to and including the given commit. */
	public void rollForwardBeyond(CommitDescriptor commit) throws StorageException {

		Preconditions.checkArgument(PreCommitUtils.isPrecommitCommit(commit));
		// The prefix end key of the commit's own key makes the range cover the given commit as
		// well.
		StorageUtils.deleteRange(store,
				serializeKey(commit.cloneWithTimestamp(0)),
				StorageUtils.generatePrefixEndKey(serializeKey(commit)));
	}

	/**
	 * Deletes all requests for a branch.
	 */
	public void deleteRequestsForBranch(String branchName) throws StorageException {
		// No pre-commit check here; the separator in the prefix limits removal to this exact
		// branch name.
		store.removeByPrefix(serializeBranchKeyPrefix(branchName));
	}

	// Returns the distinct pre-commit branch names whose keys start with the user prefix; empty if
	// there are none.
	public Set<String> getPreCommitBranchesForUser(String user) throws StorageException {
		List<byte[]> keys = StorageUtils.listKeysStartingWith(serializeUserKeyPrefix(user), store);
		return keys.stream()
				.map(ActivePreCommitRequestsIndex::deserializeKey)
				.map(CommitDescriptor::getBranchName)
				.collect(Collectors.toSet());
	}
}
