package com.melnevo.core.tfs.wiql;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds simple WIQL queries ({@code SELECT ... FROM ... WHERE ... ORDER BY ...}) for the work item tracking of Azure
 * DevOps / TFS. The where clauses are joined with AND. Field names are put into square brackets, values into single
 * quotes; characters that could break the query are removed.
 */
public class SimpleWiqlBuilder {

	/** Characters that must not occur in field names. */
	private static final char[] FORBIDDEN_FIELD_NAME_CHARACTERS = { ',', ';', '\'', '`', ':', '~', '/', '\\', '*', '|',
			'?', '"', '&', '%', '$', '!', '+', '=', '(', ')', '[', ']', '{', '}', '<', '>' };

	private final Set<String> selectFields = new LinkedHashSet<>();

	private String fromTable = "WorkItems";

	private final List<WiqlWhereClause> wheres = new ArrayList<>();

	private final List<String> orderBys = new ArrayList<>();

	/** Adds fields to the SELECT part. */
	public SimpleWiqlBuilder select(String... fields) {
		return select(List.of(fields));
	}

	/** Adds fields to the SELECT part. */
	public SimpleWiqlBuilder select(Collection<String> fields) {
		selectFields.addAll(fields);
		return this;
	}

	/** Sets the table (default: WorkItems). */
	public SimpleWiqlBuilder from(String table) {
		fromTable = table;
		return this;
	}

	/** Adds where clauses (joined with AND; empty clauses are left out). */
	public SimpleWiqlBuilder where(WiqlWhereClause... clauses) {
		wheres.addAll(List.of(clauses));
		return this;
	}

	/** Adds a sort field. */
	public SimpleWiqlBuilder orderBy(boolean ascending, String fieldName) {
		orderBys.add(escapeFieldName(fieldName) + (ascending ? " ASC" : " DESC"));
		return this;
	}

	/** Whether the query can be built without invalid or harmful parts. */
	public boolean validate() {
		return !selectFields.isEmpty() && !StringUtils.isEmpty(fromTable) && isFieldNameValidForQuery(fromTable)
				&& selectFields.stream().allMatch(SimpleWiqlBuilder::isFieldNameValidForQuery)
				&& wheres.stream().allMatch(WiqlWhereClause::isValid);
	}

	/** Returns the query. */
	public String build() {
		StringBuilder builder = new StringBuilder("SELECT ");
		builder.append(selectFields.stream().map(SimpleWiqlBuilder::escapeFieldName).collect(Collectors.joining(", ")));
		builder.append(" FROM ").append(fromTable);
		WiqlWhereClause where = WiqlWhereClause.combine(EWiqlWhereClauseCombinator.AND, wheres);
		if (!where.isEmpty()) {
			builder.append(" WHERE ").append(where.toWiql());
		}
		if (!orderBys.isEmpty()) {
			builder.append(" ORDER BY ").append(String.join(", ", orderBys));
		}
		return builder.toString();
	}

	@Override
	public String toString() {
		return build();
	}

	/** Whether the field name contains no characters that break a query. */
	public static boolean isFieldNameValidForQuery(String fieldName) {
		return StringUtils.containsNone(fieldName, FORBIDDEN_FIELD_NAME_CHARACTERS);
	}

	/** Whether the value contains no quotes. */
	public static boolean isValueValidForQuery(String value) {
		return StringUtils.containsNone(value, "'\"");
	}

	/** Quotes the value, removing quotes from it. */
	static String escapeValue(String value) {
		return "'" + StringUtils.remove(StringUtils.remove(value, "'"), "\"") + "'";
	}

	/** Puts the field name into brackets, removing forbidden characters. */
	static String escapeFieldName(String fieldName) {
		String cleaned = fieldName;
		for (char forbidden : FORBIDDEN_FIELD_NAME_CHARACTERS) {
			cleaned = StringUtils.remove(cleaned, forbidden);
		}
		return "[" + cleaned + "]";
	}
}
