package com.melnevo.index.merge_request.voting;

import java.util.List;

import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.KeysOnlyIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Stores postponed votes on merge requests in a storage system. The votes are
 * never assigned any value; it is simply checked whether a vote has been
 * registered for a certain merge request identifier. Each vote is registered
 * under the string form of the merge request identifier.
 */
@Index(name = PostponedVotingIndex.INDEX_NAME, options = {
		EStorageOption.NO_ROLLBACK }, valueClasses = String.class)
public class PostponedVotingIndex extends IndexBase implements IProjectIndex {

	/**
	 * Internal technical name for this index.
	 */
	public static final String INDEX_NAME = "postponed-votes";

	// All writes share this one lock name, so adds and removes of postponed votes are serialized
	// against each other.
	private static final String LOCK_SUFFIX = "UPDATE";

	private final KeysOnlyIndex<String> delegate;

	public PostponedVotingIndex(IStore store) {
		super(store);
		// Only keys are stored; the string form of the identifier is both key and complete record.
		delegate = KeysOnlyIndex.forString(store);
	}

	/**
	 * Stores a new postponed vote for this project.
	 */
	public void addPostponedVote(MergeRequestIdentifier mergeRequestIdentifier) throws StorageException {
		// Storing an identifier that is already present keeps a single key, so registering the
		// same vote twice leaves one entry.
		delegate.runLocked(LOCK_SUFFIX, () -> delegate.storeKey(mergeRequestIdentifier.toString()));
	}

	/**
	 * Checks whether a postponed vote exists for this merge request.
	 */
	public boolean hasPostponedVote(MergeRequestIdentifier mergeRequestIdentifier) throws StorageException {
		// The read is not locked, so it can run concurrently with an add or remove.
		return delegate.hasKey(mergeRequestIdentifier.toString());
	}

	/**
	 * Removes the postponed vote for this merge request.
	 */
	public void removePostponedVote(MergeRequestIdentifier mergeRequestIdentifier) throws StorageException {
		delegate.runLocked(LOCK_SUFFIX, () -> delegate.removeKey(mergeRequestIdentifier.toString()));
	}

	/**
	 * Gets all merge requests with postponed votes.
	 */
	public List<String> getAllPostponedVotes() throws StorageException {
		// The keys are returned as raw strings; callers that need identifiers use
		// getAllPostponedVoteIdentifiers.
		return delegate.listKeys();
	}

	/**
	 * Gets all merge request identifiers with postponed votes.
	 */
	public List<MergeRequestIdentifier> getAllPostponedVoteIdentifiers() throws StorageException {
		// Each key must be parseable by MergeRequestIdentifier.fromString, which holds as long as
		// keys are only written from toString.
		return CollectionUtils.map(getAllPostponedVotes(), MergeRequestIdentifier::fromString);
	}
}
