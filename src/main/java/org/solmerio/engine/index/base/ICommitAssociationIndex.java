package org.solmerio.engine.index.base;

import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/** An index that stores one entry for each commit (e.g. its log entry). */
public interface ICommitAssociationIndex<T> {

	/** Returns the entries of the given commits, in the same order (null for commits without entry). */
	List<T> getEntries(List<? extends CommitDescriptor> commits) throws StorageException;

	/** Returns the entries of all commits with timestamps in the given range (end excluded), ordered by commit. */
	List<T> getEntries(long startTimestamp, long endTimestamp) throws StorageException;
}
