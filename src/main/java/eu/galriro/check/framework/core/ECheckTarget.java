package eu.galriro.check.framework.core;

/**
 * The kinds of code a check applies to.
 */
public enum ECheckTarget {

	/** Production code. */
	PRODUCTION_CODE,

	/** Test code. */
	TEST_CODE
}
