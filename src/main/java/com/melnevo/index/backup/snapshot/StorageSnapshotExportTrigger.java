/*
 * Runs a storage snapshot backup as a maintenance job, passing the job parameter as the target URI
 * to writeSnapshotBackup together with the trigger's index layer.
 */
package com.melnevo.index.backup.snapshot;

import com.melnevo.core.analysis.trigger.MaintenanceTriggerBase;

import java.io.IOException;

import org.solmerio.engine.core.core.SolmeRioException;

/** Maintenance task for {@link StorageSnapshotBackupUtils#writeSnapshotBackup(String, IndexLayer)}. */
public class StorageSnapshotExportTrigger extends MaintenanceTriggerBase {

	@Override
	public void execute() throws SolmeRioException, IOException {
		String targetUri = jobDescriptor.getParameter();
		StorageSnapshotBackupUtils.writeSnapshotBackup(targetUri, indexLayer);
	}
}
