/*
 * Runs a backup export as a maintenance job: it looks up the status stored under the job parameter
 * and passes it to BackupZipWriter, which writes the ZIP and records success or failure in that
 * status.
 */
package com.melnevo.index.backup.write;

import java.io.IOException;

import org.solmerio.engine.core.cancel.ExecutionCanceledException;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.engine.index.core.trigger.MaintenanceTriggerBase;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Writes the backup whose {@link BackupExportStatus} is stored under the job parameter (the export ID) in the
 * {@link BackupExportStatusIndex}.
 */
public class BackupExportTrigger extends MaintenanceTriggerBase {

	@Override
	public void execute() throws StorageException, IOException, ExecutionCanceledException {
		String exportId = jobDescriptor.getParameter();
		BackupExportStatus status = indexLayer.openGlobalIndex(BackupExportStatusIndex.class).getValue(exportId);
		if (status == null) {
			// An unknown ID fails before any ZIP or status is written.
			throw new StorageException("No backup export with ID " + exportId + " is known.");
		}
		new BackupZipWriter(indexLayer, exportId, status, this).writeBackup();
	}

	@Override
	public ETriggerCost getExpectedCost() {
		return ETriggerCost.EXPENSIVE;
	}
}
