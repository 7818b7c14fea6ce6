/*
 * Exposes two read-only admin REST endpoints for inspecting the external storage migration. One
 * lists every path recorded in the global migrated-archive-paths index. The other gathers the
 * error messages of failed migration steps across a project's migrated statuses, up to a
 * caller-given count.
 */
package com.melnevo.service.external.input.external_storage.migration.debug;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.external.input.external_storage.migration.MigratedArchivePathsIndex;
import com.melnevo.index.external.status.ExternalAnalysisProcessingStepInfo;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.external.input.external_storage.migration.ExternalStorageMigrationService;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.List;
import java.util.function.Predicate;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;

@Path("api/external-storage/migrate-uploads/debug/")
public class ExternalStorageMigrationDebugService extends ApiBase {

	@GET
	@Path("migrated-paths")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(
			summary = "List migrated paths",
			description = "Lists all migrated paths stored in the index",
			tags = {"External Storage Backends", "Debugging"}
	)
	public List<String> getMigratedPaths() throws StorageException {
		// Uses the global index rather than a per-project one, so paths from all projects come
		// back in one unpaged list.
		return getIndexLayer().openGlobalIndex(MigratedArchivePathsIndex.class).getAllPaths();
	}

	@GET
	@Path("{project}/migration-errors")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(
			summary = "Get errors during migration",
			description = "Lists status updates with errors which are relevant for the storage migration.",
			tags = {"External Storage Backends", "Debugging"}
	)
	public List<String> getMigrationErrors(
			@PathParam("project") PublicProjectId project,
			@DefaultValue("1000") @QueryParam("limit") int limit
	) throws StorageException {
		// Keeps steps that are migration steps, not reanalyzable and not successful, then flattens
		// their messages in status and step order. The limit counts messages, not statuses: with a
		// limit of 1000 and two failed steps of 600 messages each, you get all 600 from the first
		// step and 400 from the second. A negative limit makes Stream.limit throw
		// IllegalArgumentException.
		return ExternalStorageMigrationService.getAllMigratedStatuses(getIndexLayer(), project)
											  .stream()
											  .flatMap(statusInfo -> statusInfo.getProcessingSteps()
																					 .stream()
																					 .filter(ExternalAnalysisProcessingStepInfo::isStorageMigrationStep)
																					 .filter(Predicate.not(
																							 step -> step.getStatus()
																											 .isReanalyzable()
																					 ))
																					 .filter(Predicate.not(ExternalAnalysisProcessingStepInfo::isSuccessful))
																					 .flatMap(step -> step.getMessages()
																										  .stream())
											  )
											  .limit(limit)
											  .toList();
	}

}
