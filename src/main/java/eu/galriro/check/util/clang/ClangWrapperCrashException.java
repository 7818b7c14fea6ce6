package eu.galriro.check.util.clang;

/** Signals that the native Clang wrapper crashed. */
public class ClangWrapperCrashException extends RuntimeException {

	/**
	 * Carries no extra state; the message and the cause hold the details.
	 */
	private static final long serialVersionUID = 1L;

	/** Ctor. */
	public ClangWrapperCrashException(String message) {
		super(message);
	}

	/** Ctor. */
	public ClangWrapperCrashException(String message, Throwable cause) {
		super(message, cause);
	}
}
