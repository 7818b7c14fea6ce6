package org.solmerio.engine.abap;

/**
 * The columns of the method includes table of an ABAP export, which gives for each method include its line offset in
 * the class file. The constant names are the XML tag names.
 */
public enum EMethodIncludeFields {

	/** The record element. */
	ITEM,

	/** The name of the method include. */
	INCNAME,

	/** The line offset of the include in the class file. */
	OFFSET,

	/** The start line of the method within the include (may be empty). */
	START_LINE
}
