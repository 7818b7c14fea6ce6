package com.melnevo.index.gitbridge.abap;

/**
 * Fields of the table of moved package paths in an ABAP export. The constants are
 * the XML tags of the table dump, so their names must not change.
 */
public enum EChangedPackages {

	/** A record of the table. */
	item,

	/** Field FROM_PATH. */
	FROM_PATH,

	/** Field TO_PATH. */
	TO_PATH
}
