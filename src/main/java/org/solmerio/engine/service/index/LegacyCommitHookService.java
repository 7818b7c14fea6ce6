/*
 * Lets an external repository hook schedule the jobs whose triggers use a given repository URL,
 * without a logged-in session. The GET and POST endpoints do the same thing. Each passes the
 * repository, the index layer and a permission-check callback to RepositoryUpdateUtils. The
 * callback authenticates the supplied user name and access key, builds that user's service
 * permissions from the global permission, group and project indexes, and checks the commit-hook
 * right for each affected project.
 */
package org.solmerio.engine.service.index;

import com.melnevo.core.permissions.PermissionCache;
import com.melnevo.core.permissions.PermissionIndex;
import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.core.permissions.UserPermissionsProvider;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.index.repository.RepositoryUpdateUtils;
import com.melnevo.service.framework.authentication.RequiresNoLogin;
import com.melnevo.service.framework.util.LegacyApiUtils;
import com.melnevo.service.framework.versioning.LegacyApi;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.Set;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;
import com.melnevo.core.runtime.api.scheduling.SchedulingReason;

/**
 * Commit hook service.
 */
@LegacyApi
@Path("post-commit-hook")
public class LegacyCommitHookService extends ApiBase {

	/**
	 * Query parameter names for the hook's own credentials, since the endpoints need no login.
	 */
	private static final String USERNAME_PARAMETER = "user";
	private static final String ACCESS_KEY_PARAMETER = "access-token";

	/** Service name. */
	public static final String SERVICE_NAME = "post-commit-hook";

	/** Repository parameter. */
	private static final String REPOSITORY_PARAMETER = "repository";

	/**
	 * Shared description text so the GET and POST endpoints document their parameters identically.
	 */
	private static final String REPOSITORY_PARAM_DESCRIPTION = "The URL of the repository affected or a prefix of the URL. To determine triggers that should be scheduled, this URL must be a prefix of the repository URLs used by the triggers. So being too detailed here might stop the hook from working.";
	private static final String USERNAME_PARAM_DESCRIPTION = "The name of the user used for authentication.";
	private static final String ACCESS_KEY_PARAM_DESCRIPTION = "The access key of the user used for authentication.";

	/**
	 * POST variant. Authentication comes only from the user and access-token query parameters,
	 * checked inside the callback.
	 */
	@POST
	@Operation(summary = "Trigger commit hook", description = "Allows to trigger periodic jobs via a commit hook.")
	@RequiresNoLogin
	public Response triggerCommitHookPost(
			@QueryParam(REPOSITORY_PARAMETER) @Parameter(description = REPOSITORY_PARAM_DESCRIPTION) String repository,
			@QueryParam(USERNAME_PARAMETER) @Parameter(description = USERNAME_PARAM_DESCRIPTION) String username,
			@QueryParam(ACCESS_KEY_PARAMETER) @Parameter(description = ACCESS_KEY_PARAM_DESCRIPTION) String accessKey)
			throws StorageException {

		// The lambda captures the credentials and is given the affected projects; it throws if any
		// of them fails the check.
		RepositoryUpdateUtils.extractAndScheduleAffectedTriggers(repository,
				getIndexLayer(),
				triggeredProjects -> checkPermissions(username, accessKey,
						triggeredProjects), SchedulingReason.forWebhook("post-commit hook"));

		// Reached only if scheduling and the callback threw nothing; the reply is plain-text
		// success.
		return LegacyApiUtils.plainTextSuccess();
	}

	/**
	 * GET variant with the same parameters and behavior, for hooks that can only send GET
	 * requests.
	 */
	@GET
	@Operation(summary = "Trigger commit hook", description = "Allows to trigger periodic jobs via a commit hook.")
	@RequiresNoLogin
	public Response triggerCommitHookGet(
			@QueryParam(REPOSITORY_PARAMETER) @Parameter(description = REPOSITORY_PARAM_DESCRIPTION) String repository,
			@QueryParam(USERNAME_PARAMETER) @Parameter(description = USERNAME_PARAM_DESCRIPTION) String username,
			@QueryParam(ACCESS_KEY_PARAMETER) @Parameter(description = ACCESS_KEY_PARAM_DESCRIPTION) String accessKey)
			throws StorageException {

		RepositoryUpdateUtils.extractAndScheduleAffectedTriggers(repository,
				getIndexLayer(),
				triggeredProjects -> checkPermissions(username, accessKey,
						triggeredProjects), SchedulingReason.forWebhook("post-commit hook"));

		return LegacyApiUtils.plainTextSuccess();
	}

	/**
	 * Checks that the user has permission to manually trigger the given projects
	 * using the given username and unencrypted access key.
	 */
	private void checkPermissions(String username, String accessKey,
			Set<? extends IProjectId> externallyTriggeredProjects) {
		try {
			// Authenticates first, so a bad user or key fails before any project is checked.
			ServicePermissions permissions = getServicePermissions(username,
					accessKey);
			// One project without the commit-hook right fails the whole set; there is no partial
			// approval.
			for (IProjectId project : externallyTriggeredProjects) {
				permissions.checkCommitHook(project);
			}
		} catch (StorageException e) {
			// Storage failures are rethrown as InternalServerErrorException; authentication and
			// permission failures propagate so the caller sees a forbidden status.
			throw new InternalServerErrorException(e.getMessage(), e);
		}
	}

	/**
	 * Authenticates the given unencrypted access key for the given user and
	 * returns the service permissions for the authenticated user.
	 */
	private ServicePermissions getServicePermissions(String username,
			String unencryptedAccessKey) throws StorageException {

		// User name and key go straight to the authentication handler; null signals that
		// authentication failed.
		User user = serviceInfo.getAuthenticationRequestHandler()
				.authenticateViaEncryptedAccessToken(username,
						unencryptedAccessKey);

		// Forbidden here, not Unauthorized, and the message does not say whether the user or the
		// key was wrong.
		if (user == null) {
			throw new ForbiddenException(
					"Invalid user or mismatch in access key!");
		}

		// The permission cache comes from the cache provider keyed "__global__", matching the
		// global indexes opened below.
		SynchronizedCacheAccess<PermissionCache> permissionCacheAccess = serviceInfo
				.getIndexLayer().getStorageCacheProvider()
				.getCacheProvider("__global__")
				.getCacheAccess(PermissionCache.class);
		PermissionIndex permissionIndex = openGlobalIndex(PermissionIndex.class);
		UserGroupIndex groupIndex = openGlobalIndex(UserGroupIndex.class);
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);
		// Combines group membership, stored permissions and the cache to resolve the user's
		// effective permissions.
		UserPermissionsProvider userPermissionsProvider = new UserPermissionsProvider(
				groupIndex, permissionIndex, permissionCacheAccess);

		// The project index lets the permissions object resolve the project ids passed to
		// checkCommitHook.
		return new ServicePermissions(
				userPermissionsProvider.getUserPermissions(user), null,
				projectIndex, permissionIndex);
	}
}
