/*
 * Declares the configuration options of an issue-tracker connector and turns them into processing
 * triggers. configureTriggers first lets the superclass register its triggers, then builds a
 * commit-to-issue mapping trigger from the commit and branch patterns and their rename rules. It
 * registers that trigger, together with shared path-issue and finding-issue triggers, only when at
 * least one of those two patterns is non-null. A separate code-comment reference trigger is
 * registered when the comment pattern is non-empty. configureAdditionalIssueTrackerParameters adds
 * concurrency, custom fields and projects to the tracker trigger, and validate checks each pattern
 * for a capturing group.
 */
package com.melnevo.index.issues;

import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.configuration.model.EConnectorType;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed.EConfigVisibility;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import com.melnevo.index.issue_reference.CodeToIssueReferenceMappingSynchronizer;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingSynchronizer;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.annotations.VisibleForTesting;

/** Base class for issue tracker connector descriptors that also map commits, code comments and findings to issues. */
public abstract class BugTrackerConnectorDescriptorBase extends IssueTrackerConnectorDescriptorBase {

	/**
	 * @param issueTrackerType type of the issue tracker this connector targets
	 */
	protected BugTrackerConnectorDescriptorBase(EIssueTracker issueTrackerType) {
		// The connector type is fixed to ISSUE_TRACKER here, so every subclass reports the same
		// connector type and differs only in the tracker type it passes in.
		super(issueTrackerType, EConnectorType.ISSUE_TRACKER);
	}

	/** The name of the {@link #projects} option. */
	protected static final String PROJECTS_PARAMETER_NAME = "Projects";

	/**
	 * Name for the custom fields parameter
	 */
	public static final String CUSTOM_FIELDS_PARAMETER = "Custom Fields";

	/**
	 * Name for the pattern used to recognize issue IDs in commit messages
	 */
	public static final String ISSUE_ID_COMMITS_PATTERN = "Issue ID pattern in commit messages";
	/**
	 * Option name for issueIdCommitsTransformation; its pairs reach the trigger only when a commit
	 * pattern is also set.
	 */
	public static final String ISSUE_ID_TRANSFORMATION_IN_COMMITS = "Issue ID transformation in commit messages";

	/**
	 * These fragments are concatenated into the two pattern description constants below, in the
	 * order intro, regex guideline, example, hints, so editing one changes the text of both
	 * options.
	 */
	private static final String ISSUE_ID_IN_COMMIT_MESSAGE_EXAMPLE = "An example would be '"
			+ "CR#[ :]*(\\d+)' which would link the issue '42' to the commit 'CR#42 fixed build'. ";

	private static final String ISSUE_ID_IN_BRANCH_NAME_EXAMPLE = "An example would be '"
			+ "cr\\/(\\w+-\\d+)' which would link the issue 'TEST-12' to all commits in the branch 'cr/TEST-12_some_feature'. ";

	/**
	 * Shared by the commit and branch descriptions; validate enforces the capturing-group rule it
	 * states.
	 */
	private static final String REGEX_GUIDELINE_DESCRIPTION = "This is a regular expression that must contain one or more "
			+ "capturing groups (enclosed in parentheses). "
			+ "Each capturing group matched in a commit message will be considered an issue linked to that commit. ";

	/**
	 * Appended last to both pattern descriptions.
	 */
	private static final String REGEX_HINTS =
			"Use '(?:...)' to write non-capturing groups. " + "Leave this empty to deactivate the mapping feature.";

	/** The description for the content of {@link #crIssueInCommitPattern}. */
	public static final String ISSUE_ID_INSIDE_COMMIT_MESSAGE_PATTERN_DESCRIPTION =
			"The pattern used to recognize issue IDs in a commit messages. " + REGEX_GUIDELINE_DESCRIPTION
					+ ISSUE_ID_IN_COMMIT_MESSAGE_EXAMPLE + REGEX_HINTS;

	/** The description for the content of {@link #crIssueInBranchPattern}. */
	private static final String ISSUE_ID_INSIDE_BRANCH_NAME_PATTERN_DESCRIPTION =
			"The pattern used to recognize issue IDs in a branch names. " + REGEX_GUIDELINE_DESCRIPTION
					+ ISSUE_ID_IN_BRANCH_NAME_EXAMPLE + REGEX_HINTS;

	/**
	 * Name for the "hide resolved findings" option.
	 */
	public static final String HIDE_RESOLVED_FINDINGS_OPTION_NAME = "Hide resolved findings in issue badges";

	/**
	 * Help text for the connectorIdentifier option.
	 */
	public static final String CONNECTOR_IDENTIFIER_PARAMETER_DESCRIPTION =
			"A unique identifier used to reference the issue connector.";
	/**
	 * Name of the connector identifier parameter.
	 */
	public static final String CONNECTOR_IDENTIFIER_PARAMETER_NAME = "Issue Connector Identifier";

	/**
	 * Default value for the connector identifier parameter.
	 */
	public static final String DEFAULT_CONNECTOR_IDENTIFIER = "issues1";

	/**
	 * Default pattern to recognize Jira keys.
	 */
	public static final String DEFAULT_ISSUE_PATTERN = "(\\w+-\\d+)";

	/**
	 * Unique identifier for this instance of the connector.
	 */
	@ConfigExposed(name = CONNECTOR_IDENTIFIER_PARAMETER_NAME, description = CONNECTOR_IDENTIFIER_PARAMETER_DESCRIPTION, required = true)
	private String connectorIdentifier = DEFAULT_CONNECTOR_IDENTIFIER;

	/**
	 * The pattern used to recognize issue IDs in a commit messages.
	 */
	@ConfigExposed(name = ISSUE_ID_COMMITS_PATTERN, visibility = EConfigVisibility.ADVANCED, description = ISSUE_ID_INSIDE_COMMIT_MESSAGE_PATTERN_DESCRIPTION)
	protected String crIssueInCommitPattern = DEFAULT_ISSUE_PATTERN;

	/**
	 * The rename rule used to transform issue IDs from commit messages to
	 * IssueIndex compatible format.
	 */
	@ConfigExposed(name = ISSUE_ID_TRANSFORMATION_IN_COMMITS, visibility = EConfigVisibility.EXPERT, description = ""
			+ "A transformation expression in the form `original expression -> transformed expression` which can translate the "
			+ "issue references in commit messages to actual issue IDs in the issue tracker. For example, "
			+ "`JIRA-(\\d+) -> MY_PROJECT_KEY-$1` (using the **Issue ID pattern in commit messages** `(JIRA-\\d+)`).\n"
			+ "**Important**: `original expression` is applied to matches of the capturing groups in the "
			+ "**Issue ID pattern in commit messages** option (**not the entire commit message**).\n"
			+ "In `transformed expression`, capturing groups from `original expression` can be referenced by `$1`, `$2`, ...")
	protected PairList<String, String> issueIdCommitsTransformation = new PairList<>();

	/**
	 * The rename rule used to transform issue IDs from branch names to
	 * IssueIndex compatible format
	 */
	private static final String ISSUE_ID_BRANCHES_TRANSFORMATION = "Issue id transformation in branch names";
	/**
	 * Pairs of original and transformed expressions for branch names, sent as the
	 * issue-id-branch-rename-rule parameter only when crIssueInBranchPattern is non-null.
	 */
	@ConfigExposed(name = ISSUE_ID_BRANCHES_TRANSFORMATION, visibility = EConfigVisibility.EXPERT, description = ""
			+ "A transformation expression in the form `original expression -> transformed expression` which can translate the "
			+ "issue references in branch names to actual issue IDs in the issue tracker. For example, "
			+ "`JIRA-(\\d+) -> MY_PROJECT_KEY-$1` (using the **Issue ID pattern in branch names** `(JIRA-\\d+)`).\n"
			+ "**Important**: `original expression` is applied to matches of the capturing groups in the "
			+ "**Issue ID pattern in branch names** option (**not the entire commit message**).\n"
			+ "In `transformed expression`, capturing groups from `original expression` can be referenced by `$1`, `$2`, ...")
	private PairList<String, String> issueIdBranchesTransformation = new PairList<>();

	/**
	 * The name of the Issue Id branch pattern option.
	 */
	private static final String ISSUE_ID_BRANCHES_PATTERN = "Issue ID pattern in branch names";

	/**
	 * The branch pattern used to recognize issue IDs in a branch names
	 */
	@ConfigExposed(name = ISSUE_ID_BRANCHES_PATTERN, visibility = EConfigVisibility.ADVANCED, description = ""
			+ ISSUE_ID_INSIDE_BRANCH_NAME_PATTERN_DESCRIPTION)
	protected String crIssueInBranchPattern = null;

	/**
	 * Used both as the option name and as the label passed to the regex validation in validate.
	 */
	private static final String ISSUE_ID_IN_COMMENT_PATTERN_NAME = "Issue ID pattern in source code comments";
	private static final String ISSUE_ID_IN_COMMENT_PATTERN_DESCRIPTION =
			"The pattern used to recognize issue IDs in source code comments. "
					+ "This will allow to jump from matching code comments to the respective issue via links in Melnevo's "
					+ "code view.This is a regular expression that must contain one or more capturing groups (enclosed in "
					+ "parentheses). Each capturing group matched in a commit message will be considered an "
					+ "issue linked to that commit. An example would be 'cr\\/(\\w+-\\d+)' which would link the "
					+ "issue 'TEST-12' to all commits in the branch 'cr/TEST-12_some_feature'. "
					+ "Use '(?:...)' to write non-capturing groups. "
					+ "Leave this empty to deactivate the mapping feature.";

	/**
	 * The pattern used to recognize issue IDs in source code comments. This will allow to jump from
	 * matching code comments to the respective issue via links in Melnevo's code view.
	 */
	@ConfigExposed(name = ISSUE_ID_IN_COMMENT_PATTERN_NAME, visibility = EConfigVisibility.ADVANCED, description = ""
			+ ISSUE_ID_IN_COMMENT_PATTERN_DESCRIPTION)
	protected String issueIdInCommentPattern = null;

	/**
	 * The project keys or names that issues should be extracted from.
	 */
	@ConfigExposed(name = PROJECTS_PARAMETER_NAME, visibility = EConfigVisibility.ADVANCED, description = "The projects (or products) in the issue tracker that issues are extracted from.\n"
			+ "For Jira, it is possible to specify the project key or the project name.")
	protected List<String> projects = CollectionUtils.emptyList();

	/**
	 * The custom fields that an issue will be enriched with.
	 */
	@ConfigExposed(name = CUSTOM_FIELDS_PARAMETER, visibility = EConfigVisibility.ADVANCED, description = ""
			+ "Custom fields to be included. This is a pair list of the field's name and a boolean indicating whether the "
			+ "content of the field should be interpreted as a username. Example: 'release-relevant -> false, reviewer -> true'. "
			+ "Names must be unique within each issue. If an issue has multiple fields with identical names, only "
			+ "the first non-empty one is imported.")
	protected PairList<String, Boolean> customFields = new PairList<>();

	/**
	 * Expert option, off by default.
	 */
	@ConfigExposed(name = HIDE_RESOLVED_FINDINGS_OPTION_NAME, visibility = EConfigVisibility.EXPERT, description = ""
			+ "If set, hides all resolved findings in the badges for a single issue (even when the findings were resolved in a different issue)")
	private boolean hideResolvedFindingsInBadges = false;

	/**
	 * Sets triggers and parameters to extract data from an issue tracker using {@link
	 * WorkItemChangeSynchronizerBase}.
	 */
	@Override
	protected void configureTriggers(ITriggerCreator triggerCreator) throws ProjectConfigurationException {
		// Runs first so the superclass triggers exist before the mapping triggers are added.
		super.configureTriggers(triggerCreator);
		// Read once and reused for both the trigger key and its connector-id parameter.
		String connectorIdentifier = getConnectorIdentifier();

		// The builder is always created, but it is registered only inside the combined pattern
		// check further down.
		TriggerBuilder<RepositoryCommitIssueMappingSynchronizer> issueMappingSynchronizer = createIssueMappingSynchronizer(
				connectorIdentifier);

		// crIssueInCommitPattern defaults to DEFAULT_ISSUE_PATTERN, so this branch runs unless the
		// configuration sets it to null. For example, that default captures TEST-12 from the
		// message 'TEST-12 fix build'.
		if (crIssueInCommitPattern != null) {
			issueMappingSynchronizer.setTriggerParameter("issue-in-commit-pattern", crIssueInCommitPattern);
			// The rename rule is attached only together with its pattern, so a transformation
			// configured without a commit pattern has no effect.
			issueMappingSynchronizer.setTriggerParameter("issue-id-commit-rename-rule", ITriggerParameter
					.of(issueIdCommitsTransformation));
		}

		// Defaults to null, so branch parameters are skipped unless a branch pattern is
		// configured.
		if (crIssueInBranchPattern != null) {
			issueMappingSynchronizer.setTriggerParameter("issue-in-branch-pattern", crIssueInBranchPattern);
			issueMappingSynchronizer.setTriggerParameter("issue-id-branch-rename-rule", ITriggerParameter
					.of(issueIdBranchesTransformation));
		}

		// With both patterns null, the builder from above is discarded and none of the three
		// mapping triggers is created.
		if (crIssueInBranchPattern != null || crIssueInCommitPattern != null) {
			triggerCreator.createTrigger(issueMappingSynchronizer);
			// These two helpers key their triggers by class alone and check
			// isTriggerAlreadyCreated. Several connectors in one project therefore share one
			// trigger each, while the commit mapping trigger is keyed per connector identifier.
			createPathIssueSynchronizer(triggerCreator);
			createFindingIssueMappingSynchronizer(triggerCreator);
		}

		// The comment pattern is also compared with the empty string, so both null and "" skip the
		// reference trigger.
		if (issueIdInCommentPattern != null && !issueIdInCommentPattern.equals("")) {
			createIssueReferenceMappingSynchronizer(triggerCreator);
		}
	}

	/**
	 * Public and static so other code can build the same trigger. The builder is returned
	 * unregistered, and the caller must set its parameters and pass it to createTrigger.
	 */
	public static TriggerBuilder<RepositoryCommitIssueMappingSynchronizer> createIssueMappingSynchronizer(
			String connectorIdentifier) {
		// The connector identifier is part of the trigger key, so two connectors with different
		// identifiers produce separate triggers.
		TriggerBuilder<RepositoryCommitIssueMappingSynchronizer> issueMappingSynchronizer = TriggerBuilder.ofChangeProcessor(
				RepositoryCommitIssueMappingSynchronizer.class, connectorIdentifier).withConcurrency(
				ETriggerConcurrency.OUTPUT_ISOLATED);
		// The identifier is also passed as a parameter so the synchronizer can tell which
		// connector's data it maps.
		issueMappingSynchronizer.setTriggerParameter("connector-id", connectorIdentifier);
		return issueMappingSynchronizer;
	}


	/**
	 * Creates the trigger at most once per trigger creator, whichever connector calls first.
	 */
	public static void createPathIssueSynchronizer(ITriggerCreator triggerCreator)
			throws ProjectConfigurationException {
		TriggerId<PathIssueSynchronizer> id = TriggerId.ofChangeProcessor(PathIssueSynchronizer.class);
		// Skipping an existing trigger avoids registering the same class-keyed trigger twice when
		// several connectors are configured.
		if (!triggerCreator.isTriggerAlreadyCreated(id)) {
			triggerCreator.createTrigger(TriggerBuilder.of(id).withConcurrency(ETriggerConcurrency.OUTPUT_ISOLATED));
		}
	}

	/**
	 * Same create-once rule as createPathIssueSynchronizer, but with PARALLEL concurrency instead
	 * of OUTPUT_ISOLATED.
	 */
	private static void createFindingIssueMappingSynchronizer(ITriggerCreator triggerCreator)
			throws ProjectConfigurationException {
		TriggerId<FindingIssueMappingSynchronizer> triggerId = TriggerId.ofChangeProcessor(
				FindingIssueMappingSynchronizer.class);
		if (!triggerCreator.isTriggerAlreadyCreated(triggerId)) {
			triggerCreator.createTrigger(TriggerBuilder.of(triggerId).withConcurrency(ETriggerConcurrency.PARALLEL));
		}
	}

	/**
	 * Final so subclasses cannot change how the identifier is resolved; the value comes from the
	 * configured option and defaults to issues1.
	 */
	@Override
	public final String getConnectorIdentifier() {
		return connectorIdentifier;
	}

	/**
	 * Called only when issueIdInCommentPattern is non-empty, so the pattern parameter set here is
	 * never null or "".
	 */
	private void createIssueReferenceMappingSynchronizer(ITriggerCreator triggerCreator)
			throws ProjectConfigurationException {
		// Keyed by class and connector identifier, like the commit mapping trigger, so each
		// connector gets its own reference trigger.
		TriggerBuilder<CodeToIssueReferenceMappingSynchronizer> issueReferenceMappingSynchronizer = TriggerBuilder.ofChangeProcessor(
				CodeToIssueReferenceMappingSynchronizer.class, getConnectorIdentifier()).withConcurrency(
				ETriggerConcurrency.OUTPUT_ISOLATED);
		issueReferenceMappingSynchronizer.setTriggerParameter("connector-id", getConnectorIdentifier());
		issueReferenceMappingSynchronizer.setTriggerParameter("issue-id-in-comment-pattern", issueIdInCommentPattern);
		triggerCreator.createTrigger(issueReferenceMappingSynchronizer);
	}

	/**
	 * Extends the tracker trigger configured by the superclass and is used by that trigger's
	 * setup.
	 */
	@Override
	protected void configureAdditionalIssueTrackerParameters(
			TriggerBuilder<? extends WorkItemChangeSynchronizerBase<?>> issueTrackerTriggerBuilder)
			throws ProjectConfigurationException {

		// The superclass parameters are applied first, and the concurrency set below then takes
		// effect on the schedule.
		super.configureAdditionalIssueTrackerParameters(issueTrackerTriggerBuilder);
		issueTrackerTriggerBuilder.configureScheduling(schedule -> schedule.setConcurrency(
				ETriggerConcurrency.OUTPUT_ISOLATED));
		// Custom fields are sent as name-to-boolean pairs, where the boolean marks a field whose
		// content is a username.
		issueTrackerTriggerBuilder.setTriggerParameter("custom-field", ITriggerParameter.of(customFields));
		// Goes through an overridable hook so subclasses can change how projects are passed.
		setProjectsParameter(issueTrackerTriggerBuilder);
	}

	/**
	 * Protected hook; by default it sends the configured project list, which starts empty.
	 */
	protected void setProjectsParameter(TriggerBuilder<? extends WorkItemChangeSynchronizerBase<?>> issueTrackerTriggerBuilder) {
		issueTrackerTriggerBuilder.setTriggerParameter("project", ITriggerParameter.of(projects));
	}

	/**
	 * Runs the superclass checks first, then checks each of the three regex options for a
	 * capturing group, reporting failures under that option's name.
	 */
	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();
		ConnectorUtils.validateCapturingGroupInRegexPattern(crIssueInCommitPattern, ISSUE_ID_COMMITS_PATTERN);
		ConnectorUtils.validateCapturingGroupInRegexPattern(crIssueInBranchPattern, ISSUE_ID_BRANCHES_PATTERN);
		ConnectorUtils.validateCapturingGroupInRegexPattern(issueIdInCommentPattern, ISSUE_ID_IN_COMMENT_PATTERN_NAME);
	}

	/**
	 * Returns the constant option name, which callers can use to refer to the identifier option.
	 */
	public String getConnectorIdentifierOptionName() {
		return CONNECTOR_IDENTIFIER_PARAMETER_NAME;
	}

	/**
	 * Replaces the whole list with a new one holding just the given project, rather than appending
	 * to the configured list.
	 */
	@TestOnly
	public void setProjectsForTesting(String project) {
		projects = new ArrayList<>();
		projects.add(project);
	}

	/**
	 * Returns the field itself, so changes made by the caller alter this descriptor's
	 * configuration.
	 */
	public @VisibleForTesting PairList<String, Boolean> getCustomFields() {
		return customFields;
	}

	/**
	 * Returns the field itself rather than a copy.
	 */
	public List<String> getProjects() {
		return projects;
	}

}
