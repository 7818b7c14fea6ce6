package com.melnevo.reportparser.parser;

/** Thrown if a report cannot be parsed, e.g. because it is not in the expected format. */
public class ReportParserException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ReportParserException(String message) {
		super(message);
	}

	/** Constructor. */
	public ReportParserException(Throwable cause) {
		super(cause);
	}

	/** Constructor. */
	public ReportParserException(String message, Throwable cause) {
		super(message, cause);
	}
}
