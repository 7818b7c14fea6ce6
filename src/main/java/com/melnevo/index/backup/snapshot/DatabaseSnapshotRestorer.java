/*
 * Restores a startup snapshot in two phases. restoreFromNativeBackup runs before the database
 * opens and copies a multi-file backup into an empty storage directory. restoreFromKeyValueBackup
 * runs once the index layer is open and loads other backups through it. The hasRestoredBackup flag
 * ties them together, since a successful native restore makes the second phase return at once.
 * Both phases skip a database that already holds data, and both end the process on a failed
 * restore.
 */
package com.melnevo.index.backup.snapshot;

import com.melnevo.core.accounts.IExternalAccountProvider;
import com.melnevo.core.config.MelnevoSystemProperties;
import org.solmerio.engine.index.IndexLayer;
import com.melnevo.index.backup.BackupTargetFactory;
import com.melnevo.index.backup.IBackupTarget;
import com.melnevo.index.backup.IMultiFileBackupTarget;
import com.melnevo.index.s3.S3ClientFactory;
import com.melnevo.index.s3.S3UriParser;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.config.DatabaseConfiguration;
import org.solmerio.engine.persistence.config.DatabaseTypeChecker;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.rocksdb.RocksDBStorageSystemProvider;

/**
 * Handles database snapshot restoration. Native (multi-file) backups must be restored before opening the
 * database. Key-value backups cannot be loaded before the database is open and are handled by
 * {@link #restoreFromKeyValueBackup}.
 */
public class DatabaseSnapshotRestorer implements IDatabaseSnapshotRestorer {

	private static final Logger LOGGER = LogManager.getLogger();

	private final String snapshotLoadLocation;
	private final DatabaseConfiguration databaseConfiguration;
	/**
	 * Set only after a successful RocksDB restore; read by the key-value phase to avoid a second
	 * import.
	 */
	private boolean hasRestoredBackup;

	/**
	 * @param databaseConfiguration database configuration of the instance restoring the snapshot.
	 * @param snapshotLoadLocation  location to load a database snapshot from on startup.
	 */
	public DatabaseSnapshotRestorer(DatabaseConfiguration databaseConfiguration, String snapshotLoadLocation) {
		this.databaseConfiguration = databaseConfiguration;
		this.snapshotLoadLocation = snapshotLoadLocation;
	}

	@Override
	public boolean hasRestoredBackup() {
		return hasRestoredBackup;
	}

	@Override
	public void restoreFromNativeBackup() throws StorageException {
		Path dbPath = databaseConfiguration.getStorageDirectory().toPath();
		// The emptiness check happens before any backup location is contacted.
		if (DatabaseTypeChecker.isExistingDatabase(dbPath.toFile())) {
			LOGGER.error(
					"Attempting to load a snapshot backup into a non-empty database at {}! Skipping snapshot import.",
					dbPath);
			return;
		}

		// An invalid location throws a StorageException here, outside the try, so it propagates
		// instead of exiting.
		IBackupTarget readTarget = createReadTarget();
		try {
			// Native backups are multi-file (directory-based). Other locations are treated as key-value backups,
			// which are handled by restoreFromKeyValueBackup() after the index layer is opened.
			if (!isNativeBackupLocation(readTarget)) {
				LOGGER.debug("Backup location does not contain a native backup, assuming key-value backup.");
				return;
			}

			LOGGER.warn("Attempting to restore native directory backup from {} into {}", snapshotLoadLocation, dbPath);
			DatabaseConfiguration.EDatabaseType databaseType = databaseConfiguration.getDatabaseType();
			// Only RocksDB restores natively; any other or null type leaves the flag false so the
			// key-value phase still runs.
			switch (databaseType) {
				case ROCKSDB -> {
					handleRocksDb((IMultiFileBackupTarget) readTarget, dbPath);
					LOGGER.warn("Native directory backup restored successfully.");
					hasRestoredBackup = true;
				}
				case null, default -> {
					LOGGER.debug(
							"Database does not support native backups, assuming the backup is a key-value backup.");
					return;
				}
			}
		} catch (StorageException | IOException e) {
			// Any read or restore failure ends the process with status 1, so startup never
			// continues past a failed native restore.
			LOGGER.error("Failed to restore native backup: {}", e.getMessage(), e);
			LOGGER.error("Terminating!");
			System.exit(1);
		}
	}

	@Override
	public void restoreFromKeyValueBackup(IndexLayer indexLayer) {
		if (hasRestoredBackup) {
			return;
		}

		try {
			// Schema presence serves as the non-empty test; if the check itself fails, import is
			// skipped rather than ending the process.
			if (IndexSchema.hasSchema(indexLayer.openRawGlobalStorageSystem())) {
				LOGGER.error(
						"Attempting to load a snapshot backup into a non-empty database! Skipping snapshot import.");
				return;
			}
		} catch (StorageException e) {
			LOGGER.error("Failed to check database emptiness, skipping snapshot import: {}", e.getMessage(), e);
			return;
		}

		LOGGER.warn("Loading key-value storage backup from " + snapshotLoadLocation
				+ ", which will take some time and delay start up of the server. The web UI and REST API will not be available until loading is completed.");

		try {
			// Uses the same location string and the same credential lookup as the native phase.
			StorageSnapshotBackupUtils.readSnapshotBackup(snapshotLoadLocation, indexLayer,
					createFileBasedAccountProvider());
			LOGGER.info("Key-value backup restored successfully. Will continue with normal operation.");
		} catch (IOException | StorageException e) {
			LOGGER.error("Failed to load key-value backup: " + e.getMessage(), e);
			LOGGER.error("Terminating!");
			System.exit(1);
		}
	}

	private IBackupTarget createReadTarget() throws StorageException {
		try {
			// IllegalArgumentException from the factory is turned into a StorageException naming
			// the system property, so the log shows which setting is wrong.
			return BackupTargetFactory.getReadTarget(snapshotLoadLocation, createFileBasedAccountProvider(), null,
					LOGGER);
		} catch (IllegalArgumentException e) {
			throw new StorageException("Invalid value '%s' for the configuration option '%s'."
					.formatted(snapshotLoadLocation,
							MelnevoSystemProperties.STORAGE_SNAPSHOT_LOAD_LOCATION.getName()), e);
		}
	}

	private IExternalAccountProvider createFileBasedAccountProvider() {
		// Secret files credentials are only applicable for S3 URLs. Locations that cannot be parsed as such
		// yield provideNone() instead of an exception.
		try {
			// URI.create or parseUri throws IllegalArgumentException for non-S3 locations, and
			// that yields provideNone. For S3 endpoints, provideNone is also returned when no
			// local secret files are found.
			String sanitized = BackupTargetFactory.normalizeSeparators(snapshotLoadLocation);
			URI uri = URI.create(sanitized);
			String endpoint = S3UriParser.parseUri(uri).endpoint();
			return S3ClientFactory.createLocalSecretFilesCredentials(endpoint)
					.map(IExternalAccountProvider::provideExactly).orElseGet(IExternalAccountProvider::provideNone);
		} catch (IllegalArgumentException e) {
			return IExternalAccountProvider.provideNone();
		}
	}

	private static boolean isNativeBackupLocation(IBackupTarget readTarget) throws IOException {
		// Short-circuits, so hasAnyFile is asked only of multi-file targets; an empty directory
		// target counts as not native.
		return readTarget instanceof IMultiFileBackupTarget multiFileTarget && multiFileTarget.hasAnyFile();
	}

	private static void handleRocksDb(IMultiFileBackupTarget multiFileTarget, Path dbDirectory)
			throws IOException, StorageException {
		// The backup is downloaded into a subdirectory of the database directory, for example
		// /data/db/local-backup, and RocksDB then restores from there into /data/db.
		Path backupDir = dbDirectory.resolve("local-backup");
		multiFileTarget.syncFromTarget(backupDir);
		RocksDBStorageSystemProvider.restoreBackup(backupDir, dbDirectory);
	}
}
