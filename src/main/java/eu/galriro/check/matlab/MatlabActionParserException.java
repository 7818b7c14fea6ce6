package eu.galriro.check.matlab;

/**
 * Thrown if a Matlab action (e.g. of a Stateflow state or transition) cannot be parsed.
 */
public class MatlabActionParserException extends Exception {

	private static final long serialVersionUID = 1L;

	/** The (1-based) line of the error, or -1 if unknown. */
	private final int line;

	/** The (1-based) column of the error, or -1 if unknown. */
	private final int column;

	/** Constructor. */
	public MatlabActionParserException(String message) {
		this(message, -1, -1);
	}

	/** Constructor with the position of the error. */
	public MatlabActionParserException(String message, int line, int column) {
		super(message);
		this.line = line;
		this.column = column;
	}

	/** Constructor wrapping another exception. */
	public MatlabActionParserException(Throwable cause) {
		super(cause.getMessage(), cause);
		this.line = -1;
		this.column = -1;
	}

	/** Returns the (1-based) line of the error, or -1 if unknown. */
	public int getLine() {
		return line;
	}

	/** Returns the (1-based) column of the error, or -1 if unknown. */
	public int getColumn() {
		return column;
	}
}
