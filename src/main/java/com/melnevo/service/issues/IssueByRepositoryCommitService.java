/*
 * Answers, for each commit named in a GET target or POST body, the issues linked to it, with user
 * aliases resolved. Commit strings are parsed and mapped to issue-id lists by the repository
 * commit-issue mapping index. The ids are merged into one set so each issue is loaded and resolved
 * once from the issue index, then fanned back out per commit in the commits' order.
 */
package com.melnevo.service.issues;

import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.issues.model.UserResolvedMelnevoIssue;
import com.melnevo.service.commits.CommitAssociationIndexQueryServiceBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import com.melnevo.core.rest.EHttpMethod;
import com.melnevo.index.user.UserAliasLookup;
import com.melnevo.wia.MelnevoIssue;

/** A service to retrieve issues for a commit. */
@ASolmeRioService(id = "issue-by-repository-commit", scopes = { ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description = "Returns the issues associated with the given commits.")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<List<UserResolvedMelnevoIssue>>", description = "The issues associated with the commits in string format separated by comma after the slash."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "List<List<UserResolvedMelnevoIssue>>", description = "The issues associated with the commits from the request body. The body must contain a json list of commits as strings.") })
public class IssueByRepositoryCommitService extends SolmeRioServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws StorageException, ServiceException {
		query.checkMethod(EHttpMethod.GET, EHttpMethod.POST);
		RepositoryCommitIssueMappingIndex commitIssueMappingIndex = openProjectIndex(
				RepositoryCommitIssueMappingIndex.class, null);
		IssueIndex issueIndex = openProjectIndex(IssueIndex.class, null);

		List<CommitDescriptor> commits = parseCommits(
				CommitAssociationIndexQueryServiceBase.getCommitStringsFromQuery(query));
		// Holds one list per requested commit, in request order; a commit's entry may be null, and
		// createResult keeps it as null in the output.
		List<List<String>> issueIds = commitIssueMappingIndex.getIssuesForCommits(commits);
		// Merges ids shared by several commits, e.g. [[1,2],[2]] yields {1,2}, so issue 2 is
		// fetched and resolved only once.
		Set<String> allIssueIds = extractAllIssueIds(issueIds);
		Map<String, UserResolvedMelnevoIssue> issueLookup = new HashMap<>();
		// Fixes one iteration order of the set, so the i-th id can be paired with the i-th fetched
		// issue below.
		List<String> allIssuesIdsList = new ArrayList<>(allIssueIds);
		MelnevoUserAliasResolver resolver = new MelnevoUserAliasResolver(
				UserAliasLookup.createInstance(getGlobalStorageSystem()));
		List<MelnevoIssue> issues = issueIndex.getValues(allIssuesIdsList);
		List<UserResolvedMelnevoIssue> issueList = UserResolvedMelnevoIssue.of(issues, resolver.resolveIssues(issues));
		// Pairs entries by position, which holds only if getValues and UserResolvedMelnevoIssue.of
		// keep the order of allIssuesIdsList; ids whose issue came back null get no lookup entry.
		for (int i = 0; i < issueList.size(); i++) {
			if (issues.get(i) != null) {
				issueLookup.put(allIssuesIdsList.get(i), issueList.get(i));
			}
		}
		return serializeObjectToHttp(createResult(issueIds, issueLookup), query);
	}

	// Rebuilds the per-commit structure: with lookup {1→I1} and ids [[1,2],null], the result is
	// [[I1],null], since ids without a lookup entry are dropped while null commit entries stay
	// null.
	private static List<List<UserResolvedMelnevoIssue>> createResult(List<List<String>> issueIds,
			Map<String, UserResolvedMelnevoIssue> issueLookup) {
		List<List<UserResolvedMelnevoIssue>> result = new ArrayList<>();

		for (List<String> issueIdList : issueIds) {
			if (issueIdList != null) {
				List<UserResolvedMelnevoIssue> issues = issueIdList.stream().map(issueLookup::get).filter(Objects::nonNull)
						.collect(Collectors.toList());
				result.add(issues);
			} else {
				result.add(null);
			}
		}

		return result;
	}

	// Collects every id from the non-null per-commit lists; the order of the returned set is
	// unspecified.
	private static Set<String> extractAllIssueIds(List<List<String>> issueIds) {
		Set<String> allIssueIds = new HashSet<>();
		for (List<String> issueIdList : issueIds) {
			if (issueIdList != null) {
				allIssueIds.addAll(issueIdList);
			}
		}
		return allIssueIds;
	}
}
