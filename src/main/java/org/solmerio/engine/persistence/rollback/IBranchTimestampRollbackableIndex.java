package org.solmerio.engine.persistence.rollback;

import java.util.Map;
import java.util.UUID;

import org.solmerio.engine.persistence.store.StorageException;

/** An index that rolls back its data by branch and timestamp, knowing the id of the rollback. */
public interface IBranchTimestampRollbackableIndex {

	/** Removes the data of commits newer than the given timestamp on each given branch. */
	void performRollback(Map<String, Long> timestampByBranch, UUID rollbackId) throws StorageException;
}
