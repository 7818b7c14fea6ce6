package org.solmerio.engine.service.error;

/** Base class of the exceptions by which a service of the older service framework reports a failed request. */
public class ServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ServiceException(String message) {
		super(message);
	}

	/** Constructor. */
	public ServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Constructor. */
	public ServiceException(Throwable cause) {
		super(cause);
	}
}
