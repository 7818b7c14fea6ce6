/*
 * Accepts a POST carrying a repository URL and passes it to
 * RepositoryUpdateUtils.extractAndScheduleAffectedTriggers along with the index layer, a
 * permission callback and a webhook scheduling reason. The utility works out which projects are
 * externally triggered and hands that set to the callback. The callback checks the commit-hook
 * permission for each project and reports any failure as ForbiddenException.
 */
package org.solmerio.engine.service.index;

import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.index.repository.RepositoryUpdateUtils;
import com.melnevo.service.framework.authorization.RequiresNoPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.util.Set;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;
import com.melnevo.core.runtime.api.scheduling.SchedulingReason;

/**
 * Exposes the "post-commit-hook" path. This is used from the external side to trigger analysis, etc.
 */
@Path("api/post-commit-hook")
public class CommitHookService extends ApiBase {

	/** The service name. */
	public static final String SERVICE_NAME = "post-commit-hook";

	/** The name of the repository parameter. */
	public static final String REPOSITORY_PARAMETER = "repository";

	/** The description of the repository parameter sent with the request, should be used for OpenAPI. */
	private static final String REPOSITORY_PARAM_DESCRIPTION = "The URL of the repository affected. To determine triggers that should be scheduled, this URL must match the repository URLs used by the triggers. The protocol, path separators (/ vs \\\\) or trailing slashes are canonicalized automatically.";

	/** Main service method. Executes the hook functionality. */
	@POST
	@Operation(summary = "Trigger commit hook", description = "Allows to trigger periodic jobs via a commit hook.")
	@RequiresNoPermission(description = "The user needs the Trigger Commit Hook permission on all projects that are affected by the commit hook")
	@Consumes(MediaType.WILDCARD)
	public void triggerCommitHookPost(
			@Parameter(description = REPOSITORY_PARAM_DESCRIPTION) @QueryParam(REPOSITORY_PARAMETER) String repository)
			throws StorageException {
		// The check is passed in as a callback because only the utility knows which projects the
		// repository URL affects. getPermissions() runs inside the lambda, so it is read when the
		// utility calls it, not when this method starts.
		RepositoryUpdateUtils.extractAndScheduleAffectedTriggers(repository, getIndexLayer(),
				externallyTriggeredProjects -> checkPermissions(getPermissions(), externallyTriggeredProjects),
				SchedulingReason.forWebhook("post-commit hook"));
	}

	private static void checkPermissions(ServicePermissions permissions,
			Set<InternalProjectId> externallyTriggeredProjects) {
		// An empty project set passes without any check.
		try {
			// The loop stops at the first project that is refused, because the exception leaves
			// the loop.
			for (InternalProjectId project : externallyTriggeredProjects) {
				permissions.checkCommitHook(project);
			}
		} catch (StorageException | ForbiddenException e) {
			// A storage failure and a refusal both reach the caller as ForbiddenException with the
			// original as cause. A ForbiddenException from checkCommitHook is wrapped in a new
			// one, not rethrown as it is.
			throw new ForbiddenException(e.getMessage(), e);
		}
	}

}
