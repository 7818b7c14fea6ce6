package com.melnevo.index.configuration.tools.message;

/**
 * Knows the checks (rules) of an analysis tool whose findings are imported or produced by Melnevo: their findings
 * groups and readable names, by check id.
 */
public interface IMessageManager {

	/** Returns the name of the findings category of the tool. */
	String getFindingCategoryName();

	/** Returns the name of the findings group of the check with the given id (which must be known). */
	String getFindingsGroupNameFor(String checkId);

	/** Returns the readable name of the check with the given id (which must be known). */
	String getReadableNameFor(String checkId);

	/** Returns whether the check with the given id is known. */
	boolean hasRule(String checkId);
}
