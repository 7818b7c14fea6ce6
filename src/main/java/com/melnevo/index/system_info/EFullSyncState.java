package com.melnevo.index.system_info;

/** The states of the last full synchronization shown in the system information. */
public enum EFullSyncState {

	/** No full synchronization ran yet. */
	NEVER,

	/** A full synchronization is running. */
	RUNNING,

	/** The last full synchronization finished successfully. */
	DONE,

	/** The last full synchronization failed. */
	FAILED
}
