package com.melnevo.index.quality_report;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.slides.ProjectBranchPath;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Represents the parameters to create a retrospective.
 */
public record RetrospectiveParameters(@JsonProperty String name,
									  @JsonProperty @Nullable String comment,
									  @JsonProperty QualityArtifactProfile qualityArtifactProfile,
									  @JsonProperty List<ProjectBranchPath> additionalProjects) {

}
