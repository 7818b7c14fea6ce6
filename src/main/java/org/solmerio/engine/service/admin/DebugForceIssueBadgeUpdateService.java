/*
 * Admin-only debug endpoint that looks up the last commit linked to one issue in the project's
 * commit-to-issue mapping index and schedules a JiraIssueUpdatePostAnalysisTrigger job at that
 * commit. The request fails with 400 when the index knows no commit for the issue. Otherwise the
 * method only hands the job to the scheduler and returns.
 */
package org.solmerio.engine.service.admin;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.issues.jira.voting.JiraIssueUpdatePostAnalysisTrigger;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.wia.MelnevoIssueId;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.Optional;

import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import org.solmerio.engine.index.repository.FirstLastCommit;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;

/**
 * A service to trigger pushing the current issue summary to Jira for an
 * issue.
 */
@Path("api/projects/{project}/debug/issue-badge-update")
public class DebugForceIssueBadgeUpdateService extends ApiBase {

	/** Triggers updating the issue badge for the given issue in the external tool. */
	@POST
	@Operation(summary = "Update issue badge", description = "This service allows to force pushing the latest information available for a specific issue into Jira. This should only be used for debugging.", tags = { "Issues" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void forceJiraIssueUpdate(@QueryParam("issue-id") @Parameter(description = "The format is the connector ID of the originating issue tracker/requirements management tool (as specified in the connector settings in the project configuration), followed by the separator '|', followed by the ID of the issue, as it is provided by the external issue tracker/requirements management tool. For example, an issue with the ID \"TS-123\" is imported using an issue tracker connector with the connector ID \"issues1\". The expected ID is then \"issues1|TS-123\".", schema = @Schema(type = "string"),
					required = true) MelnevoIssueId issueId) throws StorageException {
		RepositoryCommitIssueMappingIndex issueCommitMappingIndex = openProjectIndex(
				RepositoryCommitIssueMappingIndex.class, null);
		// The lookup uses the issue's internal ID, not the connector-prefixed form the client
		// sends, such as issues1|TS-123.
		Optional<FirstLastCommit> firstAndLastCommitForIssue = issueCommitMappingIndex
				.getFirstAndLastCommitForIssue(issueId.getInternalId());
		// Without a mapped commit there is no point in history to run the trigger at, so the
		// caller gets a 400 that names the issue.
		if (firstAndLastCommitForIssue.isEmpty()) {
			throw new BadRequestException("No commits found for issue " + issueId + "!");
		}

		// The job is tied to this project through serviceInfo's internal ID and anchored at the
		// issue's last commit. Its description records both the issue and the requesting user.
		JobDescriptor rollbackJob = new JobDescriptor(serviceInfo.getInternalId(),
				JiraIssueUpdatePostAnalysisTrigger.class, firstAndLastCommitForIssue.get().lastCommit,
				"Forced update of issue " + issueId + " by user " + getUser().getUsername());
		// The void method returns once the job is handed over, so a successful response does not
		// report the job's outcome.
		SchedulerCommunicator.scheduleExternalJob(serviceInfo.getIndexLayer(), rollbackJob);
	}

}
