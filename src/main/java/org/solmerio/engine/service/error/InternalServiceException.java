package org.solmerio.engine.service.error;

/** The service failed because of a problem of the server. */
public class InternalServiceException extends ServiceException {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public InternalServiceException(String message) {
		super(message);
	}

	/** Constructor. */
	public InternalServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Constructor. */
	public InternalServiceException(Throwable cause) {
		super(cause);
	}
}
