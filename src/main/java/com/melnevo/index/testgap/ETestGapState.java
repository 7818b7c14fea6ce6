package com.melnevo.index.testgap;

import java.util.List;

/**
 * The state of a method in a test gap assessment. Which states occur depends on the assessment type: a test gap
 * assessment distinguishes unchanged methods and tested, untested added and untested changed methods; an
 * execution-only assessment only executed and not executed ones; a churn assessment unchanged, added and changed
 * ones (the latter two as {@link #UNTESTED_ADDITION} and {@link #UNTESTED_CHANGE}).
 */
public enum ETestGapState {

	/** The method did not change in the considered time frame. */
	UNCHANGED("Unchanged"),

	/** The method was added or changed and tested after its last change. */
	TESTED_CHURN("Tested churn"),

	/** The method was added and not tested after its last change. */
	UNTESTED_ADDITION("Untested addition"),

	/** The method was changed and not tested after its last change. */
	UNTESTED_CHANGE("Untested change"),

	/** The method was executed in the considered time frame. */
	EXECUTED("Executed"),

	/** The method was not executed in the considered time frame. */
	NOT_EXECUTED("Not executed"),

	/** No state applies, e.g. for elements that are no methods. */
	NA("Not available");

	/**
	 * The order in which the states decide comparisons of state distributions: test gaps first, then the other
	 * states.
	 */
	public static final List<ETestGapState> TESTGAP_SORT_ORDER = List.of(UNTESTED_CHANGE, UNTESTED_ADDITION,
			NOT_EXECUTED, TESTED_CHURN, EXECUTED, UNCHANGED, NA);

	private final String shortDescription;

	ETestGapState(String shortDescription) {
		this.shortDescription = shortDescription;
	}

	/** Returns a short human-readable description of the state. */
	public String getShortDescription() {
		return shortDescription;
	}

	/** Returns whether the state is a test gap, i.e. an untested addition or change. */
	public boolean isTestGap() {
		return this == UNTESTED_ADDITION || this == UNTESTED_CHANGE;
	}

	/** Returns whether the state marks a method that was added or changed. */
	public boolean isChurn() {
		return this == TESTED_CHURN || isTestGap();
	}
}
