package com.melnevo.core.rest;

/** The HTTP methods used by the services. */
public enum EHttpMethod {

	/** Reads a resource. */
	GET,

	/** Creates a resource or triggers an action. */
	POST,

	/** Creates or replaces a resource. */
	PUT,

	/** Deletes a resource. */
	DELETE,

	/** Changes a resource partially. */
	PATCH,

	/** Reads the headers of a resource. */
	HEAD,

	/** Asks for the allowed methods. */
	OPTIONS
}
