package com.melnevo.index.repository.git.gerrit.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The range of a comment in Gerrit's REST API (lines are 1-based, characters 0-based).
 */
public class CommentRange {

	private static final String START_LINE_PROPERTY = "start_line";
	private static final String START_CHARACTER_PROPERTY = "start_character";
	private static final String END_LINE_PROPERTY = "end_line";
	private static final String END_CHARACTER_PROPERTY = "end_character";

	@JsonProperty(START_LINE_PROPERTY)
	private final int startLine;

	@JsonProperty(START_CHARACTER_PROPERTY)
	private final int startCharacter;

	@JsonProperty(END_LINE_PROPERTY)
	private final int endLine;

	@JsonProperty(END_CHARACTER_PROPERTY)
	private final int endCharacter;

	/** Constructor. */
	@JsonCreator
	public CommentRange(@JsonProperty(START_LINE_PROPERTY) int startLine,
			@JsonProperty(START_CHARACTER_PROPERTY) int startCharacter, @JsonProperty(END_LINE_PROPERTY) int endLine,
			@JsonProperty(END_CHARACTER_PROPERTY) int endCharacter) {
		this.startLine = startLine;
		this.startCharacter = startCharacter;
		this.endLine = endLine;
		this.endCharacter = endCharacter;
	}

	/**
	 * Creates a range anchored at the start of the given line. Gerrit accepts empty ranges, so the comment is placed on
	 * the line without having to know the line's length. Lines below 1 are moved to the first line.
	 */
	public CommentRange(int line) {
		this(Math.max(1, line), 0, Math.max(1, line), 0);
	}

	/** Returns the first line. */
	public int getStartLine() {
		return startLine;
	}

	/** Returns the character in the first line the range starts at. */
	public int getStartCharacter() {
		return startCharacter;
	}

	/** Returns the last line. */
	public int getEndLine() {
		return endLine;
	}

	/** Returns the character in the last line the range ends before. */
	public int getEndCharacter() {
		return endCharacter;
	}

	@Override
	public String toString() {
		return startLine + ":" + startCharacter + "-" + endLine + ":" + endCharacter;
	}
}
