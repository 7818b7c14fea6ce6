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

/** Persists the postponed voting requests. */
@Index(name = PostponedVotingIndex.INDEX_NAME, options = EStorageOption.NO_ROLLBACK, valueClasses = String.class)
public class PostponedVotingIndex extends IndexBase implements IProjectIndex {

	public static final String INDEX_NAME = "postponed-votes";

	/**
	 * Adds and removes share this lock suffix, so they are serialized against each other; reads
	 * are not locked.
	 */
	private static final String LOCK_SUFFIX = "UPDATE";

	private final KeysOnlyIndex delegate;

	public PostponedVotingIndex(IStore store) {
		super(store);
		this.delegate = new KeysOnlyIndex(store);
	}

	/** Adds a postponed voting for the given merge request. */
	public void addPostponedVote(MergeRequestIdentifier mergeRequestIdentifier) throws StorageException {
		// Each merge request becomes one key of the form repositoryPath/id with no value, so
		// adding the same request twice still leaves a single entry.
		delegate.runLocked(LOCK_SUFFIX, () -> delegate.storeKey(toKey(mergeRequestIdentifier)));
	}

	/** @return {@code true} if there is a postponed voting for the given merge request. */
	public boolean hasPostponedVote(MergeRequestIdentifier mergeRequestIdentifier) throws StorageException {
		return delegate.hasKey(toKey(mergeRequestIdentifier));
	}

	/** Removes the postponed vote for the given merge request. */
	public void removePostponedVote(MergeRequestIdentifier mergeRequestIdentifier) throws StorageException {
		delegate.runLocked(LOCK_SUFFIX, () -> delegate.removeKey(toKey(mergeRequestIdentifier)));
	}

	/** @return a list of all postponed votes in the form of {@code repositoryPath/id}. */
	public List<String> getAllPostponedVotes() throws StorageException {
		// Keys come back in the repositoryPath/id format that toKey builds, not as
		// MergeRequestIdentifier objects.
		return delegate.listKeys();
	}

	/**
	 * Splitting these keys back apart is not unambiguous if a repository path contains '/',
	 * because the last '/' is not guaranteed to separate the id.
	 */
	private static String toKey(MergeRequestIdentifier mergeRequestIdentifier) {
		return mergeRequestIdentifier.repositoryPath() + "/" + mergeRequestIdentifier.id();
	}

}
