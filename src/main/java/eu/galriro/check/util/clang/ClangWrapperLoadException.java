package eu.galriro.check.util.clang;

/**
 * Signals that the native Clang wrapper could not be loaded or did not expose the required API.
 */
public class ClangWrapperLoadException extends RuntimeException {

	/**
	 * Unchecked, so callers that load the wrapper are not forced to declare it; it carries only
	 * the message and the cause.
	 */
	private static final long serialVersionUID = 1L;

	/** Ctor. */
	public ClangWrapperLoadException(String message) {
		super(message);
	}

	/** Ctor. */
	public ClangWrapperLoadException(String message, Throwable cause) {
		super(message, cause);
	}
}
