package com.melnevo.index.report.parser;

import com.fasterxml.jackson.annotation.JsonMerge;

import jakarta.xml.bind.annotation.XmlElement;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.commons.regex.Patterns;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

import tools.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import tools.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import tools.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import tools.jackson.dataformat.xml.annotation.JacksonXmlText;

/**
 * Information of a JQAssistant report in XML format.
 */
@JacksonXmlRootElement(localName = "jqassistant-report")
public class JQAssistantReport {

	/**
	 * These are the XML element and attribute names that the Jackson mappings below use.
	 */
	private static final String GROUP_ELEMENT = "group";
	private static final String CONSTRAINT_ELEMENT = "constraint";
	private static final String CONCEPT_ELEMENT = "concept";
	private static final String COLUMN_ELEMENT = "column";
	private static final String COLUMNS_ELEMENT = "columns";
	private static final String DESCRIPTION_ELEMENT = "description";
	private static final String RESULT_ELEMENT = "result";
	private static final String ROW_ELEMENT = "row";
	private static final String ROWS_ELEMENT = "rows";
	private static final String SOURCE_ELEMENT = "source";
	private static final String STATUS_ELEMENT = "status";
	private static final String VALUE_ELEMENT = "value";
	private static final String HIDDEN_ELEMENT = "hidden";
	private static final String SUPPRESSION_ELEMENT = "suppression";
	private static final String REASON_ELEMENT = "reason";

	private static final String ID_ATTRIBUTE = "id";
	private static final String PRIMARY_ATTRIBUTE = "primary";
	private static final String NAME_ATTRIBUTE = "name";
	private static final String FILE_NAME_ATTRIBUTE = "fileName";
	private static final String START_LINE_ATTRIBUTE = "startLine";
	private static final String END_LINE_ATTRIBUTE = "endLine";

	/**
	 * These are the status texts matched by Status. The comparison is exact and case-sensitive.
	 */
	private static final String FAILURE = "failure";
	private static final String WARNING = "warning";

	/** Concepts can be grouped. */
	@JacksonXmlElementWrapper(useWrapping = false)
	@JsonMerge
	@XmlElement(name = GROUP_ELEMENT)
	private Set<Group> groups;

	/** The constraints that are not part of a group */
	@JacksonXmlElementWrapper(useWrapping = false)
	@JsonMerge
	@XmlElement(name = CONSTRAINT_ELEMENT)
	private @Nullable Set<Element> constraints;

	/** The concepts that are not part of a group */
	@JacksonXmlElementWrapper(useWrapping = false)
	@JsonMerge
	@XmlElement(name = CONCEPT_ELEMENT)
	private @Nullable Set<Element> concepts;

	/**
	 * Collects all the constraints and concepts from the report so that they can either be used as the
	 * constraint/concept description or metric assessments.
	 */
	public JQAssistantElements getElements() {
		// Elements from nested groups are merged with top-level ones. Elements without a result
		// are dropped at both levels.
		JQAssistantElements groupedElements = collectConstraintsAndConcepts(groups);
		return new JQAssistantElements(
				CollectionUtils.unionSet(filterElementsWithNullResult(CollectionUtils.emptyIfNull(constraints)),
						groupedElements.constraints()),
				CollectionUtils.unionSet(filterElementsWithNullResult(CollectionUtils.emptyIfNull(concepts)),
						groupedElements.concepts())
		);
	}

	/**
	 * Recursively collects all the constraints and concepts from a set of groups.
	 */
	private static JQAssistantElements collectConstraintsAndConcepts(Set<Group> groups) {
		// Null means the report, or a group, had no nested group element.
		if (groups == null) {
			return new JQAssistantElements(Collections.emptySet(), Collections.emptySet());
		}
		Set<Element> constraints = new HashSet<>();
		Set<Element> concepts = new HashSet<>();
		for (Group group : groups) {
			// Null entries are skipped, since the unwrapped set can hold them when deserializing.
			if (group == null) {
				continue;
			}
			constraints.addAll(filterElementsWithNullResult(group.getConstraints()));
			concepts.addAll(filterElementsWithNullResult(group.getConcepts()));
			// Recursion follows nesting depth. Sub-group results are merged into this level's
			// sets.
			JQAssistantElements subGroupConstraintsAndConcepts = collectConstraintsAndConcepts(group.getGroups());
			constraints.addAll(subGroupConstraintsAndConcepts.constraints());
			concepts.addAll(subGroupConstraintsAndConcepts.concepts());
		}
		return new JQAssistantElements(constraints, concepts);
	}

	private static Set<Element> filterElementsWithNullResult(Set<Element> elements) {
		// Elements without a result element have nothing to assess, so they are excluded
		// everywhere.
		return elements.stream().filter(element -> element.getResult() != null).collect(Collectors.toSet());
	}

	/** See {@link #getElements()} */
	public record JQAssistantElements(Set<Element> constraints, Set<Element> concepts) {
	}

	private static class Group {
		@JacksonXmlElementWrapper(useWrapping = false)
		@JsonMerge
		@XmlElement(name = GROUP_ELEMENT)
		private Set<Group> groups;

		@JacksonXmlElementWrapper(useWrapping = false)
		@JsonMerge
		@XmlElement(name = CONSTRAINT_ELEMENT)
		private Set<Element> constraints;

		@JacksonXmlElementWrapper(useWrapping = false)
		@JsonMerge
		@XmlElement(name = CONCEPT_ELEMENT)
		private Set<Element> concepts;

		private Set<Element> getConstraints() {
			if (constraints != null) {
				return Collections.unmodifiableSet(constraints);
			}
			return Collections.emptySet();
		}

		private Set<Element> getConcepts() {
			if (concepts != null) {
				return Collections.unmodifiableSet(concepts);
			}
			return Collections.emptySet();
		}

		private Set<Group> getGroups() {
			return groups;
		}
	}

	/** A JQAssistant element (e.g. concept or constraint). */
	public static class Element {

		@JacksonXmlProperty(localName = ID_ATTRIBUTE, isAttribute = true)
		private String id;

		@JacksonXmlProperty(localName = DESCRIPTION_ELEMENT)
		private Description description;

		@JacksonXmlProperty(localName = RESULT_ELEMENT)
		private Result result;

		@JacksonXmlProperty(localName = STATUS_ELEMENT)
		private Status status;

		public String getId() {
			return id;
		}

		public String getDescription() {
			// This throws if the element had no description.
			return description.getText();
		}

		public Result getResult() {
			return result;
		}

		public @Nullable Status getStatus() {
			return status;
		}
	}

	private static class Description {

		@JacksonXmlText
		private String text;

		public String getText() {
			return JQAssistantReport.normalizeString(text);
		}
	}

	/** The JQAssistant status of elements like concepts or constraints */
	public static class Status {

		@JacksonXmlText
		private String text;

		/**
		 * Returns true if the status is WARNING.
		 */
		public boolean isWarning() {
			return WARNING.equals(text);
		}

		/**
		 * Returns true if the status is FAILURE.
		 */
		public boolean isFailure() {
			return FAILURE.equals(text);
		}

		/**
		 * Returns true if the status is WARNING or FAILURE.
		 */
		public boolean isWarningOrFailure() {
			return isWarning() || isFailure();
		}
	}

	/** A JQAssistant result */
	public static class Result {

		@JacksonXmlProperty(localName = COLUMNS_ELEMENT)
		private Columns columns;

		@JacksonXmlProperty(localName = ROWS_ELEMENT)
		private Rows rows;

		/**
		 * Returns the <code>row</code> elements of the report that have an entry in the primary column.
		 */
		public Set<Row> getRows() {
			int primaryColumnIndex = getPrimaryColumnIndex();
			// With no columns there is no primary column, so no rows are returned.
			if (primaryColumnIndex == -1) {
				return new HashSet<>();
			}
			Set<Row> resultRows = new HashSet<>();
			// This throws a NullPointerException if the result has columns but no rows element.
			for (Row row : rows.getRows()) {
				if (row == null || row.getColumns() == null) {
					continue;
				}
				// A row with fewer columns than the primary index makes get throw rather than skip
				// the row.
				RowColumn column = row.getColumns().get(primaryColumnIndex);
				if (column == null) {
					continue;
				}
				resultRows.add(row);
			}
			return resultRows;
		}

		/**
		 * Returns the index of the primary column.
		 */
		public int getPrimaryColumnIndex() {
			if (columns == null) {
				return -1;
			}
			return columns.getPrimaryColumnIndex();
		}
	}

	private static class Columns {

		@JacksonXmlElementWrapper(useWrapping = false)
		@XmlElement(name = COLUMN_ELEMENT)
		private List<Column> columns;

		@JacksonXmlProperty(localName = PRIMARY_ATTRIBUTE, isAttribute = true)
		private @Nullable String primaryColumnName;

		/**
		 * Returns the index of the primary column. Note that multiple columns might be primary columns which is not
		 * supported by this method.
		 */
		public int getPrimaryColumnIndex() {
			if (columns == null) {
				return -1;
			} else {
				// When the primary attribute is missing, or names no existing column, column 0 is
				// used.
				if (primaryColumnName == null) {
					return 0; // use the first column by default as primary column
				}
				for (int i = 0; i < columns.size(); i++) {
					Column column = columns.get(i);
					// Column texts are compared after normalization, so a name containing markdown
					// symbols may no longer match.
					if (primaryColumnName.equals(column.getText())) {
						return i;
					}
				}
			}
			return 0; // use the first column by default as primary column
		}
	}

	private static class Column {
		@JacksonXmlProperty(localName = PRIMARY_ATTRIBUTE, isAttribute = true)
		private String primary;
		@JacksonXmlText
		private @Nullable String text;

		public @Nullable String getText() {
			return JQAssistantReport.normalizeString(text);
		}
	}

	private static class Rows {
		@JacksonXmlElementWrapper(useWrapping = false)
		@XmlElement(name = ROW_ELEMENT)
		private List<Row> rows;

		public List<Row> getRows() {
			return rows;
		}
	}

	/** A row in a JQAssistant {@link Result} */
	public static class Row {

		@JacksonXmlElementWrapper(useWrapping = false)
		@XmlElement(name = COLUMN_ELEMENT)
		private List<RowColumn> columns;

		@JacksonXmlProperty(localName = "key", isAttribute = true)
		private @Nullable String key;

		@JacksonXmlProperty(localName = STATUS_ELEMENT)
		private @Nullable Status status;

		@JacksonXmlProperty(localName = HIDDEN_ELEMENT)
		private @Nullable Hidden hidden;

		public List<RowColumn> getColumns() {
			return columns;
		}

		public @Nullable Status getStatus() {
			return status;
		}

		public @Nullable Hidden getHidden() {
			return hidden;
		}

		/**
		 * Returns the referenced source code file or null if none was given.
		 */
		public @Nullable Source getSource(int primaryColumnIndex) {
			// The index is not range-checked. Callers must pass a valid primary column index.
			if (columns == null) {
				return null;
			}

			return columns.get(primaryColumnIndex).getSource();
		}

		public @Nullable String getKey() {
			return key;
		}

		/** Returns the value of the column with index columnIndex. */
		public String getValue(int columnIndex) {
			return columns.get(columnIndex).getValue();
		}

		/* Returns the column names and their values in a map. */
		public Map<String, String> getProperties() {
			Map<String, String> properties = new HashMap<>();
			// Duplicate column names keep the last value.
			for (RowColumn rowColumn : getColumns()) {
				properties.put(rowColumn.getColumnName(), rowColumn.getValue());
			}
			return properties;
		}

	}

	/**
	 * A column within a {@link Row} of a {@link Result}.
	 */
	private static class RowColumn {

		@JacksonXmlProperty(localName = NAME_ATTRIBUTE, isAttribute = true)
		private String columnName;

		@JacksonXmlProperty(localName = SOURCE_ELEMENT)
		private Source source;

		@JacksonXmlProperty(localName = VALUE_ELEMENT)
		private String value;

		public String getColumnName() {
			return JQAssistantReport.normalizeString(columnName);
		}

		public Source getSource() {
			return source;
		}

		public String getValue() {
			return JQAssistantReport.normalizeString(value);
		}
	}

	/**
	 * A source file associated with a {@link RowColumn}.
	 */
	public static class Source {

		@JacksonXmlProperty(localName = FILE_NAME_ATTRIBUTE, isAttribute = true)
		private String fileName;

		@JacksonXmlProperty(localName = START_LINE_ATTRIBUTE, isAttribute = true)
		private String startLine;

		@JacksonXmlProperty(localName = END_LINE_ATTRIBUTE, isAttribute = true)
		private String endLine;

		public String getFileName() {
			return JQAssistantReport.normalizeString(fileName);
		}

		public String getStartLine() {
			return JQAssistantReport.normalizeString(startLine);
		}

		public String getEndLine() {
			return JQAssistantReport.normalizeString(endLine);
		}
	}

	public static class Hidden {
		@JacksonXmlProperty(localName = SUPPRESSION_ELEMENT)
		private @Nullable Suppression suppression;

		/** Returns the suppression reason or null if no suppression was given. */
		public @Nullable String getSuppressionReason() {
			if (suppression == null) {
				return null;
			}
			return suppression.getReason();
		}
	}

	private static class Suppression {

		@JacksonXmlProperty(localName = REASON_ELEMENT)
		private @Nullable String reason;

		public @Nullable String getReason() {
			return JQAssistantReport.normalizeString(reason);
		}
	}

	/**
	 * Every run of whitespace becomes a single space, then markdown-relevant symbols are escaped,
	 * so the text can be shown in markdown. For example, "a\n  b" becomes "a b". Null stays null.
	 */
	private static @Nullable String normalizeString(String text) {
		if (text == null) {
			return null;
		}
		return MarkupUtils.escapeMarkdownRelevantSymbols(StringUtils.replaceAll(text, Patterns.WHITESPACE, " "));
	}
}
