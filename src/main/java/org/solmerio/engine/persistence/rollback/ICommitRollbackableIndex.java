package org.solmerio.engine.persistence.rollback;

import java.util.SequencedSet;
import java.util.UUID;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/** An index that rolls back its data of the given commits. */
public interface ICommitRollbackableIndex {

	/** Removes the data of the given commits. */
	void performRollback(SequencedSet<CommitDescriptor> commits, UUID rollbackId) throws StorageException;
}
