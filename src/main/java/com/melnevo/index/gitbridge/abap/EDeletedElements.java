package com.melnevo.index.gitbridge.abap;

/**
 * Fields of the table of deleted elements in an ABAP export; records are named item or ZCQSEEXPOBJ. The constants are
 * the XML tags of the table dump, so their names must not change.
 */
public enum EDeletedElements {

	/** A record of the table. */
	item,

	/** Field ZCQSEEXPOBJ. */
	ZCQSEEXPOBJ,

	/** Field OBJ_NAME. */
	OBJ_NAME,

	/** Field OBJECT. */
	OBJECT
}
