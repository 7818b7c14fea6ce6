package com.melnevo.index.backup.read;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** The status of each backup import, by import ID. */
@Index(name = BackupImportStatusIndex.INDEX_NAME, valueClasses = BackupImportStatus.class)
public class BackupImportStatusIndex extends SerializationBasedValueIndexBase<BackupImportStatus>
		implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "backup-import-status";

	/** Constructor. */
	public BackupImportStatusIndex(IStore store) {
		super(store);
	}

	/** Stores the status of the import with the given ID. */
	public void setStatus(String id, BackupImportStatus status) throws StorageException {
		setValue(id, status);
	}
}
