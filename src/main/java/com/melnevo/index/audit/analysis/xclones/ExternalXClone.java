package com.melnevo.index.audit.analysis.xclones;

import java.io.Serial;
import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A clone of an external clone detection: a region of a file, either of the project (internal, a uniform path) or of
 * the external code base (a path relative to the external directory).
 */
public class ExternalXClone implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	@JsonProperty
	private final String path;

	@JsonProperty
	private final int startLine;

	@JsonProperty
	private final int endLine;

	@JsonCreator
	public ExternalXClone(@JsonProperty("path") String path, @JsonProperty("startLine") int startLine,
			@JsonProperty("endLine") int endLine) {
		this.path = path;
		this.startLine = startLine;
		this.endLine = endLine;
	}

	/** Returns the path of the file. */
	public String getPath() {
		return path;
	}

	/** Returns the first line (1-based). */
	public int getStartLine() {
		return startLine;
	}

	/** Returns the last line (1-based, inclusive). */
	public int getEndLine() {
		return endLine;
	}

	@Override
	public String toString() {
		return path + ":" + startLine + "-" + endLine;
	}
}
