package com.melnevo.service.admin.backup;

import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

/** The endpoints for snapshots of the storage (for storage backends that support them). */
public interface SnapshotBackupServiceApi {

	/** Returns whether the storage supports snapshot backups. */
	@GET
	@Path("supported")
	@RequiresGlobalPermission(EGlobalPermission.BACKUP)
	@Operation(summary = "Is snapshot backup supported",
			description = "Returns whether the storage system supports snapshot backups.", tags = "Backup")
	boolean isSnapshotBackupSupported();

	/** Schedules a snapshot backup of the storage to the given target. */
	@POST
	@RequiresGlobalPermission(EGlobalPermission.BACKUP)
	@Operation(summary = "Trigger snapshot backup",
			description = "Schedules a snapshot backup of the storage system to the given target URI.",
			tags = "Backup")
	Response triggerSnapshotBackup(
			@Parameter(description = "The URI to store the snapshot to.") @FormParam("target-uri") String targetUri)
			throws StorageException;
}
