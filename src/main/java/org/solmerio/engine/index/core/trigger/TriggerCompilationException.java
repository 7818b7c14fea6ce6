package org.solmerio.engine.index.core.trigger;

/** Signals that a trigger or analysis step could not be created, e.g. because its parameters do not fit. */
public class TriggerCompilationException extends Exception {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public TriggerCompilationException(String message) {
		super(message);
	}

	/** Constructor. */
	public TriggerCompilationException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Constructor. */
	public TriggerCompilationException(Throwable cause) {
		super(cause);
	}
}
