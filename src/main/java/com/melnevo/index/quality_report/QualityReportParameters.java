/*
 * Immutable JSON-annotated record of a report's name, optional comment and QualityArtifactProfile.
 */
package com.melnevo.index.quality_report;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

public record QualityReportParameters(@JsonProperty String name, @JsonProperty @Nullable String comment,
									  @JsonProperty QualityArtifactProfile qualityArtifactProfile) {
}
