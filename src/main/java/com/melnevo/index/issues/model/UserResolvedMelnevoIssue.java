package com.melnevo.index.issues.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.wia.MelnevoIssue;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * An extended version of the {@link com.melnevo.wia.MelnevoIssue} format that includes user resolution data in
 * {@link #issueUserResolution()}. The base {@link #issue()} is unchanged.
 *
 * @param issue               the standard Melnevo issue representation
 * @param issueUserResolution the user resolution data for this issue
 */
public record UserResolvedMelnevoIssue(@JsonProperty MelnevoIssue issue,
										 @JsonProperty IssueUserResolution issueUserResolution) {

	@JsonCreator
	public UserResolvedMelnevoIssue {
	}

	/**
	 * Combines pairs of {@link MelnevoIssue} and {@link IssueUserResolution} into a list of
	 * {@link UserResolvedMelnevoIssue} instances.
	 *
	 * @param issues          list of base issues
	 * @param issueUserResolutions  list of user-resolution metadata, must contain same number of elements
	 * @return  list of user-resolved issues
	 */
	public static List<UserResolvedMelnevoIssue> of(List<? extends MelnevoIssue> issues,
													   List<IssueUserResolution> issueUserResolutions) {
		// Issues and resolutions are paired by index, so a size mismatch would misattribute
		// resolutions and is rejected up front.
		CCSMAssert.isTrue(issues.size() == issueUserResolutions.size(),
				"list of issues and user resolutions need to be of the same size");

		List<UserResolvedMelnevoIssue> resolvedIssues = new ArrayList<>();
		// The i-th resolution belongs to the i-th issue; empty inputs give an empty list.
		for (int i = 0; i < issues.size(); i++) {
			resolvedIssues.add(new UserResolvedMelnevoIssue(issues.get(i), issueUserResolutions.get(i)));
		}
		return resolvedIssues;
	}
}
