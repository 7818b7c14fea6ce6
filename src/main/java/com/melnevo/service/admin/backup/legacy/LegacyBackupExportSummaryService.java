/*
 * Exposes GET backup-export-summary to users with the BACKUP global permission. It fetches
 * BackupExportSummaryService from the resource context and returns that service's list of job
 * summaries unchanged, adding no filtering or conversion.
 */
package com.melnevo.service.admin.backup.legacy;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.service.admin.backup.BackupExportSummaryService;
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
@LegacyApi
@Path("backup-export-summary")
public class LegacyBackupExportSummaryService extends ApiBase {

	@Context
	ResourceContext context;

	/**
	 * Returns a summary of all exported backups.
	 *
	 * @return a list of all backups
	 */
	@GET
	@RequiresGlobalPermission(EGlobalPermission.BACKUP)
	public List<BackupJobSummary> getSummary() throws StorageException {
		// getResource lets the framework build and inject the delegate, so it is not created with
		// new.
		return context.getResource(BackupExportSummaryService.class).getSummary();
	}

}
