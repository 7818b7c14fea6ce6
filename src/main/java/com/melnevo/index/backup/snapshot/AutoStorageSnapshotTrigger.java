/*
 * On each scheduled run, reads the option that fired it and expands its storage location for the
 * current time into an output URI. It writes a snapshot there, then deletes older snapshots at
 * that location down to backupsToKeep. A failure while writing propagates, while an IOException
 * during cleanup is only logged, so the new snapshot stands.
 */
package com.melnevo.index.backup.snapshot;

import org.solmerio.engine.index.core.trigger.OptionScheduledTriggerBase;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import com.melnevo.index.backup.BackupLocationInfo;
import com.melnevo.index.backup.IBackupTarget;

import java.io.IOException;
import java.time.ZonedDateTime;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Update trigger which can be configured through the web UI. It can be scheduled to regularly create automatic
 * backups of the Melnevo database.
 */
public class AutoStorageSnapshotTrigger extends OptionScheduledTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	public void execute() throws StorageException, IOException {
		AutoStorageSnapshotOption option = getTriggeringOption(AutoStorageSnapshotOption.class);

		BackupLocationInfo backupLocationInfo = new BackupLocationInfo(
				instanceConfiguration, option.getStorageLocation(),
				ZonedDateTime.now());

		// Surrounding whitespace from the configured location is removed before it is used as a
		// URI.
		String targetUri = backupLocationInfo.getOutputUri().trim();
		IBackupTarget backupTarget = StorageSnapshotBackupUtils.writeSnapshotBackup(targetUri, indexLayer);

		try {
			// Receives the target just written along with the retention count from the option.
			StorageSnapshotBackupUtils.deleteSnapshotBackups(
					indexLayer,
					backupLocationInfo,
					backupTarget,
					option.backupsToKeep
			);
		} catch (IOException e) {
			LOGGER.error("Failed to clean up old backups: " + e.getMessage(), e);
		}
	}

	public ETriggerCost getExpectedCost() {
		return ETriggerCost.EXPENSIVE;
	}
}
