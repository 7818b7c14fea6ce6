/*
 * A record of the coverage sources and cross-annotation projects chosen for a slide, plus a flag
 * for whether all partitions are selected. Jackson builds it through the canonical constructor,
 * which adds no checks, so null or empty lists pass through unchanged.
 */
package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Serializable selection of coverage sources and cross-annotation projects, used by {@link TestGapTreemapSlide}.
 */
@IndexValueClass(containedInBackup = true)
public record TestGapSlidePartitionSelector(@JsonProperty List<String> coverageSources,
											 @JsonProperty List<PublicProjectId> crossAnnotationProjects,
											 @JsonProperty boolean allPartitionsSelected) implements Serializable {
	private static final long serialVersionUID = 1L;

	@JsonCreator
	public TestGapSlidePartitionSelector {
	}
}
