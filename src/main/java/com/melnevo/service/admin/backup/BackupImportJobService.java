/*
 * Serves the status of one backup import, looked up in the global import status index by the ID
 * this sub-resource is created with, and answers with 404 when that index has no entry for the ID.
 */
package com.melnevo.service.admin.backup;

import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.backup.read.BackupImportStatus;
import com.melnevo.index.backup.read.BackupImportStatusIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;

/** Sub-resource for a single backup import (see {@link BackupImportService}). */
public class BackupImportJobService extends ApiBase {

	/** The ID of the import. */
	private final String backupId;

	/** Constructor. */
	public BackupImportJobService(String backupId) {
		// The ID is stored as given, without checks, so an unknown ID only shows up when the
		// status is requested.
		this.backupId = backupId;
	}

	/** Returns the status of the import. */
	@GET
	@Path("status")
	@RequiresGlobalPermission(EGlobalPermission.BACKUP)
	@Operation(summary = "Get the backup import status", description = "Returns the status of the backup import.",
			tags = "Backup")
	public BackupImportStatus getBackupStatus() throws StorageException {
		BackupImportStatus status = openGlobalIndex(BackupImportStatusIndex.class).getValue(backupId);
		// getValue yields null for an ID without an entry, and that becomes a 404 rather than an
		// empty response.
		if (status == null) {
			throw new NotFoundException("No backup import with ID " + backupId);
		}
		return status;
	}
}
