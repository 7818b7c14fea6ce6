package org.solmerio.engine.persistence.store.capability;

import java.nio.file.Path;

import org.solmerio.engine.persistence.store.StorageException;

/** Capability of a database that backs itself up with its own mechanism into local files. */
public interface INativeDatabaseBackupCapability {

	/** Creates a backup and returns its file or directory. */
	Path createBackup() throws StorageException;

	/** Deletes local backups, keeping the given number of the newest ones. */
	void deleteOldBackups(int backupsToKeep) throws java.io.IOException;

	/** Whether the backup consists of several files (a directory) that must be copied as a whole. */
	boolean requiresMultiFileBackupTarget();
}
