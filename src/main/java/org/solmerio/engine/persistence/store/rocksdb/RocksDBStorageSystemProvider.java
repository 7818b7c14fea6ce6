package org.solmerio.engine.persistence.store.rocksdb;

import java.nio.file.Path;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Access to RocksDB databases. This server build has no RocksDB library (org.rocksdb:rocksdbjni is not a
 * dependency), so its databases are in-memory stores persisted to files (see
 * {@link org.solmerio.engine.persistence.config.DatabaseConfiguration}); RocksDB data cannot be opened or restored.
 */
public final class RocksDBStorageSystemProvider {

	private RocksDBStorageSystemProvider() {
		// only static access
	}

	/**
	 * Restores a native RocksDB backup from the backup directory into the database directory.
	 *
	 * @throws StorageException
	 *             always, since this build cannot read RocksDB backups
	 */
	public static void restoreBackup(Path backupDirectory, Path databaseDirectory) throws StorageException {
		throw new StorageException("Cannot restore the RocksDB backup in " + backupDirectory + " into "
				+ databaseDirectory + ": this server build has no RocksDB support");
	}
}
