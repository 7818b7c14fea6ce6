package com.melnevo.core.tfs.wiql;

/** An operator of a WIQL where clause. */
public interface IWiqlWhereOperator {

	/** Returns the operator as written in WIQL. */
	String toWiql();

	/** Operators comparing a field with one value. */
	enum EWiqlSimpleOperator implements IWiqlWhereOperator {

		/** Equal. */
		EQUALS("="),

		/** Not equal. */
		NOT_EQUALS("<>"),

		/** Greater than. */
		GREATER(">"),

		/** Greater than or equal. */
		GREATER_OR_EQUAL(">="),

		/** Less than. */
		LESS("<"),

		/** Less than or equal. */
		LESS_OR_EQUAL("<="),

		/** The field (e.g. the tags) contains the value. */
		CONTAINS("CONTAINS"),

		/** The field contains the value as a whole word. */
		CONTAINS_WORDS("CONTAINS WORDS"),

		/** The path in the field is the value or lies below it (area and iteration paths). */
		UNDER("UNDER");

		private final String wiql;

		EWiqlSimpleOperator(String wiql) {
			this.wiql = wiql;
		}

		@Override
		public String toWiql() {
			return wiql;
		}
	}

	/** Operators comparing a field with a collection of values. */
	enum EWiqlCollectionOperator implements IWiqlWhereOperator {

		/** The field equals one of the values. */
		IN("IN"),

		/** The field equals none of the values. */
		NOT_IN("NOT IN");

		private final String wiql;

		EWiqlCollectionOperator(String wiql) {
			this.wiql = wiql;
		}

		@Override
		public String toWiql() {
			return wiql;
		}
	}
}
