package org.solmerio.engine.service.error;

/** The requested service or the element it is asked for does not exist. */
public class ServiceNotFoundException extends ServiceException {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ServiceNotFoundException(String message) {
		super(message);
	}
}
