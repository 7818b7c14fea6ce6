package com.melnevo.index.links;

import com.melnevo.commons.links.MelnevoLinkProvider;

import com.melnevo.index.merge_request.MergeRequestIdentifier;

import jakarta.ws.rs.core.UriBuilder;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.jspecify.annotations.Nullable;

/**
 * Provider for links that link to a specific Melnevo project for a given base URL. The links target display on the
 * overall project, not on specific commits.
 */
@SuppressWarnings("MethodMayBeStatic")
public class MelnevoProjectLinkProvider extends MelnevoLinkProvider {

	/**
	 * Fills the projectId template variable in every link this provider builds.
	 */
	protected final PublicProjectId projectId;

	public MelnevoProjectLinkProvider(String baseUrl, PublicProjectId projectId) {
		super(baseUrl);
		this.projectId = projectId;
	}

	/** Creates a link to a specific merge request. */
	public String createMergeRequestDetailsLink(MergeRequestIdentifier mergeRequestId) {
		// Both the project ID and the merge request ID are filled into the path through their
		// toString forms.
		return uriBuilder("activity/merge-requests/{projectId}/{mergeRequestId}")
				.build(projectId.toString(), mergeRequestId.toString()).toString();
	}

	/** Creates a link to the AI review tab of a specific merge request. */
	public String createMergeRequestAiReviewLink(MergeRequestIdentifier mergeRequestId) {
		return uriBuilder("activity/merge-requests/{projectId}/{mergeRequestId}")
				.queryParam("active-tab", "agentic-review")
				.build(projectId.toString(), mergeRequestId.toString()).toString();
	}

	/** Creates a link to a specific task. */
	public String createTaskDetailLink(int taskId) {
		// The trailing slash in the path template is kept in the built link.
		return uriBuilder("qualitycontrol/tasks/{projectId}/")
				.queryParam("id", taskId)
				.build(projectId.toString()).toString();
	}

	/**
	 * Creates an issue perspective link for the given issue ID and branch. Omits {@code issueBranch} param when branch
	 * is null.
	 */
	public String createIssuePerspectiveLink(String issueId, @Nullable String branch,
			boolean hideResolvedFindingsInLink) {
		UriBuilder builder = uriBuilder("activity/issues/{projectId}/")
				.queryParam("action", "view")
				.queryParam("id", issueId);
		// The flag is only added when set; leaving the parameter out keeps the page's default.
		if (hideResolvedFindingsInLink) {
			builder.queryParam("hideResolvedFindings", "true");
		}
		// A null branch leaves out the issueBranch parameter.
		if (branch != null) {
			builder.queryParam("issueBranch", branch);
		}
		return builder.build(projectId.toString()).toString();
	}

	/** Returns the link to the Melnevo ignore rules for this project. */
	public String createIgnoreRulesLink() {
		return uriBuilder("sca/ignore-rules/{projectId}").build(projectId.toString()).toString();
	}

	/** Returns the link to the Melnevo builds overview for this project. */
	public String createBuildsOverviewLink() {
		return uriBuilder("sca/builds/{projectId}").build(projectId.toString()).toString();
	}

	/** Returns a link to the Melnevo page of the given build name. */
	public String createBuildLink(String buildName) {
		return uriBuilder("sca/build-versions/{projectId}").queryParam("buildName", buildName).build(projectId.toString())
				.toString();
	}

	/** Returns a link to the Melnevo page of the given build version and name. */
	public String createBuildViolationsLink(String buildName, String buildVersion) {
		// The build version is sent wrapped in double quotes, for example 1.2 becomes "1.2".
		return uriBuilder("sca/details/{projectId}")
				.queryParam("buildName", buildName)
				.queryParam("buildVersion", "\"" + buildVersion + "\"").build(projectId.toString()).toString();
	}
}
