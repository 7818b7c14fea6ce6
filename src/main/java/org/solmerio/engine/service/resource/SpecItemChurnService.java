/*
 * Provides a GET endpoint that lists the spec items changed within a time range. It resolves the
 * requested end commit to choose which spec item branches to search. It then resolves the full
 * range through the base class and asks the findings utilities for churn between the two
 * timestamps in the project's storage. The endpoint requires view permission on the project.
 */
package org.solmerio.engine.service.resource;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.findings.calculation.FindingsServiceUtils;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.PublicApi;
import com.melnevo.index.findings.calculation.SpecItemUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.util.Collection;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import com.melnevo.core.utils.UnresolvedCommitDescriptorUtils;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.index.findings.calculation.TokenElementChurnWithOriginInfo;

/**
 * Endpoints related to deltas between two states of Melnevo.
 */
@Path("api/projects/{project}/delta/affected-spec-items")
public class SpecItemChurnService extends TimeRangeResourceServiceBase {

	/** Gets the spec item churn */
	@GET
	@PublicApi(since = EMelnevoVersion.VERSION_8_5_0)
	@Operation(summary = "Gets the spec item churn", //
			description = "Provides a spec item churn (i.e., the list of changed spec items) for a given time range.", //
			tags = "Delta", //
			responses = {
					@ApiResponse(responseCode = "400", description = "Neither start timestamp nor time range provided."),
					@ApiResponse(responseCode = "400", description = "Provided end timestamp is smaller than start timestamp.") })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public Collection<TokenElementChurnWithOriginInfo> getSpecItemChurn(
			@BeanParam TimeRangeResourceServiceQueryOptions timeRangeParameters) throws StorageException {

		// The end commit is resolved first because its branch decides which spec item branches are
		// searched, so a request for another branch yields churn from that branch's spec items.
		CommitDescriptor resolvedEndCommit = UnresolvedCommitDescriptorUtils.resolve(timeRangeParameters.getEnd(),
				this::openCommitDescriptorIndex);
		// The set depends only on the end commit's branch, the project id and the index layer, so
		// the start commit's branch has no effect on which branches are searched.
		Set<String> possibleSpecItemBranches = SpecItemUtils.getPossibleSpecItemBranches(
				resolvedEndCommit.getBranchName(), serviceInfo.getPrimaryPublicId(), serviceInfo.getIndexLayer());

		// This rejects a request with neither start nor length, or with an end before the start,
		// with a 400; the end parameter is resolved again here, separately from the resolution
		// above.
		TimeRange range = createTimeRange(timeRangeParameters);
		// Only the two timestamps of the range are passed on, so the branches come solely from the
		// set above; the map's values are returned and its keys are dropped.
		return FindingsServiceUtils
				.getSpecItemChurn(possibleSpecItemBranches,
						getProjectStorageSystem(serviceInfo.getPrimaryPublicId()),
						range.getStart().getTimestamp(), range.getEnd().getTimestamp())
				.values();
	}
}
