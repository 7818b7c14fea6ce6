package com.melnevo.index.backup.write;

/** The kinds of targets to which the external upload data of a backup is exported. */
public enum EExternalDataExportTarget {

	/** Applies to every target. */
	ALL,

	/** The backup file itself. */
	BACKUP,

	/** The external storage of the projects. */
	EXTERNAL_STORAGE
}
