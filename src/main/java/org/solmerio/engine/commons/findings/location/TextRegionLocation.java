package org.solmerio.engine.commons.findings.location;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A region of the text of an element, given by its raw (unfiltered) offsets and lines. Offsets are 0-based and
 * inclusive, lines 1-based and inclusive. Offsets may be -1 if only the lines are known.
 */
public class TextRegionLocation extends ElementLocation {

	private static final long serialVersionUID = 1L;

	/** The offset of the first character. */
	@JsonProperty("rawStartOffset")
	private final int rawStartOffset;

	/** The offset of the last character. */
	@JsonProperty("rawEndOffset")
	private final int rawEndOffset;

	/** The first line. */
	@JsonProperty("rawStartLine")
	private final int rawStartLine;

	/** The last line. */
	@JsonProperty("rawEndLine")
	private final int rawEndLine;

	/** Constructor. */
	@JsonCreator
	public TextRegionLocation(@JsonProperty("location") String location,
			@JsonProperty("uniformPath") String uniformPath, @JsonProperty("rawStartOffset") int rawStartOffset,
			@JsonProperty("rawEndOffset") int rawEndOffset, @JsonProperty("rawStartLine") int rawStartLine,
			@JsonProperty("rawEndLine") int rawEndLine) {
		super(location, uniformPath);
		this.rawStartOffset = rawStartOffset;
		this.rawEndOffset = rawEndOffset;
		this.rawStartLine = rawStartLine;
		this.rawEndLine = rawEndLine;
	}

	/** Creates the region of the element of the uniform path. */
	public TextRegionLocation(String uniformPath, int rawStartOffset, int rawEndOffset, int rawStartLine,
			int rawEndLine) {
		this(uniformPath, uniformPath, rawStartOffset, rawEndOffset, rawStartLine, rawEndLine);
	}

	/** Returns the offset of the first character. */
	public int getRawStartOffset() {
		return rawStartOffset;
	}

	/** Returns the offset of the last character. */
	public int getRawEndOffset() {
		return rawEndOffset;
	}

	/** Returns the first line. */
	public int getRawStartLine() {
		return rawStartLine;
	}

	/** Returns the last line. */
	public int getRawEndLine() {
		return rawEndLine;
	}

	/** Returns the region of the raw offsets. */
	public OffsetBasedRegion toRawOffsetRegion() {
		return new OffsetBasedRegion(rawStartOffset, rawEndOffset);
	}

	@Override
	public String toLocationString() {
		if (rawStartLine == rawEndLine) {
			return getUniformPath() + ":" + rawStartLine;
		}
		return getUniformPath() + ":" + rawStartLine + "-" + rawEndLine;
	}

	@Override
	public boolean equals(@Nullable Object other) {
		if (!super.equals(other)) {
			return false;
		}
		TextRegionLocation otherLocation = (TextRegionLocation) other;
		return rawStartOffset == otherLocation.rawStartOffset && rawEndOffset == otherLocation.rawEndOffset
				&& rawStartLine == otherLocation.rawStartLine && rawEndLine == otherLocation.rawEndLine;
	}

	@Override
	public int hashCode() {
		return 31 * (31 * (31 * (31 * super.hashCode() + rawStartOffset) + rawEndOffset) + rawStartLine) + rawEndLine;
	}
}
