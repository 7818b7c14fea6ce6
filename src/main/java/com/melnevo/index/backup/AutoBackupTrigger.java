package com.melnevo.index.backup;

import java.io.IOException;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.ExecutionCanceledException;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.engine.index.core.trigger.OptionScheduledTriggerBase;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.index.backup.write.BackupExportOptions;
import com.melnevo.index.backup.write.BackupExportStatus;
import com.melnevo.index.backup.write.BackupExportStatusIndex;
import com.melnevo.index.backup.write.BackupZipWriter;

/**
 * Writes the scheduled automatic backup of the {@link AutoBackupOption} (global data and all projects) to its
 * storage location and then deletes the older automatic backups in the same location that are not to be kept.
 */
public class AutoBackupTrigger extends OptionScheduledTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public void execute() throws StorageException, IOException, ExecutionCanceledException {
		AutoBackupOption option = getTriggeringOption(AutoBackupOption.class);
		ZonedDateTime now = ZonedDateTime.now();
		BackupLocationInfo location = new BackupLocationInfo(instanceConfiguration, option.storageLocation, now);

		BackupExportOptions exportOptions = new BackupExportOptions().setExportGlobalData(true)
				.setIncludeAllProjects(true).setBackupTarget(location.getOutputUri().trim());
		String exportId = "auto-backup-" + UUID.randomUUID();
		BackupExportStatus status = new BackupExportStatus(exportOptions);
		indexLayer.openGlobalIndex(BackupExportStatusIndex.class).setStatus(exportId, status);
		IBackupTarget target = new BackupZipWriter(indexLayer, exportId, status, this).writeBackup();

		if (!option.isBackupCleanupActive()) {
			return;
		}
		// A failing cleanup must not make the written backup look failed.
		try {
			new BackupCleaner(option, now, ZoneId.systemDefault()).cleanupBackups(location, target);
		} catch (IOException e) {
			LOGGER.error("Failed to clean up old backups: " + e.getMessage(), e);
		}
	}

	@Override
	public ETriggerCost getExpectedCost() {
		return ETriggerCost.EXPENSIVE;
	}
}
