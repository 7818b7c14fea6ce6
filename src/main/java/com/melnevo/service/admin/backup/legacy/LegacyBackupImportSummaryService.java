/*
 * Exposes GET backup-import-summary to users with the BACKUP global permission. It fetches
 * BackupImportSummaryService from the resource context and returns that service's list of import
 * job summaries unchanged, mirroring the export summary endpoint.
 */
package com.melnevo.service.admin.backup.legacy;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.service.admin.backup.BackupImportSummaryService;
import com.melnevo.service.admin.backup.BackupJobSummary;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.versioning.LegacyApi;

import io.swagger.v3.oas.annotations.Hidden;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

@Hidden
@Path("backup-import-summary")
@LegacyApi
public class LegacyBackupImportSummaryService extends ApiBase {

	@Context
	ResourceContext context;

	/**
	 * Returns a summary of the import jobs.
	 *
	 * @return a list of backup import jobs
	 */
	@GET
	@RequiresGlobalPermission(EGlobalPermission.BACKUP)
	public List<BackupJobSummary> getSummary() throws StorageException {
		// getResource lets the framework build and inject the delegate, so it is not created with
		// new.
		return context.getResource(BackupImportSummaryService.class).getSummary();
	}

}
