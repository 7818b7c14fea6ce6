package com.melnevo.ide.commons.findings;

/** Why fetching the findings of a resource failed. */
public enum EFindingFetchError {

	/** The server could not be reached. */
	NETWORK,

	/** The server answered with an error. */
	API,

	/** The resource could not be mapped to a file on a server. */
	MAPPING,

	/** The user canceled the fetch. */
	CANCELED
}
