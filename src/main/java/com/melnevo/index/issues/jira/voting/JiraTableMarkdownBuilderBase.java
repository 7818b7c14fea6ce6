package com.melnevo.index.issues.jira.voting;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Builds a table in Jira's wiki markup row by row: header cells are written as {@code ||content}, data cells as
 * {@code |content}, and each row is closed by the separator of its last cell. Rows are separated by line breaks; a row
 * ended with {@link #withNewRow()} is followed by a line break even if no further row is started. How header cells
 * look differs between Jira deployments (see the subclasses).
 */
public abstract class JiraTableMarkdownBuilderBase {

	private static final String HEADER_SEPARATOR = "||";

	private static final String CELL_SEPARATOR = "|";

	/** The rows, each a list of rendered cells (separator and content). */
	private final List<List<String>> rows = new ArrayList<>();

	/** Creates an empty table. */
	protected JiraTableMarkdownBuilderBase() {
		rows.add(new ArrayList<>());
	}

	/** Returns the content of a header cell as this kind of Jira shows it. */
	protected abstract String formatHeaderContent(String content);

	/** Returns a new builder of the same kind. */
	protected abstract JiraTableMarkdownBuilderBase createEmpty();

	/** Appends a data cell to the current row. */
	public JiraTableMarkdownBuilderBase withNonHeaderCell(String content) {
		rows.getLast().add(CELL_SEPARATOR + content);
		return this;
	}

	/** Appends an empty data cell (a blank, as Jira drops empty cells) to the current row. */
	public JiraTableMarkdownBuilderBase withEmptyNonHeaderCell() {
		return withNonHeaderCell(" ");
	}

	/** Appends a further empty cell boundary to the current row. */
	public JiraTableMarkdownBuilderBase withAdditionalCellSeparator() {
		return withEmptyNonHeaderCell();
	}

	/** Ends the current row; following cells go into a new row. */
	public JiraTableMarkdownBuilderBase withNewRow() {
		rows.add(new ArrayList<>());
		return this;
	}

	/** Inserts a new empty row before all others; prepended header cells go into it. */
	public JiraTableMarkdownBuilderBase withPrependedNewRow() {
		rows.addFirst(new ArrayList<>());
		return this;
	}

	/** Inserts a header cell at the start of the first row. */
	public JiraTableMarkdownBuilderBase withPrependedHeaderCell(String content) {
		rows.getFirst().addFirst(HEADER_SEPARATOR + formatHeaderContent(content));
		return this;
	}

	/** Returns the table in wiki markup. */
	public String build() {
		return rows.stream().map(JiraTableMarkdownBuilderBase::renderRow).collect(Collectors.joining("\n"));
	}

	/** Renders the cells of a row followed by the separator of its last cell. */
	private static String renderRow(List<String> cells) {
		if (cells.isEmpty()) {
			return "";
		}
		String last = cells.getLast();
		return String.join("", cells) + (last.startsWith(HEADER_SEPARATOR) ? HEADER_SEPARATOR : CELL_SEPARATOR);
	}

	/** Returns an independent copy of this builder. */
	public JiraTableMarkdownBuilderBase copy() {
		JiraTableMarkdownBuilderBase copy = createEmpty();
		copy.rows.clear();
		rows.forEach(row -> copy.rows.add(new ArrayList<>(row)));
		return copy;
	}

	@Override
	public boolean equals(Object other) {
		return other != null && other.getClass() == getClass() && rows.equals(((JiraTableMarkdownBuilderBase) other).rows);
	}

	@Override
	public int hashCode() {
		return Objects.hash(getClass(), rows);
	}
}
