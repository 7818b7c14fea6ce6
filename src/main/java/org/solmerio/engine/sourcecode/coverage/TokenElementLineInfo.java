package org.solmerio.engine.sourcecode.coverage;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** The line information of a token element that analysis results are adjusted to: its number of lines. */
public class TokenElementLineInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The number of lines of the element. */
	@JsonProperty("lineCount")
	private final int lineCount;

	/** Constructor. */
	@JsonCreator
	public TokenElementLineInfo(@JsonProperty("lineCount") int lineCount) {
		this.lineCount = lineCount;
	}

	/** Creates the line info of the text. */
	public static TokenElementLineInfo of(String text) {
		return new TokenElementLineInfo((int) text.lines().count());
	}

	/** Returns the number of lines of the element. */
	public int getLineCount() {
		return lineCount;
	}

	/** Whether the (1-based) line exists in the element. */
	public boolean isValidLine(int line) {
		return line >= 1 && line <= lineCount;
	}
}
