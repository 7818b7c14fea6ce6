/*
 * Builds one row of Jira table markup for a single project: a project-name cell, then a
 * finding-churn cell, then a test-gap cell. Each value cell becomes a wiki link "[text|url]" only
 * when a base URL, project id and issue id are all present. create fills the cells in that order
 * and then ends the row. JiraIssueUpdater copies the row for each destination field, may prepend
 * the header row, and renders it with toJiraMessage. It also uses the project-specific line prefix
 * to find and replace this project's old row in an existing table.
 */
package com.melnevo.index.issues.jira.voting;

import org.solmerio.engine.index.configuration.model.jira_connector.JiraIssueUpdateTgaBranchConfiguration;
import com.melnevo.index.links.MelnevoProjectLinkProvider;
import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.wia.MelnevoIssueId;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.TestOnly;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Builder for an individual Melnevo message row in jira. Uses the table markup of the Jira "Datacenter" mode.
 */
final class MelnevoJiraMessageRow {

	/**
	 * Mutable state that every cell-adding call writes into. copy() duplicates it, so prepending a
	 * header for one destination field does not leak into another field's row.
	 */
	private JiraTableMarkdownBuilderBase jiraTableBuilder = new JiraDatacenterTableMarkdownBuilder();
	/** The marker with which a Melnevo jira message starts. */
	public static final String MELNEVO_MESSAGE_START_MARKER = "\r\nMelnevo Info\r\n----\r\n";
	/** The marker with which the header of a Melnevo jira table starts in a rich text jira field. Use if jira is in "Datacenter" mode. */
	public static final String JIRA_DATACENTER_MELNEVO_HEADER_START_MARKER = new JiraDatacenterTableMarkdownBuilder().withPrependedHeaderCell("Test Gap").withPrependedHeaderCell("Findings balance").withPrependedHeaderCell("Project name").build();
	/** The marker with which the header of a Melnevo jira table starts in a rich text jira field. Use if jira is in "Cloud" mode. */
	public static final String JIRA_CLOUD_MELNEVO_HEADER_START_MARKER = new JiraCloudTableMarkdownBuilder().withPrependedHeaderCell("Test Gap").withPrependedHeaderCell("Findings balance").withPrependedHeaderCell("Project name").build();

	/**
	 * Null until setProjectName runs; create and messageForTesting both call it before any other
	 * cell is added.
	 */
	private String projectSpecificLinePrefix = null;

	private MelnevoJiraMessageRow() {
		// empty default constructor
	}

	/**
	 * Builds the strings for the Test Gap ratio, Finding churn and project name columns for one issue
	 */
	static @NonNull MelnevoJiraMessageRow create(
			JiraVotingInput votingInput,
			ExtendedJiraIssueUpdateConfiguration jiraIssueUpdateConfiguration,
			String projectName,
			PublicProjectId projectId,
			String baseUrl
	) {
		// A branch is passed to the link provider only when auto-selection is off and a name is
		// configured; in every other case the links get a null branch.
		String branch = null;
		JiraIssueUpdateTgaBranchConfiguration tgaBranchConfig = jiraIssueUpdateConfiguration.getTgaBranchConfig();
		if (!tgaBranchConfig.isAutoSelectBranch()) {
			if (tgaBranchConfig.getBranchName() != null) {
				branch = tgaBranchConfig.getBranchName();
			}
		}

		MelnevoJiraMessageRow message = new MelnevoJiraMessageRow();

		message.setProjectName(projectName);

		// The churn cell must be added before the test-gap cell, because cells are appended left
		// to right and must line up with the header order.
		addFindingsChurn(message,
				votingInput,
				jiraIssueUpdateConfiguration.shouldHideResolvedFindings(),
				baseUrl,
				projectId,
				branch
		);

		addTgaRatio(message,
				votingInput,
				jiraIssueUpdateConfiguration.shouldHideResolvedFindings(),
				baseUrl,
				projectId,
				branch
		);

		message.skipToNextLine();
		return message;
	}

	private static void addTgaRatio(
			MelnevoJiraMessageRow message,
			JiraVotingInput votingInput,
			boolean shouldHideResolvedFindings,
			String baseUrl,
			PublicProjectId projectId,
			String branch
	) {
		if (votingInput.issueTgaRatio().isEmpty()) {
			message.jiraTableBuilder.withEmptyNonHeaderCell().withAdditionalCellSeparator();
		} else {
			message.setTgaRatio(
					projectId,
					baseUrl,
					votingInput.issueId(),
					branch,
					votingInput.issueTgaRatio().get(),
					shouldHideResolvedFindings
			);
		}
	}

	private static void addFindingsChurn(
			MelnevoJiraMessageRow message,
			JiraVotingInput votingInput,
			boolean shouldHideResolvedFindings,
			String baseUrl,
			PublicProjectId projectId,
			String branch
	) {
		if (votingInput.findingChurnList().isEmpty()) {
			// An empty cell keeps the following test-gap cell in the third column when there is no
			// churn data.
			message.jiraTableBuilder.withEmptyNonHeaderCell();
		} else {
			message.setFindingChurn(
					projectId,
					baseUrl,
					votingInput.issueId(),
					branch,
					votingInput.findingChurnList().get(),
					shouldHideResolvedFindings
			);
		}
	}

	/**
	 * Creates a copy of this message with a copy of its table builder.
	 */
	public MelnevoJiraMessageRow copy() {
		// The builder is copied through its own copy(); the prefix is an immutable String and can
		// be shared.
		MelnevoJiraMessageRow message = new MelnevoJiraMessageRow(jiraTableBuilder.copy());
		message.projectSpecificLinePrefix = projectSpecificLinePrefix;
		return message;
	}

	private MelnevoJiraMessageRow(JiraTableMarkdownBuilderBase jiraTableBuilder) {
		this.jiraTableBuilder = jiraTableBuilder;
	}

	private void setTgaRatio(
			PublicProjectId projectId,
			String baseUrl,
			MelnevoIssueId issueId,
			String branch,
			@NonNull Pair<Double, Boolean> ratioAndChangedMethods,
			boolean hideResolvedFindingsInLink
	) {
		double ratio = ratioAndChangedMethods.getFirst();
		// Locale.US fixes the decimal point, so a ratio of 0.4567 always renders as "45.67%".
		String ratioPercentage = String.format(Locale.US, "%.2f%%", ratio * 100);

		// A false second value means no methods changed, so the percentage is replaced by a fixed
		// note and any link is built around that note instead.
		if (!ratioAndChangedMethods.getSecond()) {
			ratioPercentage = "n/a (no changed methods)";
		}

		// All three inputs are required to build the issue-perspective link; if any is missing,
		// the plain text is used.
		if (!StringUtils.isEmpty(baseUrl) && projectId != null && issueId != null) {
			MelnevoProjectLinkProvider linkProvider = new MelnevoProjectLinkProvider(baseUrl, projectId);
			String tgaRatioLink = "[" +
					ratioPercentage +
					"|" +
					linkProvider.createIssuePerspectiveLink(issueId.getInternalId(), branch,
							hideResolvedFindingsInLink) + "]";
			jiraTableBuilder.withNonHeaderCell(tgaRatioLink);
		} else {
			jiraTableBuilder.withNonHeaderCell(ratioPercentage);
		}
	}

	private void setProjectName(String projectName) {
		// Pipes are escaped so that they don't split the cell; for example "A|B" becomes "A\|B"
		// with prefix "|A\|B|". The updater drops any old table line that starts with this prefix
		// before adding the new row.
		String escapedProjectName = StringUtils.escapeChars(projectName, CollectionUtils.asMap(
				Pair.createPair("|", "\\|")));
		this.projectSpecificLinePrefix = "|" + escapedProjectName + "|";
		jiraTableBuilder.withNonHeaderCell(escapedProjectName);
	}

	/**
	 * Returns the message line prefix that identifies a specific project. It is used to match a row in the Jira message
	 * to a specific project.
	 */
	public String getProjectSpecificLinePrefix() {
		return projectSpecificLinePrefix;
	}

	private void skipToNextLine() {
		jiraTableBuilder.withNewRow();
	}

	private void setFindingChurn(
			PublicProjectId projectId,
			String baseUrl,
			MelnevoIssueId issueId,
			@Nullable String branch,
			@NonNull FindingChurnList findingChurn,
			boolean hideResolvedFindingsInLink
	) {
		if (StringUtils.isEmpty(baseUrl) || projectId == null || issueId == null) {
			jiraTableBuilder.withNonHeaderCell(buildFindingChurnMessage(findingChurn));
			return;
		}

		MelnevoProjectLinkProvider linkProvider = new MelnevoProjectLinkProvider(baseUrl, projectId);
		String targetUrl = linkProvider.createIssuePerspectiveLink(
				issueId.getInternalId(),
				branch,
				hideResolvedFindingsInLink
		);
		jiraTableBuilder.withNonHeaderCell("[" + buildFindingChurnMessage(findingChurn) + "|" + targetUrl + "]");
	}

	private static String buildFindingChurnMessage(FindingChurnList findingChurn) {
		List<String> findingChanges = new ArrayList<>();
		// Only nonzero counts are listed, in this order. For example, 2 added, 0 in changed code
		// and 1 removed gives "2 added, 1 removed"; all zeros give "no change".
		appendMessageIfNotZero(findingChurn.getAddedFindings().size(), "added", findingChanges);
		appendMessageIfNotZero(findingChurn.getFindingsInChangedCode().size(), "in changed code", findingChanges);
		appendMessageIfNotZero(findingChurn.getRemovedFindings().size(), "removed", findingChanges);

		if (findingChanges.isEmpty()) {
			findingChanges.add("no change");
		}
		return StringUtils.concat(findingChanges, ", ");
	}

	private static void appendMessageIfNotZero(int size, String qualifier, List<String> messages) {
		if (size > 0) {
			messages.add(size + " " + qualifier);
		}
	}

	/** Returns this message as a formatted jira message. */
	public String toJiraMessage(boolean withMarker) {
		StringBuilder builder = new StringBuilder();
		// The updater asks for the marker only when writing the description field fresh, never for
		// custom fields or when merging into an existing table.
		if (withMarker) {
			builder.append(MELNEVO_MESSAGE_START_MARKER);
		}
		builder.append(jiraTableBuilder.build());

		return builder.toString();
	}

	/**
	 * Prepends the standard Melnevo header row to this message.
	 */
	public void prependStandardHeader() {
		// The new row is prepended first, so the three header cells form their own leading row
		// above the data row.
		jiraTableBuilder.withPrependedNewRow()
		                .withPrependedHeaderCell("Test Gap")
		                .withPrependedHeaderCell("Findings balance")
		                .withPrependedHeaderCell("Project name");
	}

	/** For testing only. */
	@TestOnly
	public static MelnevoJiraMessageRow messageForTesting(String projectName, String findingsContent, String testGapContent) {
		MelnevoJiraMessageRow melnevoJiraMessageRow = new MelnevoJiraMessageRow();
		melnevoJiraMessageRow.setProjectName(projectName);
		melnevoJiraMessageRow.jiraTableBuilder.withNonHeaderCell(findingsContent);
		melnevoJiraMessageRow.jiraTableBuilder.withNonHeaderCell(testGapContent);
		melnevoJiraMessageRow.skipToNextLine();
		return melnevoJiraMessageRow;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		MelnevoJiraMessageRow message = (MelnevoJiraMessageRow) o;
		// Equality and the hash depend only on the table builder; the line prefix is not compared.
		return Objects.equals(jiraTableBuilder, message.jiraTableBuilder);
	}

	@Override
	public int hashCode() {
		return Objects.hash(jiraTableBuilder);
	}

}
