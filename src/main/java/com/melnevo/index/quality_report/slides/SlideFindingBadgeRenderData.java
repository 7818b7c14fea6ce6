package com.melnevo.index.quality_report.slides;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The finding delta counts shown by a {@link BadgeSlideComment}.
 *
 * @param addedFindings         findings added between report start and end.
 * @param findingsInChangedCode findings in code changed between report start and end.
 * @param removedFindings       findings removed between report start and end.
 */
@IndexValueClass(containedInBackup = true)
public record SlideFindingBadgeRenderData(@JsonProperty("addedFindings") int addedFindings,
		@JsonProperty("findingsInChangedCode") int findingsInChangedCode,
		@JsonProperty("removedFindings") int removedFindings) implements Serializable {

	private static final long serialVersionUID = 1L;
}
