package com.melnevo.core.analysis.configuration.model.option;

/**
 * The kind of patterns an option holds.
 */
public enum EPatternType {

	/** Ant patterns (e.g. {@code **}{@code /*.java}). */
	ANT,

	/** Regular expressions. */
	REGEX
}
