package org.solmerio.engine.index.repository;

import java.util.List;
import java.util.Set;

import com.melnevo.core.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Interface to access the code for various jobs.
 */
public interface IRepositoryConnection extends AutoCloseable {

	/**
	 * Value used for an invalid timestamp.
	 */
	static final long INVALID_TIMESTAMP = -1;

	/**
	 * Returns the name of the repository's default branch.
	 */
	String getDefaultBranchName() throws RepositoryException;

	/**
	 * Returns a user-friendly description of the location against which the RepositoryConnection is invoked.
	 */
	String getLocationDescription() throws RepositoryException;

	/**
	 * Expands the commit tree (directly adding additional nodes).
	 *
	 * @return true iff something was changed.
	 */
	boolean expandCommitTree(ICommitTree commitTree) throws RepositoryException;

	/**
	 * Retrieve the changes between the two given revisions.
	 */
	RepositoryChangeSet getChangeSet(CommitTreeRevision startRevision, CommitTreeRevision endRevision)
			throws RepositoryException;

	/**
	 * Retrieve all (relevant) files found in the repository at the given revision.
	 */
	Set<String> crawl(CommitTreeRevision revision) throws RepositoryException;

	/**
	 * Return the content of the files identified by the given paths at the given revision.
	 */
	List<byte[]> getContent(List<String> path, CommitTreeRevision revision) throws RepositoryException;

	/**
	 * Check if the file at the given path is part of the scope, i.e. should be included in analysis.
	 */
	boolean isIncluded(String path);

	/**
	 * Determine if the given path points to test code.
	 */
	boolean isTestCode(String path);

	/**
	 * Provides a connection identifier which makes sure that no two connections are used in parallel which are supposed
	 * to be a serialized single connection.
	 */
	String getConnectionIdentifier();

	/** Close connection to repository. */
	@Override
	void close() throws RepositoryException;

	/**
	 * Gets author name (first element in resulting pair) and commit message (second element) for the given revision.
	 * <p>
	 * The list of alternative revisions contains further revisions which may be used to answer the request.
	 */
	Pair<String, String> getAuthorAndCommitMessage(CommitTreeRevision revision, List<CommitTreeRevision> alternatives) throws RepositoryException;

	/**
	 * Returns whether the content retrieved with this connection should be cached. Defaults to <code>false</code>.
	 */
	default boolean shouldCacheContent() {
		// Caching is opt-in. Connections return false unless they override this. A connection that
		// enables it should also make sure getRevisionIdentifier yields a stable key for each
		// revision.
		return false;
	}

	/**
	 * Returns an identifier for the given revision that the caching logic can use. Defaults to the revision's string
	 * representation.
	 */
	default String getRevisionIdentifier(CommitTreeRevision revision) {
		// The cache key relies on CommitTreeRevision.toString. Override this if revisions with
		// equal strings must stay apart. Also override it if revisions with different strings
		// should share cached content.
		return revision.toString();
	}

}
