package com.melnevo.index.backup.snapshot;

import org.solmerio.engine.index.IndexLayer;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Handles database snapshot restoration before and after the index layer is opened.
 * Native (multi-file) backups are restored before opening the database.
 * Key-value backups can only be loaded after the database is open.
 */
public interface IDatabaseSnapshotRestorer {

	/**
	 * No-op implementation.
	 */
	IDatabaseSnapshotRestorer NO_OP = new IDatabaseSnapshotRestorer() {
		@Override
		public void restoreFromNativeBackup() {
		}

		@Override
		public void restoreFromKeyValueBackup(IndexLayer indexLayer) {
		}

		@Override
		public boolean hasRestoredBackup() {
			return false;
		}
	};

	/** @throws StorageException if restoring the backup fails. */
	void restoreFromNativeBackup() throws StorageException;

	/**
	 * Must be called after the index layer is opened; it does nothing once a native backup was
	 * restored.
	 */
	void restoreFromKeyValueBackup(IndexLayer indexLayer);

	boolean hasRestoredBackup();
}
