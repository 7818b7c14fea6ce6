package com.melnevo.index.upload.roslyn.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/** Model class representing the text region of a physical location inside one Roslyn report json. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RoslynTextRegion {

	@JsonProperty
	private int startLine;

	@JsonProperty
	private int startColumn;

	@JsonProperty
	private int endLine;

	@JsonProperty
	private int endColumn;

	/** Returns the first line. */
	public int getStartLine() {
		return startLine;
	}

	/** Returns the column in the first line. */
	public int getStartColumn() {
		return startColumn;
	}

	/** Returns the last line. */
	public int getEndLine() {
		return endLine;
	}

	/** Returns the column in the last line. */
	public int getEndColumn() {
		return endColumn;
	}
}
