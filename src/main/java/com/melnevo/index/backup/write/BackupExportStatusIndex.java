package com.melnevo.index.backup.write;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** The status of each backup export, by export ID. */
@Index(name = BackupExportStatusIndex.INDEX_NAME, valueClasses = BackupExportStatus.class)
public class BackupExportStatusIndex extends SerializationBasedValueIndexBase<BackupExportStatus>
		implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "backup-export-status";

	/** Constructor. */
	public BackupExportStatusIndex(IStore store) {
		super(store);
	}

	/** Stores the status of the export with the given ID. */
	public void setStatus(String id, BackupExportStatus status) throws StorageException {
		setValue(id, status);
	}
}
