package com.melnevo.service.findings;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.issues.jira.JiraConnectorUtils;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.LegacyApi;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Finding churn service for the deprecated API. Use {@link IssueFindingChurnService} instead.
 */
@Hidden
@LegacyApi
@Path("p/{project}/issue-finding-churn")
public class LegacyIssueFindingChurnService extends ApiBase {

	/**
	 * Passed to the badge setting lookup below, which takes the logger as an argument.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Injected so the current endpoint can delegate to the resource instance managed by the
	 * container.
	 */
	@Context
	private ResourceContext resourceContext;

	/**
	 * Get finding churn for issue.
	 *
	 * @param issueId ID of the issue to determine the finding churn for. The format is the connector ID of the
	 *                originating issue tracker/requirements management tool (as specified in the connector settings in
	 *                the project configuration), followed by the separator '|', followed by the ID of the issue, as it
	 *                is provided by the external issue tracker/requirements management tool. For example, an issue with
	 *                the ID "TS-123" is imported using an issue tracker connector with the connector ID "issues1". The
	 *                expected ID is then "issues1|TS-123". For compatibility reasons, using only the issue ID (e.g.
	 *                "TS-123") is also supported but discouraged.
	 */
	@GET
	@Operation(summary = "Get issue finding churn", description = "Determines an aggregated finding churn across all commits of the issue.",
			responses = {
					@ApiResponse(responseCode = "404", description = "Issue could not be found"),
					@ApiResponse(responseCode = "409", description = "Multiple issues for the provided ID found")
			}, tags = {
					"Issues", "Findings"
			})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Path("{issueId}")
	public FindingChurnListDto getIssueFindingChurn(@PathParam("issueId")
	@Parameter(description = "ID of the issue to determine the finding churn for. The format is the connector ID of the" +
			" originating issue tracker/requirements management tool (as specified in the connector settings in the " +
			"project configuration), followed by the separator '|', followed by the ID of the issue, as it is provided by" +
			" the external issue tracker/requirements management tool. For example, an issue with the ID \"TS-123\" is " +
			"imported using an issue tracker connector with the connector ID \"issues1\". The expected ID is then " +
			"\"issues1|TS-123\". For compatibility reasons, using only the issue ID (e.g. \"TS-123\") is also supported " +
			"but discouraged.") String issueId) throws StorageException {
		// Delegates to the current service with fixed options. The badge hiding flag is read from
		// the project's Jira connector settings, the third argument is always false, and a default
		// truncation parameter is used, so legacy callers cannot change these.
		return resourceContext.getResource(IssueFindingChurnService.class)
				.getIssueFindingChurn(issueId,
						JiraConnectorUtils.shouldHideResolveFindingsInBadges(getProjectStorageSystem(), LOGGER),
						false, new FindingChurnTruncationParameter());
	}
}
