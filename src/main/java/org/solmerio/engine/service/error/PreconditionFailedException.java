package org.solmerio.engine.service.error;

/** A precondition of the service (e.g. a file it needs) is not met. */
public class PreconditionFailedException extends ServiceException {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public PreconditionFailedException(String message) {
		super(message);
	}
}
