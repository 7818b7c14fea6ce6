package com.melnevo.index.testgap.query;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.resource.TimeIntervalBasedServiceQueryOptions;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Additional parameters for TGA with issues.
 */
@ExportToTypeScript
public class IssueTgaParameters {

	/**
	 * Public so other request types can refer to the same query parameter names.
	 */
	public static final String AUTO_SELECT_BRANCH_PARAMETER_NAME = "auto-select-branch";

	public static final String BRANCH_PARAMETER_NAME = "branch-name";

	private static final String INCLUDE_CHILD_ISSUES_PARAMETER = "include-child-issues";

	/**
	 * Defaults to true, so a given branch name is used only when this is set to false explicitly.
	 */
	@Parameter(description = "Will auto-select the issue branch if set to true. Otherwise, if given, the branchName will be used. As fallback the default branch will be used.")
	@JsonProperty
	@QueryParam(AUTO_SELECT_BRANCH_PARAMETER_NAME)
	@DefaultValue("true")
	private boolean autoSelectBranch;

	private static final String END_TIMESTAMP_ISSUE_BRANCH_SELECTION_DOC = "If this is given, all issues are shown on this branch. Otherwise, the branch is auto-determined for each issue separately.";

	@Parameter(description = END_TIMESTAMP_ISSUE_BRANCH_SELECTION_DOC)
	@JsonProperty
	@QueryParam(BRANCH_PARAMETER_NAME)
	private @Nullable String branchName;

	@Parameter(description = "Will include changes introduced by child issues.")
	@JsonProperty
	@QueryParam(INCLUDE_CHILD_ISSUES_PARAMETER)
	private boolean includeChildIssues;

	@JsonCreator
	public IssueTgaParameters() {
		// for Jackson / Dropwizard resource parameters
	}

	public IssueTgaParameters(boolean autoSelectBranch, @Nullable String branchName, boolean includeChildIssues) {
		this.autoSelectBranch = autoSelectBranch;
		this.branchName = branchName;
		this.includeChildIssues = includeChildIssues;
	}

	/**
	 * Returns whether {@value AUTO_SELECT_BRANCH_PARAMETER_NAME} is false and {@value BRANCH_PARAMETER_NAME} is not
	 * empty.
	 */
	public boolean isBranchExplicitlySpecified() {
		// A branch name alone does not count while auto-selection is on, e.g.
		// autoSelectBranch=true with branchName "main" returns false.
		return !autoSelectBranch && !StringUtils.isEmpty(branchName);
	}

	/** Returns, if the request should include child issues. */
	public boolean shouldIncludeChildIssues() {
		return includeChildIssues;
	}

	public @Nullable String getBranchName() {
		return branchName;
	}

	/**
	 * Patches the {@link #branchName} with the branch of the end commit in the {@code timeInterval} if no branch was
	 * explicitly specified and the end commit is not {@code null}.
	 */
	public void patchBranchName(TimeIntervalBasedServiceQueryOptions timeInterval) {
		// Overwrites any non-explicit branch name, including one given while auto-selection was
		// on; with no end commit nothing changes.
		if (timeInterval.getEndCommit() != null && !isBranchExplicitlySpecified()) {
			branchName = timeInterval.getEndCommit().getBranchName();
		}
	}
}
