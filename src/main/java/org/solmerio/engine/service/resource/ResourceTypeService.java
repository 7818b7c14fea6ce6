/*
 * Reports the resource type of a uniform path, and the types of the children of a container path,
 * at the point in history named by the "t" parameter. Both endpoints get a resolution strategy for
 * the path from the factory and hand it the path with the resolved history option. The single-type
 * endpoint can retry once at the default branch head when the first lookup finds nothing. It does
 * this only when the caller sets "check-default-branch", so a default request costs one lookup.
 */
package org.solmerio.engine.service.resource;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;
import com.melnevo.service.issues.IssueContributor;
import com.melnevo.service.requirements_tracing.SpecItemContributor;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.Map;

import org.solmerio.engine.index.resource.utils.EResourceType;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import com.melnevo.service.base.ApiBase;
import com.melnevo.index.resource.resolution_strategy.IResourceResolutionStrategy;
import com.melnevo.index.resource.resolution_strategy.ResourceResolutionStrategyFactory;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Service for resource type info for a given resource. */
@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class,
		RequestContributor.class, IssueContributor.class, SpecItemContributor.class })
@Path("api/projects/{project}/resource-type")
public class ResourceTypeService extends ApiBase {

	/** GET implementation of the service */
	@GET
	@Operation(summary = "Get resource type", description = "Retrieves the type of a resource represented by a uniform path", tags = {
			"Metrics" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public EResourceType getResourceType(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(description = "Uniform path to retrieve the resource type for", required = true, allowEmptyValue = true) @QueryParam("uniform-path") UniformPath uniformPath,
			@Parameter(description = "Determines if the resource type should be searched in the default branch head in case not found "
					+ "for the given commit.") @QueryParam("check-default-branch") boolean checkDefaultBranch)
			throws StorageException {
		// A strategy is chosen per request from the path and the project's storage, as in the
		// children endpoint below.
		IResourceResolutionStrategy resourceResolutionStrategy = ResourceResolutionStrategyFactory
				.getStrategy(uniformPath, getProjectStorageSystem());
		// Kept in a variable because the fallback check below compares it with the default branch
		// head.
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		EResourceType resourceType = resourceResolutionStrategy.getResourceTypeForPath(uniformPath,
				historyAccessOption);
		// Read on every call, whether or not the fallback is requested.
		HistoryAccessOption defaultBranchHead = readDefaultBranchHead();
		// The retry needs all three conditions: the caller asked for it, the first lookup gave
		// UNKNOWN, and the requested point differs from the default head. Without the last test, a
		// request already at the default head would repeat an identical lookup. Example: t on a
		// feature branch gives UNKNOWN with the flag set, so the type at the default head is
		// returned.
		if (checkDefaultBranch && resourceType == EResourceType.UNKNOWN
				&& !historyAccessOption.equals(defaultBranchHead)) {
			// The second result is returned as is, so it may itself be UNKNOWN; there is no
			// further fallback.
			return resourceResolutionStrategy.getResourceTypeForPath(uniformPath, defaultBranchHead);
		}
		// Reached when no fallback is requested, the type is known, or the request already targets
		// the default head.
		return resourceType;
	}

	/** GET implementation to retrieve types of children of contained resource. */
	@GET
	@Path("children")
	@Operation(summary = "Get children resource types", description = "Retrieves the types of children of the resource represented by a uniform path. " +
			"For children that are containers, this will be the type of their deepest relative path with more than one child", tags = {
					"Metrics" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public Map<String, EResourceType> getChildrenResourceTypes(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(description = "Uniform path to retrieve the children resource types for", required = true, allowEmptyValue = true) @QueryParam("uniform-path") UniformPath uniformPath)
			throws StorageException {
		// Same strategy selection as the single-type endpoint; the children endpoint has no
		// default-branch fallback.
		IResourceResolutionStrategy resourceResolutionStrategy = ResourceResolutionStrategyFactory
				.getStrategy(uniformPath, getProjectStorageSystem());
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		// The strategy builds the whole child-name to type map; this method always passes true for
		// the boolean argument and adds nothing to the result.
		return resourceResolutionStrategy.getResourceChildTypesForPath(uniformPath, true, historyAccessOption);
	}

}
