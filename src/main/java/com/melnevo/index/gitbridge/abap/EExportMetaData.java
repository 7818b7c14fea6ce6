package com.melnevo.index.gitbridge.abap;

/**
 * Fields of the meta data table of an ABAP export. The constants are
 * the XML tags of the table dump, so their names must not change.
 */
public enum EExportMetaData {

	/** A record of the table. */
	item,

	/** Field SYSID. */
	SYSID,

	/** Field TIMEZONE. */
	TIMEZONE,

	/** Field IS_FULL_EXPORT. */
	IS_FULL_EXPORT,

	/** Field TO_DATE. */
	TO_DATE,

	/** Field TO_TIME. */
	TO_TIME,

	/** Field FINISHED_DATE. */
	FINISHED_DATE,

	/** Field FINISHED_TIME. */
	FINISHED_TIME,

	/** Field INCLUDE_ALL_PATHS. */
	INCLUDE_ALL_PATHS
}
