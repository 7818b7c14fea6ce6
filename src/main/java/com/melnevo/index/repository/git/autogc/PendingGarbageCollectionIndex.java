package com.melnevo.index.repository.git.autogc;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DateTimeUtils;

/** Records the git clone directories for which a garbage collection was requested, with the time of the request. */
@Index(name = "pending-git-garbage-collections", options = EStorageOption.NO_ROLLBACK, valueClasses = Long.class)
public class PendingGarbageCollectionIndex extends SerializationBasedValueIndexBase<Long> implements IGlobalIndex {

	/** Constructor. */
	public PendingGarbageCollectionIndex(IStore store) {
		super(store);
	}

	/** Requests a garbage collection of the git repository in the given directory. */
	public void requestGC(String repositoryDirectory) throws StorageException {
		setValue(repositoryDirectory, DateTimeUtils.now().toEpochMilli());
	}
}
