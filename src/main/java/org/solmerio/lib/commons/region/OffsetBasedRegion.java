package org.solmerio.lib.commons.region;

import java.io.Serial;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A region of character offsets in a text; the start offset is inclusive, the end offset exclusive. */
public class OffsetBasedRegion extends SimpleRegion {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	@JsonCreator
	public OffsetBasedRegion(@JsonProperty("start") int startOffset, @JsonProperty("end") int endOffset) {
		super(startOffset, endOffset);
	}

	/** Returns the number of characters in the region. */
	public int getLength() {
		return getEnd() - getStart();
	}
}
