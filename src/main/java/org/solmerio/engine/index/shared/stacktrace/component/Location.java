package org.solmerio.engine.index.shared.stacktrace.component;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

/** The place in the source code a {@link StackFrame} refers to, e.g. {@code Dummy.java:8}. */
public class Location implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The name of the source file. */
	@JsonProperty("fileName")
	private final String fileName;

	/** The line number, or -1 if the stacktrace names none. */
	@JsonProperty("lineNumber")
	private final int lineNumber;

	/** Constructor. */
	@JsonCreator
	public Location(@JsonProperty("fileName") String fileName, @JsonProperty("lineNumber") int lineNumber) {
		this.fileName = fileName;
		this.lineNumber = lineNumber;
	}

	/** Returns the name of the source file. */
	public String getFileName() {
		return fileName;
	}

	/** Returns the line number, or -1 if the stacktrace names none. */
	public int getLineNumber() {
		return lineNumber;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof Location other && lineNumber == other.lineNumber && fileName.equals(other.fileName);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(fileName, lineNumber);
	}

	/** Returns the location as written in stacktraces, e.g. {@code (Dummy.java:8)}. */
	@Override
	public String toString() {
		if (lineNumber < 0) {
			return "(" + fileName + ")";
		}
		return "(" + fileName + ":" + lineNumber + ")";
	}
}
