package com.melnevo.index.external.input.upload_sessions;

/** How an upload session treats the data that earlier uploads stored for the same partition. */
public enum EExistingUploadHandling {

	/** The new data is added to the existing data of the partition. */
	ACCUMULATE,

	/** The new data replaces all existing data of the partition. */
	REPLACE
}
