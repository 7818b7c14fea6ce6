package com.melnevo.index.repository;

import org.solmerio.engine.index.repository.committree.IChangeRetrieverCommitTree;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.base.CommitTreeExpansionResult;

import org.solmerio.engine.core.cancel.RescheduleRequestedException;
import org.solmerio.engine.core.pattern.StringTransformation;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Extension of {@link IRepositoryConnectionBase} for change retrieval repositories.
 * <p>
 * Note that Jira browsing uses a lot of the functionality of Jira repositories to save code from the same repository.
 * As a consequence, we cannot easily differentiate between jira-browsing only repositories and jira-retrieving
 * repositories behind the facade of {@link IChangeRetrieverRepositoryConnection}. Some code may throw
 * {@link UnsupportedOperationException}s if accessed from a repository only configured for Jira browsing.
 */
public interface IChangeRetrieverRepositoryConnection extends IRepositoryConnectionBase {

	/**
	 * Returns the name of the default branch of the repository.
	 */
	public String getDefaultBranchName() throws RepositoryException;

	/**
	 * Expands the provided {@link IChangeRetrieverCommitTree} using the connectors repository logic to discover the
	 * relevant {@code CommitTreeRevision}s.
	 *
	 * <p><b>Default Branch Expansion:</b> This method should always expand the default branch, unless the connectors
	 * repository discovery logic says otherwise.</p>
	 *
	 * <p><b>Background Discovery:</b> This method should not discover what is already known. Thus, the method should
	 * remember that branch heads and commit tree nodes has already been discovered.</p>
	 *
	 * @param commitTree
	 *            the commit tree
	 * @return the thus added/changed/removed branch heads and commit tree nodes. Implementations <b>should not</b>
	 * expand the commit tree structure by modifying the parents, children or tree graph
	 * (i.e. all relations between commit tree nodes). The {@link IChangeRetrieverCommitTree} also <b>should
	 * not</b> be expanded, the method only returns the changed elements which will be expanded by the caller
	 */
	public CommitTreeExpansionResult expandCommitTree(IChangeRetrieverCommitTree commitTree)
			throws RepositoryException, RescheduleRequestedException, StorageException;

	/**
	 * Returns an identifier for this connection (for example the connection name, or server URL), to be used to
	 * identify the connection in logs and error messages.
	 */
	String getConnectionIdentifier();

	/**
	 * Return false if this is only a Jira-browsing repository (see {@link IChangeRetrieverRepositoryConnection}.
	 * <p>
	 * The default implementation returns true which works for both Jira retrieving and regular code repositories
	 */
	public default boolean isCodeRepository() {
		// Jira-browsing-only connections override this to return false, so callers can avoid
		// operations they do not support.
		return true;
	}

	/**
	 * Returns the transformations applied to branch names of this connection.
	 */
	StringTransformation getBranchTransformations();

}
