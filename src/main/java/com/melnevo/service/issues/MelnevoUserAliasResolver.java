package com.melnevo.service.issues;

import com.melnevo.core.user.UserInfo;
import com.melnevo.index.issues.model.IssueUserResolution;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.MergeRequestUserResolution;
import com.melnevo.index.merge_request.MergeRequestUserResolver;
import com.melnevo.index.requirements_tracing.model.SpecItemUserResolution;
import com.melnevo.index.user.UserAliasLookup;
import com.melnevo.wia.SpecItem;
import com.melnevo.wia.MelnevoIssue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Resolves the user aliases of issues, spec items and merge requests to {@link com.melnevo.core.user.UserInfo}
 * using a {@link UserAliasLookup}.
 */
public class MelnevoUserAliasResolver {

	/**
	 * Shared by every resolve call, so all issues, spec items and merge requests handled by one
	 * resolver go through the same lookup.
	 */
	private final UserAliasLookup userAliasLookup;

	public MelnevoUserAliasResolver(UserAliasLookup userAliasLookup) {
		this.userAliasLookup = userAliasLookup;
	}

	public MergeRequestUserResolution resolveAllMergeRequestUsers(MergeRequest mergeRequest) {
		return MergeRequestUserResolver.resolveAllUsers(mergeRequest, userAliasLookup);
	}

	public IssueUserResolution resolveIssue(MelnevoIssue issue) {
		return resolveIssue(issue, List.of());
	}

	/**
	 * Resolves the user info for an issue plus values of the configured user-fields that refer to a user.
	 *
	 * @param userFieldNames the names of the additional issue fields whose values are user aliases to resolve
	 * (may be empty)
	 */
	public IssueUserResolution resolveIssue(MelnevoIssue issue, List<String> userFieldNames) {
		UserInfo assigneeUserInfo = userAliasLookup.resolveUserInfo(issue.getAssignee());
		UserInfo authorUserInfo = userAliasLookup.resolveUserInfo(issue.getAuthor());
		// Copied so later changes to the caller's list do not change the resolution.
		List<String> configuredUserFields = List.copyOf(userFieldNames);
		// Holds only fields with a non-empty value, so configuredUserFields can list names that
		// have no entry here.
		Map<String, UserInfo> userFieldsUserInfo = resolveCustomUserFields(issue, userFieldNames);
		return new IssueUserResolution(assigneeUserInfo, authorUserInfo, configuredUserFields, userFieldsUserInfo);
	}

	private Map<String, UserInfo> resolveCustomUserFields(MelnevoIssue issue, List<String> userFieldNames) {
		// Returns an immutable empty map instead of allocating a LinkedHashMap when no custom
		// fields are configured.
		if (userFieldNames.isEmpty()) {
			return Map.of();
		}
		// LinkedHashMap keeps entries in the order of userFieldNames; a name given twice keeps its
		// first position with the later value.
		Map<String, UserInfo> userFieldsUserInfo = new LinkedHashMap<>();
		for (String userFieldName : userFieldNames) {
			String alias = issue.getAdditionalFieldValue(userFieldName);
			// Empty or missing field values are skipped, not looked up, so no user info is
			// produced for them.
			if (StringUtils.isEmpty(alias)) {
				continue;
			}
			userFieldsUserInfo.put(userFieldName, userAliasLookup.resolveUserInfo(alias));
		}
		return userFieldsUserInfo;
	}

	/**
	 * Batch-resolves user info for a list of issues. Preserves length and order, writing {@code null}
	 * for {@code null} entries.
	 */
	public List<IssueUserResolution> resolveIssues(List<? extends MelnevoIssue> issues) {
		// Uses the overload without custom user fields, so batch results never carry custom-field
		// user info.
		return issues.stream().map(issue -> issue == null ? null : resolveIssue(issue)).collect(Collectors.toList());
	}

	public SpecItemUserResolution resolveSpecItem(SpecItem specItem) {
		List<UserInfo> additionalAssigneesUserInfo = resolveUsers(specItem.getAdditionalAssignees());
		return new SpecItemUserResolution(additionalAssigneesUserInfo);
	}

	/**
	 * Batch-resolves additional-assignee user info for a list of spec items. Preserves length and order,
	 * writing {@code null} for {@code null} entries.
	 */
	public List<SpecItemUserResolution> resolveSpecItems(List<? extends SpecItem> specItems) {
		return specItems.stream().map(specItem -> specItem == null ? null : resolveSpecItem(specItem))
				.collect(Collectors.toList());
	}

	private List<UserInfo> resolveUsers(List<String> authors) {
		// Empty aliases are dropped, so the result can be shorter than the input and indices do
		// not line up with the assignees.
		return authors.stream().filter(author -> !StringUtils.isEmpty(author))
				.map(userAliasLookup::resolveUserInfo).collect(Collectors.toList());
	}
}
