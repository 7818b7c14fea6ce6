package com.melnevo.index.issues.jira;

import com.melnevo.commons.links.MelnevoLinkProvider;
import com.melnevo.commons.links.MelnevoProjectLinkProvider;
import com.melnevo.index.tracking.FindingChurnList;

import java.util.Collections;
import java.util.Objects;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Holds the Melnevo message for a single Jira issue.
 */
public class MelnevoJiraMessage {

	private JiraTableMarkdownBuilder jiraTableBuilder = new JiraTableMarkdownBuilder();

	/** Marker for the start of the Melnevo part of the message. */
	public static final String MELNEVO_MESSAGE_START_MARKER = "\r\n" + "Melnevo Info" + "\r\n" + "----" + "\r\n";

	/** Creates an empty message. */
	public MelnevoJiraMessage() {
	}

	/** Creates a copy of this {@link MelnevoJiraMessage}. */
	public MelnevoJiraMessage copy() {
		// The copy gets its own table builder, so later cells added to either message do not show
		// up in the other.
		return new MelnevoJiraMessage(jiraTableBuilder.copy());
	}

	private MelnevoJiraMessage(JiraTableMarkdownBuilder jiraTableBuilder) {
		this.jiraTableBuilder = jiraTableBuilder;
	}

	/** Add a cell containing the TGA ratio of a merge. */
	public void addTgaRatio(String lastMelnevoProjectAlias, String melnevoUrl, String issueKey, Double tgaRatio) {
		// A missing ratio still takes up a cell, so the columns of later cells in the row stay
		// aligned.
		if (tgaRatio == null) {
			jiraTableBuilder.withEmptyNonHeaderCell().withAdditionalCellSeparator();
			return;
		}

		// The ratio is a fraction and is shown as a percentage with two decimals: 0.8567 becomes
		// "85.67%". The decimal separator depends on the default locale.
		String cellContent = String.format("%.2f", tgaRatio * 100) + "%";

		// A link needs the URL, the issue key and the project alias. If any of them is missing,
		// the plain percentage is written instead.
		if (StringUtils.isEmpty(melnevoUrl) || StringUtils.isEmpty(issueKey)
				|| StringUtils.isEmpty(lastMelnevoProjectAlias)) {
			jiraTableBuilder.withNonHeaderCell(cellContent);
			return;
		}

		// Create markdown link [CONTENT_STRING|URL]
		MelnevoProjectLinkProvider linkProvider = new MelnevoProjectLinkProvider(melnevoUrl,
				lastMelnevoProjectAlias);
		String cellLink = "[" + cellContent + "|" + linkProvider.createIssuePerspectiveLink(issueKey) + "]";

		jiraTableBuilder.withNonHeaderCell(cellLink);
	}

	/** Add a cell containing the Project (or branch) name of a Melnevo project. */
	public void addProjectName(String lastMelnevoProjectAlias) {
		if (StringUtils.isEmpty(lastMelnevoProjectAlias)) {
			jiraTableBuilder.withEmptyNonHeaderCell();
			return;
		}

		// Escape '|', which separates Jira table cells.
		jiraTableBuilder
				.withNonHeaderCell(StringUtils.escapeChars(lastMelnevoProjectAlias, Collections.singletonList('|')));
	}

	/** Advance to the next line in the table. */
	public void skipToNextLine() {
		jiraTableBuilder.withNewRow();
	}

	/** Add a cell containing the findings churn data of a merge. */
	public void addFindingChurn(String lastMelnevoProjectAlias, String melnevoUrl, String issueKey,
			FindingChurnList findingChurn) {

		// A missing churn list gives an empty cell, which keeps the columns aligned.
		if (findingChurn == null) {
			jiraTableBuilder.withEmptyNonHeaderCell();
			return;
		}

		// Without a server URL no badge image can be built, so the counts are written as plain
		// text.
		if (StringUtils.isEmpty(melnevoUrl)) {
			jiraTableBuilder.withNonHeaderCell("Added: " + findingChurn.getAddedFindings().size() + ". "
					+ "Removed: " + findingChurn.getRemovedFindings().size() + ". " + "In changed code: "
					+ findingChurn.getFindingsInChangedCode().size() + ".");
			return;
		}

		MelnevoLinkProvider linkProvider = new MelnevoLinkProvider(melnevoUrl);

		// Create a static badge with all the finding numbers
		String markdownImageLink = "!"
				+ linkProvider.createStaticFindingsBadgeUrl(findingChurn.getAddedFindings().size(),
				findingChurn.getFindingsInChangedCode().size(), findingChurn.getRemovedFindings().size())
				+ "!";

		// The badge is shown on its own if there is no project or issue to link to.
		if (StringUtils.isEmpty(lastMelnevoProjectAlias) || StringUtils.isEmpty(issueKey)) {
			jiraTableBuilder.withNonHeaderCell(markdownImageLink);
			return;
		}

		String targetUrl = new MelnevoProjectLinkProvider(melnevoUrl, lastMelnevoProjectAlias)
				.createIssuePerspectiveLink(issueKey);

		// [IMG|URL]
		jiraTableBuilder.withNonHeaderCell("[" + markdownImageLink + "|" + targetUrl + "]");
	}

	/** Constructs the whole TS message. If {@code addMarker}, the {@link #MELNEVO_MESSAGE_START_MARKER} is prepended. */
	public String toJiraMessage(boolean addMarker) {
		StringBuilder builder = new StringBuilder();
		if (addMarker) {
			builder.append(MELNEVO_MESSAGE_START_MARKER);
		}

		builder.append(jiraTableBuilder.build());
		return builder.toString();
	}

	public void prependStandardHeader() {
		// Prepended cells go to the front of the row, so adding them in reverse order gives the
		// header "Project name | Findings balance | Test Gap".
		jiraTableBuilder.withPrependedNewRow().withPrependedHeaderCell("Test Gap")
				.withPrependedHeaderCell("Findings balance").withPrependedHeaderCell("Project name");
	}

	/**
	 * Builds the whole table just to check whether the result is empty.
	 */
	public boolean isEmpty() {
		return jiraTableBuilder.build().isEmpty();
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		MelnevoJiraMessage that = (MelnevoJiraMessage) o;
		return Objects.equals(jiraTableBuilder, that.jiraTableBuilder);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(jiraTableBuilder);
	}
}
