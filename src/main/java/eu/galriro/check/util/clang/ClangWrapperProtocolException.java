package eu.galriro.check.util.clang;

/**
 * Thrown when the wrapper's output is not a well-formed frame of the expected protocol version.
 */
public class ClangWrapperProtocolException extends ClangWrapperCrashException {

	private static final long serialVersionUID = 1L;

	public ClangWrapperProtocolException(String message) {
		super(message);
	}

}
