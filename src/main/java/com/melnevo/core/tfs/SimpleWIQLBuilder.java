package com.melnevo.core.tfs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.solmerio.lib.commons.collections.Pair;

/**
 * A builder class for simple WIQL queries. The given object is mutable and calls to filter criteria methods can be chained.
 * <p>
 * This implementation is currently simplified and CaSe SeNsItIvE.
 */
public class SimpleWIQLBuilder {

	/**
	 * The set of fields to select. These are put inside square brackets which allows to write fields with a dot in them
	 * ({@code System.Id}) instead of the usual {@code System_Id}.
	 */
	private final Set<String> selectFields = new LinkedHashSet<>();

	/**
	 * Forbidden characters are removed from field names before they are put inside square brackets, and field names
	 * containing any of them are rejected by the validation.
	 */
	private static final char[] FORBIDDEN_FIELD_NAME_CHARACTERS = new char[]{',', ';', '\'', '`', ':', '~', '/', '\\',
			'*', '|', '?', '"', '&', '%', '$', '!', '+', '=', '(', ')', '[', ']', '{', '}', '<', '>'};

	/** The table to select from, eg. WorkItems */
	private String fromTable;

	/**
	 * The WIQL where clauses. These define the filter criteria that work items must match to be included in the result.
	 */
	private final Set<WIQLWhereClause> wheres = new LinkedHashSet<>();

	/** The WIQL order by. */
	private final List<Pair<Boolean, String>> orderBys = new ArrayList<>();

	/** Add the given fields to the SELECT statement. */
	public SimpleWIQLBuilder select(String... fields) {
		// A LinkedHashSet keeps the first-added order of fields and drops duplicates, so selecting
		// the same field twice yields it only once.
		selectFields.addAll(List.of(fields));
		return this;
	}

	/** Add the given fields to the SELECT statement. */
	public SimpleWIQLBuilder select(Collection<String> fields) {
		selectFields.addAll(fields);
		return this;
	}

	/** Sets the from statement. */
	public SimpleWIQLBuilder from(String from) {
		this.fromTable = from;
		return this;
	}

	/** Adds the where clause to the query. */
	public SimpleWIQLBuilder where(WIQLWhereClause... whereClause) {
		wheres.addAll(List.of(whereClause));
		return this;
	}

	/**
	 * Adds the order by to the query.
	 *
	 * @param ascending if true, ascending order will be used, otherwise descending order will be used
	 * @param fieldName the field that will be sorted by
	 */
	public SimpleWIQLBuilder orderBy(boolean ascending, String fieldName) {
		orderBys.add(new Pair<>(ascending, fieldName));
		return this;
	}

	/**
	 * Validates the state of this builder instance and its dependencies and returns true if the contained state is valid
	 * and the builder {@link #toString} method won't produce invalid or potentially harmful/illegal WIQL queries.
	 * <p>
	 * The validation operation does not guarantee that a TFS WIQL query made up from this instance will lead to a valid
	 * result. Whether an actual query leads to valid results depends on the TFS configuration, the provided lookup values
	 * and other factors that we do not validate.
	 * <p>
	 * The current implementation is strict and also requires query fields to be non-empty.
	 *
	 * @return true if the instance is valid for building queries, false otherwise.
	 */
	public boolean validate() {
		// The select fields and the from table are checked for forbidden characters. Where clauses
		// that would not be printed count as valid.
		return !selectFields.isEmpty() && selectFields.stream().allMatch(SimpleWIQLBuilder::isFieldNameValidForQuery)
				&& fromTable != null && !fromTable.isEmpty()
				&& isFieldNameValidForQuery(fromTable) && wheres.stream().allMatch(WIQLWhereClause::validate);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Select ");
		builder.append(concatSelectFields(selectFields));
		builder.append(" from ");
		builder.append(fromTable);
		String whereClauses = concatWhereClauses(wheres);
		// With no printable where clauses the Where keyword is left out entirely, so clauses with
		// empty values vanish instead of producing an empty condition.
		if (!whereClauses.isEmpty()) {
			builder.append(" Where ");
			builder.append(whereClauses);
		}
		if (!orderBys.isEmpty()) {
			builder.append(" ORDER BY ");
			builder.append(concatOrderBys(orderBys));
		}
		return builder.toString();
	}

	/** Puts the names of the select fields into square brackets and concatenates them. */
	private static String concatSelectFields(Collection<String> selectFields) {
		// Select fields are stripped of forbidden characters and bracketed, like order-by and
		// where field names.
		return selectFields.stream().map(SimpleWIQLBuilder::escapeFieldName).collect(Collectors.joining(", "));
	}

	/** Concatenates the ORDER BY statements. */
	private static String concatOrderBys(List<Pair<Boolean, String>> orderBys) {
		// Example: orderBy(false, "System.Id") renders as "[System.Id] Desc".
		return orderBys.stream().map(pair -> escapeFieldName(pair.getSecond()) + " " + orderByToString(pair.getFirst()))
				.collect(Collectors.joining(", "));
	}

	/** Translates the order by boolean into the WIQL equivalent. */
	private static String orderByToString(boolean ascending) {
		return ascending ? "Asc" : "Desc";
	}

	/** Concatenate all where clauses. Not all clauses must be printed. */
	private static String concatWhereClauses(Collection<WIQLWhereClause> whereClauses) {
		// Clauses are joined with AND in insertion order; for example two clauses give "[A] = 'x'
		// AND [B] in ('y')".
		return whereClauses.stream().filter(WIQLWhereClause::shouldPrint).map(WIQLWhereClause::toString)
				.collect(Collectors.joining(" AND "));
	}

	/** Ensures that the given field name does not contain characters that will not work in a TFS query. */
	public static boolean isFieldNameValidForQuery(String fieldName) {
		// A null field name passes this check under Apache Commons semantics.
		return StringUtils.containsNone(fieldName, FORBIDDEN_FIELD_NAME_CHARACTERS);
	}

	/** Ensures that the given value does not contain characters that will not work in a TFS query. */
	public static boolean isValueValidForQuery(String value) {
		// NOTE: Using Apache Commons StringUtils which does handle null values correctly with containsNone (unlike SolmeRio
		// StringUtils).
		return StringUtils.containsNone(value, "'\"");
	}

	/**
	 * Escapes the given value value (value part of the where expression) for use in the WIQL query. Dangerous characters
	 * are stripped from the input value.
	 */
	private static String escapeValue(String value) {
		// Remove single and double quotes.
		value = StringUtils.remove(value, "'");
		// Quotes are removed, not escaped, so "O'Neil" becomes 'ONeil' in the query.
		value = StringUtils.remove(value, "\"");
		return "'" + value + "'";
	}

	/**
	 * Escapes the given field name for use in the WIQL query. Dangerous characters are stripped from the input field name.
	 */
	private static String escapeFieldName(String fieldName) {
		// Every forbidden character is stripped, so "a[b]" becomes "[ab]".
		for (char forbiddenCharacter : FORBIDDEN_FIELD_NAME_CHARACTERS) {
			fieldName = StringUtils.remove(fieldName, forbiddenCharacter);
		}
		return "[" + fieldName + "]";
	}

	/** Represents a where clause in a TFS WIQL query. */
	public static class WIQLWhereClause {

		/** The key the values should be compared to */
		protected String field;

		/** The value to compare to */
		private String value;

		/** The operator to use for the comparison */
		protected EWQILWhereOperator operator;

		/** Constructor */
		public WIQLWhereClause(String field, EWQILWhereOperator operator, String value) {
			this.field = field;
			this.operator = operator;
			this.value = value;
		}

		/** Constructor for sub classes that need different in the {@link #printValue()} method. */
		protected WIQLWhereClause() {
			// this allows subclasses to have their own fields
		}

		/** Return false if this clause should not be printed in the build query, e.g. it contains no results. */
		protected boolean shouldPrint() {
			// A null or empty value suppresses the clause instead of comparing against an empty
			// string.
			return value != null && !value.isEmpty();
		}

		@Override
		public String toString() {
			return escapeFieldName(field) + " " + operator + " " + printValue();
		}

		/**
		 * Prints only the value part of the where clause. This is a separate part to avoid duplicating the toString logic in
		 * {@link WIQLWhereInClause} and {@link WIQLWhereComplexOrClause}.
		 *
		 * @see #toString()
		 */
		protected String printValue() {
			return escapeValue(value);
		}

		/**
		 * Validates the content of this where clause and returns true if the provided {@link #field} and {@link #value} have
		 * a state that won't result in invalid or potentially harmful/illegal WIQL queries.
		 */
		public boolean validate() {
			// Clauses that will not be printed are treated as valid, so empty filters never fail
			// validation.
			return !shouldPrint() || (isFieldNameValidForQuery(field) && isValueValidForQuery(value));
		}
	}

	/** Represents a where clause using the in operator in a TFS WIQL query. */
	public static class WIQLWhereInClause extends WIQLWhereClause {

		/** The values to compare to. */
		protected Set<String> values;

		/** Constructor */
		public WIQLWhereInClause(String field, Collection<String> values) {
			this.field = field;
			this.operator = EWQILWhereOperator.IN;
			// The values are copied into a LinkedHashSet, which drops duplicates and keeps input
			// order. A null collection throws here.
			this.values = new LinkedHashSet<>(values);
		}

		@Override
		protected String printValue() {
			// Example: values a and b render as "('a', 'b')".
			return "(" + values.stream().map(SimpleWIQLBuilder::escapeValue).collect(Collectors.joining(", ")) + ")";
		}

		@Override
		protected boolean shouldPrint() {
			return values != null && !values.isEmpty();
		}

		@Override
		public boolean validate() {
			return !shouldPrint() || (isFieldNameValidForQuery(field) && values.stream()
					.allMatch(SimpleWIQLBuilder::isValueValidForQuery));
		}
	}

	/** Represents a where clause that combines one comparison per value with OR in a TFS WIQL query. */
	public static class WIQLWhereComplexOrClause extends WIQLWhereClause {

		/** The values to compare to. */
		protected Set<String> values;

		/** Constructor */
		public WIQLWhereComplexOrClause(String field, EWQILWhereOperator operator, Collection<String> values) {
			this.field = field;
			this.operator = operator;
			this.values = new LinkedHashSet<>(values);
		}

		// Would be better to split out the common part with WIQLWhereClause in an extra class, both to prevent
		// developer errors (e.g. if you instantiate this class directly, printValue() returns wrong result)
		// and for readability.
		@Override
		public String toString() {
			// Each value becomes its own comparison, for example "([System.AreaPath] under 'X' OR
			// [System.AreaPath] under 'Y')".
			String result = values.stream().map(value -> new WIQLWhereClause(field, operator, value))
					.map(WIQLWhereClause::toString).collect(Collectors.joining(" OR "));
			return "(" + result + ")";
		}

		@Override
		protected boolean shouldPrint() {
			return values != null && !values.isEmpty();
		}

		@Override
		public boolean validate() {
			return !shouldPrint() || (isFieldNameValidForQuery(field) && values.stream()
					.allMatch(SimpleWIQLBuilder::isValueValidForQuery));
		}
	}

	/**
	 * Operator by which to compare given values.
	 */
	public enum EWQILWhereOperator {
		/**
		 * The toString of each constant is its WIQL operator text, which is written straight into
		 * the query.
		 */
		EQ("="), NEQ("<>"), GT(">"), GE(">="), LT("<"), LE("<="), IN("in"), NOT_IN("not in"), UNDER("under");

		private final String value;

		EWQILWhereOperator(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return this.value;
		}
	}

}
