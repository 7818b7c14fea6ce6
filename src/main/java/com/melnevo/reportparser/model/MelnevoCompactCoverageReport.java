package com.melnevo.reportparser.model;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.sourcecode.coverage.CoverageProbeBase;
import org.solmerio.lib.commons.collections.CompactLines;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A report in the compact coverage format: a JSON object with the format {@code version} and, under
 * {@code coverage}, one entry per file with its fully covered, partially covered and uncovered lines and its
 * coverage probes (e.g. MC/DC).
 */
public class MelnevoCompactCoverageReport {

	/** The version of the format. */
	@JsonProperty("version")
	private final int version;

	/** The coverage per file. */
	@JsonProperty("coverage")
	private final List<CompactCoverageFileInfo> coverage;

	/** Constructor. */
	@JsonCreator
	public MelnevoCompactCoverageReport(@JsonProperty("version") int version,
			@JsonProperty("coverage") @Nullable List<CompactCoverageFileInfo> coverage) {
		this.version = version;
		this.coverage = Objects.requireNonNullElse(coverage, List.of());
	}

	/** Returns the version of the format. */
	public int getVersion() {
		return version;
	}

	/** Returns the coverage per file. */
	public List<CompactCoverageFileInfo> getCoverage() {
		return coverage;
	}

	/** Returns the report as JSON. */
	public String buildReport() throws IOException {
		return JsonUtils.getObjectMapper().writeValueAsString(this);
	}

	/** Parses a report from its JSON. */
	public static MelnevoCompactCoverageReport parse(String json) throws IOException {
		return JsonUtils.getObjectMapper().readValue(json, MelnevoCompactCoverageReport.class);
	}

	/** The coverage of one file; line sets and probes absent from the JSON count as empty. */
	public record CompactCoverageFileInfo(@JsonProperty("filePath") String filePath,
			@JsonProperty("fullyCoveredLines") CompactLines fullyCoveredLines,
			@JsonProperty("partiallyCoveredLines") CompactLines partiallyCoveredLines,
			@JsonProperty("uncoveredLines") CompactLines uncoveredLines,
			@JsonProperty("probes") List<CoverageProbeBase> probes) {

		/** Constructor. */
		@JsonCreator
		public CompactCoverageFileInfo {
			fullyCoveredLines = Objects.requireNonNullElseGet(fullyCoveredLines, CompactLines::new);
			partiallyCoveredLines = Objects.requireNonNullElseGet(partiallyCoveredLines, CompactLines::new);
			uncoveredLines = Objects.requireNonNullElseGet(uncoveredLines, CompactLines::new);
			probes = Objects.requireNonNullElse(probes, List.of());
		}
	}
}
