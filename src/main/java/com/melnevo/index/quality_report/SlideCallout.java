package com.melnevo.index.quality_report;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A callout placed on a slide: a short Markdown text shown at a position relative to the slide, given as fractions
 * of the slide's width and height.
 *
 * @param text the Markdown text of the callout.
 * @param x    the horizontal position, 0 being the left and 1 the right border of the slide.
 * @param y    the vertical position, 0 being the top and 1 the bottom border of the slide.
 */
@IndexValueClass(containedInBackup = true)
public record SlideCallout(@JsonProperty("text") String text, @JsonProperty("x") double x,
		@JsonProperty("y") double y) implements Serializable {

	private static final long serialVersionUID = 1L;
}
