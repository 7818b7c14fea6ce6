package org.solmerio.engine.service.error;

import org.solmerio.engine.service.core.HttpQuery;

/** The service does not support the HTTP method of the request. */
public class MethodNotSupportedException extends ServiceException {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public MethodNotSupportedException(HttpQuery query) {
		super("The method " + query.getMethod() + " is not supported by this service");
	}
}
