package com.melnevo.index.merge_request.voting;

import com.google.common.base.Preconditions;
import com.melnevo.index.merge_request.MergeRequestIdentifier;

import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.KeysOnlyIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Keeps the merge requests whose vote was postponed for possible later voting after a live analysis
 * for the merge request's source branch has finished.
 */
@Index(name = PostponedVotingIndex.INDEX_NAME, options = {EStorageOption.NO_ROLLBACK},
		valueClasses = {String.class})
public class PostponedVotingIndex extends IndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "postponed-votes";

	/** Lock name suffix used for locking of write operations. */
	private static final String LOCK_SUFFIX = "UPDATE";

	/** The separator between the repository path and the merge request id within a key. */
	private static final char KEY_SEPARATOR = '/';

	// Only keys are stored; the presence of a key is itself the postponed-vote marker.
	private final KeysOnlyIndex<String> delegate;

	public PostponedVotingIndex(IStore store) {
		super(store);
		this.delegate = KeysOnlyIndex.forString(store);
	}

	/** Adds the merge request identified by the given identifier to the index. */
	public void addPostponedVote(MergeRequestIdentifier mergeRequestIdentifier) throws StorageException {
		// Writes and removals share one lock suffix, so adding and removing entries for the index
		// never interleave.
		delegate.runLocked(LOCK_SUFFIX, () -> delegate.storeKey(toKey(mergeRequestIdentifier)));
	}

	/** Returns whether the vote of the merge request identified by the given identifier is postponed. */
	public boolean hasPostponedVote(MergeRequestIdentifier mergeRequestIdentifier) throws StorageException {
		// Reads are not locked and may run at the same time as a locked write.
		return delegate.hasKey(toKey(mergeRequestIdentifier));
	}

	/** Removes the merge request identified by the given identifier from the index. */
	public void removePostponedVote(MergeRequestIdentifier mergeRequestIdentifier) throws StorageException {
		delegate.runLocked(LOCK_SUFFIX, () -> delegate.removeKey(toKey(mergeRequestIdentifier)));
	}

	/** Returns the keys of all entries in the index. */
	public List<String> getAllPostponedVotes() throws StorageException {
		return delegate.listKeys();
	}

	/** Returns the {@link MergeRequestIdentifier}s of all entries in the index. */
	public List<MergeRequestIdentifier> getAllPostponedVoteIdentifiers() throws StorageException {
		return CollectionUtils.map(getAllPostponedVotes(), PostponedVotingIndex::fromKey);
	}

	/**
	 * Translates the given {@link MergeRequestIdentifier} into its key representation, i.e., a concatenation of
	 * the repository path and the merge request id.
	 *
	 * @see #fromKey(String)
	 */
	private static String toKey(MergeRequestIdentifier mergeRequestIdentifier) {
		// Example: repository path "group/repo" and id 42 give the key "group/repo/42". The path
		// itself may contain the separator.
		return mergeRequestIdentifier.repositoryPath() + KEY_SEPARATOR + mergeRequestIdentifier.id();
	}

	/**
	 * Translates the given key representation back to the {@link MergeRequestIdentifier} it refers to.
	 * Reverts {@link #toKey(MergeRequestIdentifier)}.
	 */
	private static MergeRequestIdentifier fromKey(String key) {
		// Splitting at the last separator keeps separators inside the repository path, so
		// "group/repo/42" becomes ("group/repo", "42").
		Pair<String, String> parts = StringUtils.splitAtLast(key, KEY_SEPARATOR);
		// A key with no separator fails here instead of producing an identifier without an id.
		Preconditions.checkNotNull(parts.getSecond(), "Postponed vote key has wrong format: %s", key);
		// A non-numeric id part throws NumberFormatException, which is unchecked and therefore not
		// covered by the StorageException handling of callers.
		return new MergeRequestIdentifier(parts.getFirst(), Long.parseLong(parts.getSecond()));
	}
}
