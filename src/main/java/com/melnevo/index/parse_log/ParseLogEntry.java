package com.melnevo.index.parse_log;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Comparator;

import org.solmerio.engine.index.shared.CommitDescriptor;

/** Encapsulates all information of a single log message. */
public class ParseLogEntry implements Serializable, Comparable<ParseLogEntry> {

	/**
	 * Entries are serialized with Java serialization into the store, so changing fields requires
	 * care with this version.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Orders newest commit first (reversed commit order), then by path, then by line number within
	 * the same path.
	 */
	private static final Comparator<ParseLogEntry> PARSE_LOG_COMPARATOR =
			Comparator.comparing(ParseLogEntry::getCommit).reversed()
					.thenComparing(ParseLogEntry::getUniformPath)
					.thenComparing(ParseLogEntry::getLineNumber);

	/**
	 * The origin of the parse log message
	 */
	@JsonProperty("origin")
	private final EParseLogOrigin origin;

	/**
	 * The log message as returned by the logging.
	 */
	@JsonProperty("message")
	private final String message;

	/**
	 * A uniform path pointing towards the file (or directory) where the message
	 * comes from.
	 */
	@JsonProperty("uniformPath")
	private final String uniformPath;

	/**
	 * The commit at which the violation occurred
	 */
	@JsonProperty("commit")
	private final CommitDescriptor commit;

	/**
	 * The line number at which the violation occurred.
	 */
	@JsonProperty("lineNumber")
	private final int lineNumber;

	/** Constructor. */
	public ParseLogEntry(EParseLogOrigin origin, String message, String uniformPath, CommitDescriptor commit,
						 int lineNumber) {
		this.origin = origin;
		this.message = message;
		this.uniformPath = uniformPath;
		this.commit = commit;
		this.lineNumber = lineNumber;
	}

	/**
	 * Returns the log message as obtained during the logging.
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * The uniform path of the file the compiler log is related to.
	 */
	public String getUniformPath() {
		return uniformPath;
	}

	/**
	 * The commit at which the compiler log was built.
	 */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/**
	 * The line number in the file at the given commit, where the log message occurred.
	 */
	public int getLineNumber() {
		return lineNumber;
	}

	@Override
	public int compareTo(ParseLogEntry o) {
		// Ordering uses only commit, path and line, so two entries differing only in origin or
		// message compare as equal.
		return PARSE_LOG_COMPARATOR.compare(this, o);
	}
}
