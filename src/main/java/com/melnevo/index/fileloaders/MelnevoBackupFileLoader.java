/*
 * Schedules the import of a backup ZIP given at startup and does not run the import itself. The
 * import options are saved in the global backup import status index under a fresh random ID, and a
 * privileged maintenance job receives only that ID. A static switch, set once, turns off store
 * validation for every load that follows.
 */
package com.melnevo.index.fileloaders;

import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.index.backup.read.BackupImportOptions;
import com.melnevo.index.backup.read.BackupImportStatus;
import com.melnevo.index.backup.read.BackupImportStatusIndex;
import com.melnevo.index.backup.read.BackupImportTrigger;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.store.StorageException;

/** Loads a Melnevo backup (ZIP) by scheduling its import, including the global data. */
@FileLoader(extension = MelnevoBackupFileLoader.EXTENSION)
public class MelnevoBackupFileLoader implements IFileLoader {

	/** The extension of backup files. */
	public static final String EXTENSION = "zip";

	/** Whether the stores of imported backups are not validated. */
	private static volatile boolean skipValidationOnBackupImport = false;

	/** Disables the validation of the stores of all backups loaded afterwards (which makes the import faster). */
	public static void enableSkipValidationOnBackupImport() {
		// The switch is never reset, and it is read only when options are built, so it has no
		// effect on imports that were already scheduled.
		skipValidationOnBackupImport = true;
	}

	@Override
	public String loadFile(File file, IndexLayer indexLayer, ILockProvider lockProvider,
			InstanceConfiguration instanceConfiguration) throws IOException {
		BackupImportOptions options = new BackupImportOptions().setImportGlobalData(true)
				.setSkipValidation(skipValidationOnBackupImport).addImportUri(file.getAbsoluteFile().toURI());
		// The random ID lets the same file, loaded twice, produce two separate status entries and
		// jobs.
		String backupId = UUID.randomUUID().toString();
		try {
			// This status entry must be written before scheduling, because the job's only
			// parameter is the ID.
			indexLayer.openGlobalIndex(BackupImportStatusIndex.class).setStatus(backupId,
					new BackupImportStatus(options));
			ISchedulerCommunicator.getInstance().scheduleExternalJob(indexLayer,
					JobDescriptor.forMaintenanceProject().withPrivilegedTrigger(BackupImportTrigger.class)
							.withSchedulingReason("Scheduled due to loading backup file '" + file + "'.")
							.withParameter(backupId).build());
		} catch (StorageException e) {
			// A storage failure in either step is reported as IOException, the only checked
			// exception the interface allows.
			throw new IOException("Failed to schedule the import of backup " + file + ": " + e.getMessage(), e);
		}
		return "Scheduled import of backup " + file + " with ID " + backupId;
	}
}
