package com.melnevo.index.repository;

import org.solmerio.engine.index.shared.RepositoryException;

import org.solmerio.engine.core.cancel.RescheduleRequestedException;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Extension of {@link IRepositoryConnectionBase} for change synchronization repositories.
 */
public interface IChangeSynchronizerRepositoryConnection extends IRepositoryConnectionBase {

	/**
	 * Returns a {@link IRepositoryState} describing the current state of the repository.
	 */
	public IRepositoryState getRepositoryState()
			throws RepositoryException, StorageException;

	/**
	 * Applies all changes from the repository that have not been applied yet and returns whether all changes could be
	 * applied in the current scan.
	 * <p>
	 * This method retrieves all changes that have been performed on the underlying repository since the last
	 * successful scan and applies them to the Melnevo index.
	 *
	 * @return {@code true} if all committed changes could be applied. If {@code false} is returned, the repository
	 * needs to be scanned again at a later point in time (but not immediately because this is likely to
	 * reach the same state again in that case).
	 */
	public boolean synchronize() throws RepositoryException, RescheduleRequestedException, StorageException;

}
