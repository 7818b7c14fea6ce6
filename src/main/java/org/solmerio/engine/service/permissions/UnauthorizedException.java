package org.solmerio.engine.service.permissions;

import org.solmerio.engine.service.error.ServiceException;

/** The current user lacks the permission for a request. */
public class UnauthorizedException extends ServiceException {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public UnauthorizedException(String message) {
		super(message);
	}
}
