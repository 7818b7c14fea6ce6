package org.solmerio.engine.sourcecode.coverage.testwise_coverage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import org.solmerio.engine.commons.util.LineRangeDeserializer;
import org.solmerio.engine.commons.util.LineRangeSerializer;
import org.solmerio.lib.commons.collections.CompactLines;

/** Represents the coverage of a specific file on disk. */
public class FileCoverage {
	/** The name of the file as it appears in the report. */
	@JsonProperty
	public final String fileName;

	/** The lines that are covered in the given file. */
	@JsonProperty
	@JsonSerialize(using = LineRangeSerializer.class)
	@JsonDeserialize(using = LineRangeDeserializer.class)
	public final CompactLines coveredLines;

	/** Create static instance. */
	@JsonCreator
	public FileCoverage(@JsonProperty String fileName, @JsonProperty CompactLines coveredLines) {
		// Both fields are stored as given; no check for null is done.
		this.fileName = fileName;
		this.coveredLines = coveredLines;
	}
}
