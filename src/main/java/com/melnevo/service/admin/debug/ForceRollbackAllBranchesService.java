/*
 * Serves an HTML form and a form-POST endpoint that roll back every branch of a project to one
 * timestamp. The POST handler lists all branches through the project branch service and pairs each
 * branch with the given timestamp as an unresolved commit. It then passes the whole collection to
 * ForceRollbackService.performForcedRollback, which validates, resolves, schedules and logs the
 * rollback. Both endpoints require the global administrative-services permission.
 */
package com.melnevo.service.admin.debug;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.repository.ProjectRepositoryChangeIndex;
import com.melnevo.service.admin.ServerRenderedPageServiceBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.logging.ICriticalEventLogger;
import com.melnevo.service.repository.BranchesInfo;
import org.solmerio.engine.service.repository.ProjectBranchesService;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;

import java.util.List;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * A debug service that allows to force a rollback to a given timestamp on ALL branches stored in a project of
 * Melnevo. This should only be used for debugging and recovery operations.
 */
@Path("api/projects/{project}/admin/debug/force-rollback-all-branches")
public class ForceRollbackAllBranchesService extends ServerRenderedPageServiceBase {

	/**
	 * Injected from the JAX-RS context and passed on, so that the shared rollback routine can
	 * record a critical event for the scheduled job.
	 */
	@Context
	private ICriticalEventLogger criticalEventLogger;

	/** Returns the service page. */
	@GET
	@Hidden
	@Operation(summary = "Perform rollback", description = "Provides an UI to force a rollback to a given timestamp on all branches. " +
			"This should only be used for debugging and recovery operations.", tags = "Project")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.TEXT_HTML)
	public String getForceRollbackAllBranchesPage() {
		return buildHttpFormPage();
	}

	@POST
	@Operation(summary = "Perform rollback", description = "This service allows to force a rollback to a given timestamp on all branches. " +
			"This should only be used for debugging and recovery operations. " +
			"For manual operations, use the UI provided by the GET request.", tags = "Project")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public void forceRollbackAllBranches(@FormParam("timestamp") long timestamp) throws StorageException {
		// Branches are listed with the caller's permissions and username against the project's
		// repository change index; the false flag is passed unchanged to the branch service.
		BranchesInfo branchInfo = ProjectBranchesService.getBranchesInfo(getPermissions(),
				false,
				openProjectIndex(ProjectRepositoryChangeIndex.class, null),
				getUser().getUsername());
		// Builds one descriptor per branch, all sharing the same timestamp; for example, branches
		// main and dev with timestamp 1,700,000,000,000 give two descriptors.
		List<UnresolvedCommitDescriptor> commits =
				branchInfo.getAllBranches().stream().map(branch -> new UnresolvedCommitDescriptor(branch, timestamp)).toList();
		// Descriptors that cannot be resolved are skipped with a warning by the shared routine,
		// and the request is rejected only if none resolve. Calling this package-private helper
		// requires the class to stay in the same package as ForceRollbackService.
		ForceRollbackService.performForcedRollback(commits, getUser(), serviceInfo, criticalEventLogger);
	}
}
