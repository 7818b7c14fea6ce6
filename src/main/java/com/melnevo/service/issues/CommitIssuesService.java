/*
 * Serves, per project, the statuses of the issues referenced by given commits. It reads the
 * project's commit-to-issue mapping index and collects every distinct issue id. It then loads
 * those issues from the issue index in a single batch and rebuilds a result list that lines up
 * one-to-one with the requested commits. getIssuesForCommits takes the storage system as a
 * parameter rather than reading it from the request.
 */
package com.melnevo.service.issues;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.issues.model.MelnevoIssueStatus;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/** Returns the issues associated with commits. */
@Path("api/projects/{project}/commit-issues")
public class CommitIssuesService extends ApiBase {

	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Retrieve commit issues", description = "Returns the issues associated with the given commits.",
			tags = "Issues")
	public List<@Nullable List<MelnevoIssueStatus>> getIssuesByRepositoryCommits(
			@QueryParam("commit") List<CommitDescriptor> commits) throws StorageException {
		// Delegates with the storage system of the project named in the path.
		return getIssuesForCommits(getProjectStorageSystem(), commits);
	}

	/**
	 * Maps the given list of commits to a list of issues that are present in these commit messages. Unknown commits are
	 * mapped to an {@code null} value. Known commits that have no associated issues are mapped to an empty list.
	 */
	public static @NonNull List<List<MelnevoIssueStatus>> getIssuesForCommits(
			ProjectStorageSystem projectStorageSystem, List<@NonNull CommitDescriptor> commitDescriptors)
			throws StorageException {
		RepositoryCommitIssueMappingIndex commitIssueMappingIndex =
				projectStorageSystem.openProjectIndex(RepositoryCommitIssueMappingIndex.class, null);
		IssueIndex issueIndex = projectStorageSystem.openProjectIndex(IssueIndex.class, null);

		// The outer list lines up with the commits; a null entry marks an unknown commit.
		// The mapping index stores the issues by their internal id.
		List<List<MelnevoIssueId>> issueIds = commitIssueMappingIndex.getIssuesForCommits(commitDescriptors).stream()
				.map(ids -> ids == null ? null : ids.stream().map(MelnevoIssueId::fromInternalId).toList()).toList();
		// Deduplicates ids so an issue referenced by several commits is loaded only once.
		Set<MelnevoIssueId> allIssueIds = extractAllIssueIds(issueIds);

		Map<MelnevoIssueId, MelnevoIssueStatus> issueLookup = new HashMap<>();
		// The loop below pairs the i-th returned issue with the i-th id of this same list, so this
		// list fixes one order for both the query and the pairing.
		List<MelnevoIssueId> allIssuesIdsList = new ArrayList<>(allIssueIds);
		List<MelnevoIssue> issues = issueIndex.getIssues(allIssuesIdsList);
		for (int i = 0; i < issues.size(); i++) {
			MelnevoIssue issue = issues.get(i);
			// Ids the index returns no issue for get no lookup entry and are later dropped from
			// their commit's list.
			if (issue != null) {
				issueLookup.put(allIssuesIdsList.get(i), new MelnevoIssueStatus(issue));
			}
		}
		return createResult(issueIds, issueLookup);
	}

	/**
	 * Example: ids [[A, B], null, []] where B was not found give [[status of A], null, []]; a
	 * known commit whose issues are all missing thus also yields an empty list.
	 */
	private static List<List<MelnevoIssueStatus>> createResult(List<List<MelnevoIssueId>> issueIds,
																 Map<MelnevoIssueId, MelnevoIssueStatus> issueLookup) {
		List<List<MelnevoIssueStatus>> result = new ArrayList<>();
		for (List<MelnevoIssueId> issueIdList : issueIds) {
			if (issueIdList != null) {
				List<MelnevoIssueStatus> issues =
						issueIdList.stream().map(issueLookup::get).filter(Objects::nonNull).collect(Collectors.toList());
				result.add(issues);
			} else {
				// Keeps the position so the output stays aligned with the input commits.
				result.add(null);
			}
		}
		return result;
	}

	private static Set<MelnevoIssueId> extractAllIssueIds(List<List<MelnevoIssueId>> issueIds) {
		Set<MelnevoIssueId> allIssueIds = new HashSet<>();
		for (List<MelnevoIssueId> issueIdList : issueIds) {
			// Unknown commits contribute nothing.
			if (issueIdList != null) {
				allIssueIds.addAll(issueIdList);
			}
		}
		return allIssueIds;
	}

}
