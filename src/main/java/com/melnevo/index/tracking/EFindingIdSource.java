package com.melnevo.index.tracking;

/** The source from which a finding ID was assigned. */
enum EFindingIdSource {

	/** Taken from the remote mapping. */
	REMOTE,

	/** A candidate from the remote side. */
	REMOTE_CANDIDATE,

	/** Taken from the local candidate mapping. */
	LOCAL_CANDIDATE,

	/** Newly generated. */
	GENERATED
}
