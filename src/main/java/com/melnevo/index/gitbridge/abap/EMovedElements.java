package com.melnevo.index.gitbridge.abap;

/**
 * Fields of the table of elements moved to another package in an ABAP export. The constants are
 * the XML tags of the table dump, so their names must not change.
 */
public enum EMovedElements {

	/** A record of the table. */
	item,

	/** Field OBJ_NAME. */
	OBJ_NAME,

	/** Field OBJECT. */
	OBJECT,

	/** Field NEW_PACKAGE_PATH. */
	NEW_PACKAGE_PATH
}
