package com.melnevo.index.backup.write;

/** Parts of the data that a backup export may leave out. */
public enum EBackupExportExcludeOptions {

	/** The pending (not yet committed) external analysis upload sessions. */
	EXTERNAL_ANALYSIS_SESSIONS,

	/** The information written for labeling Git commits. */
	GIT_LABELING
}
