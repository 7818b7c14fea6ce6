package org.solmerio.lib.commons.region;

import java.io.Serial;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A region of lines in a text; both the start and the end line are inclusive. */
public class LineBasedRegion extends SimpleRegion {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	@JsonCreator
	public LineBasedRegion(@JsonProperty("start") int startLine, @JsonProperty("end") int endLine) {
		super(startLine, endLine);
	}
}
