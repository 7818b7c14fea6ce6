package com.melnevo.index.quality_report.slides;

import java.io.Serializable;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.test.IndexValueClass;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A slide comment together with the data calculated for it.
 *
 * @param comment   the comment as configured on the slide.
 * @param badgeData the finding counts of a badge comment, <code>null</code> for plain comments.
 */
@IndexValueClass(containedInBackup = true)
public record SlideCommentRenderData(@JsonProperty("comment") ISlideComment comment,
		@JsonProperty("badgeData") @Nullable SlideFindingBadgeRenderData badgeData) implements Serializable {

	private static final long serialVersionUID = 1L;
}
