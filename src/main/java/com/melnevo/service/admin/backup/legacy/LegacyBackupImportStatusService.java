package com.melnevo.service.admin.backup.legacy;

import com.melnevo.index.backup.read.BackupImportStatus;
import com.melnevo.service.admin.backup.BackupImportJobService;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.framework.versioning.LegacyApi;

import io.swagger.v3.oas.annotations.Hidden;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Legacy endpoint reporting the import job status for a backup ID.
 */
@Hidden
@LegacyApi
@Path("backup-import-status")
public class LegacyBackupImportStatusService extends ApiBase {

	/**
	 * Injected by JAX-RS so the job service created per request can get its own injections.
	 */
	@Context
	ResourceContext context;

	/**
	 * Returns the status of the backup import.
	 * 
	 * @param backupId
	 *            The unique ID of the backup.
	 * @return the status of the backup import as JSON.
	 */
	@GET
	@Path("{backupId}")
	@RequiresNoPermission
	public BackupImportStatus getStatus(@PathParam("backupId") String backupId)
			throws StorageException {
		// initResource injects context into the manually built job service, which needs the backup
		// ID at construction. This endpoint requires no permission.
		BackupImportJobService backupImportJobService = context.<BackupImportJobService>initResource(new BackupImportJobService(backupId));
		return backupImportJobService.getBackupStatus();
	}

}
