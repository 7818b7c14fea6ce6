package com.melnevo.core.tfs.wiql;

/** The logical operators with which WIQL where clauses are combined. */
public enum EWiqlWhereClauseCombinator {

	/** All clauses must hold. */
	AND,

	/** One of the clauses must hold. */
	OR;

	/** Returns the keyword in WIQL. */
	public String toWiql() {
		return name();
	}
}
