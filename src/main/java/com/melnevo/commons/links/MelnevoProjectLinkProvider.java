package com.melnevo.commons.links;

import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.net.UrlUtils;
import org.jspecify.annotations.Nullable;

/**
 * Provides links for Melnevo projects.
 */
public class MelnevoProjectLinkProvider extends MelnevoLinkProvider {
	
	/** The public project ID. */
	protected final PublicProjectId projectId;
	
	/**
	 * Create a Melnevo Link Provider for a project using the given base URL and project ID.
	 */
	public MelnevoProjectLinkProvider(String baseUrl, PublicProjectId projectId) {
		super(baseUrl);
		this.projectId = projectId;
	}
	
	/**
	 * Creates a link to a merge request in Melnevo.
	 */
	public String createMergeRequestDetailsLink(MergeRequestIdentifier mergeRequestId) {
		// Both the project ID and the merge request ID are encoded as path segments, so a "/"
		// inside either cannot split the path.
		return baseUrl + "activity/merge-requests/" + UrlUtils.encodePathSegment(projectId.toString()) + "/" +
				UrlUtils.encodePathSegment(mergeRequestId.toString());
	}
	
	/**
	 * Creates a link to a task in Melnevo.
	 *
	 * @param taskId The id of the task.
	 */
	public String createTaskDetailLink(int taskId) {
		// The task ID is an int and needs no encoding.
		return baseUrl + "qualitycontrol/tasks/" + UrlUtils.encodePathSegment(projectId.toString()) +
				"/?id=" + taskId;
	}
	
	/**
	 * Creates the link to a ticket in the issue perspective.
	 */
	public String createIssuePerspectiveLink(String issueId, @Nullable String branch,
											 boolean hideResolvedFindingsInLink) {
		String link = baseUrl + "activity/issues/" + UrlUtils.encodePathSegment(projectId.toString()) +
				"/?action=view&id=" + UrlUtils.encodeQueryParameter(issueId);
		// Parameters are appended after "id" with "&", so the "action" and "id" parameters must
		// stay first.
		if (hideResolvedFindingsInLink) {
			link += "&hideResolvedFindings=true";
		}
		// Null branch omits the parameter.
		if (branch != null) {
			link += "&issueBranch=" + UrlUtils.encodeQueryParameter(branch);
		}
		return link;
	}
}
