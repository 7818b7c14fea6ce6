package com.melnevo.core.tfs.wiql;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A condition of a WIQL where clause. A clause may be empty: it then restricts nothing, is left out when combined with
 * other clauses and stays empty when negated (e.g. an exclusion filter without values excludes nothing).
 */
public interface WiqlWhereClause {

	/** Whether the clause restricts nothing. */
	boolean isEmpty();

	/** Returns the condition in WIQL (empty for an empty clause). */
	String toWiql();

	/** Whether all field names and values can be used in a query. */
	boolean isValid();

	/** Returns the negation of this clause; the negation of an empty clause is empty. */
	default WiqlWhereClause negated() {
		if (isEmpty()) {
			return this;
		}
		WiqlWhereClause negatedClause = this;
		return new WiqlWhereClause() {
			@Override
			public boolean isEmpty() {
				return false;
			}

			@Override
			public String toWiql() {
				return "NOT (" + negatedClause.toWiql() + ")";
			}

			@Override
			public boolean isValid() {
				return negatedClause.isValid();
			}

			@Override
			public WiqlWhereClause negated() {
				return negatedClause;
			}
		};
	}

	/** Returns the clause that restricts nothing. */
	static WiqlWhereClause empty() {
		return Combined.EMPTY;
	}

	/** Returns the condition that the field relates to the value by the operator. */
	static WiqlWhereClause simple(String field, IWiqlWhereOperator.EWiqlSimpleOperator operator, String value) {
		return new Simple(field, operator, value);
	}

	/**
	 * Returns the condition that the field relates to the values by the operator; it is empty if there are no
	 * values.
	 */
	static WiqlWhereClause collection(String field, IWiqlWhereOperator.EWiqlCollectionOperator operator,
			Collection<String> values) {
		if (values.isEmpty()) {
			return empty();
		}
		return new CollectionClause(field, operator, new ArrayList<>(new LinkedHashSet<>(values)));
	}

	/** Combines the clauses with the operator, leaving out empty ones; empty if all are empty. */
	static WiqlWhereClause combine(EWiqlWhereClauseCombinator combinator, Collection<WiqlWhereClause> clauses) {
		List<WiqlWhereClause> nonEmpty = clauses.stream().filter(clause -> !clause.isEmpty()).toList();
		if (nonEmpty.size() == 1) {
			return nonEmpty.get(0);
		}
		return new Combined(combinator, nonEmpty);
	}

	/** Condition on a field and one value. */
	record Simple(String field, IWiqlWhereOperator.EWiqlSimpleOperator operator, String value)
			implements WiqlWhereClause {

		@Override
		public boolean isEmpty() {
			return false;
		}

		@Override
		public String toWiql() {
			return SimpleWiqlBuilder.escapeFieldName(field) + " " + operator.toWiql() + " "
					+ SimpleWiqlBuilder.escapeValue(value);
		}

		@Override
		public boolean isValid() {
			return SimpleWiqlBuilder.isFieldNameValidForQuery(field) && SimpleWiqlBuilder.isValueValidForQuery(value);
		}
	}

	/** Condition on a field and several values. */
	record CollectionClause(String field, IWiqlWhereOperator.EWiqlCollectionOperator operator, List<String> values)
			implements WiqlWhereClause {

		@Override
		public boolean isEmpty() {
			return false;
		}

		@Override
		public String toWiql() {
			return SimpleWiqlBuilder.escapeFieldName(field) + " " + operator.toWiql() + " ("
					+ values.stream().map(SimpleWiqlBuilder::escapeValue).collect(Collectors.joining(", ")) + ")";
		}

		@Override
		public boolean isValid() {
			return SimpleWiqlBuilder.isFieldNameValidForQuery(field)
					&& values.stream().allMatch(SimpleWiqlBuilder::isValueValidForQuery);
		}
	}

	/** Clauses combined by a logical operator. */
	record Combined(EWiqlWhereClauseCombinator combinator, List<WiqlWhereClause> clauses) implements WiqlWhereClause {

		/** The empty clause. */
		private static final Combined EMPTY = new Combined(EWiqlWhereClauseCombinator.AND, List.of());

		@Override
		public boolean isEmpty() {
			return clauses.isEmpty();
		}

		@Override
		public String toWiql() {
			return clauses.stream().map(clause -> "(" + clause.toWiql() + ")")
					.collect(Collectors.joining(" " + combinator.toWiql() + " "));
		}

		@Override
		public boolean isValid() {
			return clauses.stream().allMatch(WiqlWhereClause::isValid);
		}
	}
}
