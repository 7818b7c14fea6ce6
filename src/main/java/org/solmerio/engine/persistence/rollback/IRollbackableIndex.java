package org.solmerio.engine.persistence.rollback;

import java.util.Map;

import org.solmerio.engine.persistence.store.StorageException;

/** An index that removes its data of commits newer than given timestamps itself when commits are rolled back. */
public interface IRollbackableIndex {

	/** Removes the data of commits newer than the given timestamp on each given branch. */
	void performRollback(Map<String, Long> timestampByBranch) throws StorageException;
}
