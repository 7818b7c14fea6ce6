package com.melnevo.service.admin.backup;

import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.index.backup.write.BackupExportOptions;
import com.melnevo.index.backup.write.BackupExportStatus;
import com.melnevo.index.backup.write.BackupExportStatusIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;

import io.swagger.v3.oas.annotations.Operation;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;

/** Sub-resource for a single backup export (see {@link BackupExportService}). */
public class BackupExportJobService extends ApiBase {

	/** The ID of the export. */
	private final String backupId;

	/** Constructor. */
	public BackupExportJobService(String backupId) {
		this.backupId = backupId;
	}

	/** Returns the status of the export; the user needs the permissions to back up the exported data. */
	@GET
	@Path("status")
	@RequiresNoPermission(description = "The user needs the permissions to back up the data contained in the backup.")
	@Operation(summary = "Get the backup export status", description = "Returns the status of the backup export.",
			tags = "Backup")
	public BackupExportStatus getBackupStatus() throws StorageException {
		BackupExportStatus status = openGlobalIndex(BackupExportStatusIndex.class).getValue(backupId);
		if (status == null) {
			throw new NotFoundException("No backup export with ID " + backupId);
		}
		BackupExportOptions options = status.getBackupExportOptions();
		getPermissions().checkBackupPermissions(options.isExportGlobalData(), options.getAllIncludedProjects());
		return status;
	}
}
