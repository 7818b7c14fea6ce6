/*
 * Holds an analysis profile's name, description, languages and tools as a record that Jackson maps
 * to and from JSON through its annotated components.
 */
package com.melnevo.service.project.analysis_profile;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

public record AnalysisProfileMetadata(
        @JsonProperty String name,
        @JsonProperty String description,
        @JsonProperty Set<ELanguage> languages,
        @JsonProperty Set<EAnalysisTool> tools
) {

    /**
     * Jackson builds instances through this empty compact constructor, which stores each value as
     * given without checks, so null or empty sets pass through.
     */
    @JsonCreator
    public AnalysisProfileMetadata {
    }
}
