/*
 * Collects the description texts for the testgap HTTP endpoint parameters as string constants, so
 * annotations such as the Swagger parameter descriptions can reference them; annotation values
 * must be compile-time constants, so these fields have to stay static final literals.
 */
package com.melnevo.index.testgap.query;

/** Documentation for testgap HTTP endpoints. */
public class TgaServiceDoc {

	/**
	 * The issue coverage options always report execution-only as false, so this text does not
	 * describe their behavior.
	 */
	public static final String EXECUTION_ONLY_PARAMETER_DOC = "If this parameter is given, the service disregards code changes and only assesses execution of methods.";

	public static final String CHURN_PARAMETER_DOC = "Whether we want to view only the churn";

	public static final String PARTITIONS_PARAMETER_DOC = "This parameter may be given multiple times. Specifies the test coverage partitions to consider.";

	public static final String ALL_PARTITIONS_PARAMETER_DOC = "If this is true, all available test coverage partitions are considered.";

	public static final String CROSS_ANNOTATION_PROJECTS_PARAMETER_DOC = "This parameter may be given multiple times. Specifies further Melnevo projects from which to consider test coverage.";

	public static final String ISSUE_ID_PARAMETER_DOC = "If this parameter is given and is a valid issue ID, information about all methods changed in the context of this issue ID will be returned. In this case, the baseline parameter is ignored (the baseline is determined automatically for the issue instead). If the special value [no-issue] is given, instead all methods that were changed in commits without an issue link between the baseline and end date are returned.";

	public static final String CROSS_ANNOTATION_SERVICE_ERROR_DOC = "Returns a serialized error string if one of the referenced cross-annotation projects is not accessible for the requester";

	/**
	 * Describes the branchName query parameter of the issue coverage options, where a branch
	 * counts as explicit only if autoSelectBranch is false and the name is non-empty.
	 */
	public static final String END_TIMESTAMP_ISSUE_BRANCH_SELECTION_DOC = "If this is given, all issues are shown on this branch. Otherwise, the branch is auto-determined for each issue separately.";
}
