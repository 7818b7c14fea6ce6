/*
 * Serializable outline settings for a treemap slide. They hold an outline depth and color, a font
 * size that starts at 24, and an optional list of per-path annotations, each with a label, a font
 * color and an outline color. The class declares no accessors, so its values are set and read
 * through the JSON-annotated fields.
 */
package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

@IndexValueClass(containedInBackup = true)
public class TreeMapOutlineOptions implements Serializable {

	private static final long serialVersionUID = 1L;

	@JsonProperty
	private int outlineDepth;

	@JsonProperty
	private String outlineColor;

	@JsonProperty
	private @Nullable List<TreeMapAnnotation> annotations;

	@JsonProperty
	private int fontSize = 24;

	@IndexValueClass(containedInBackup = true)
	private static class TreeMapAnnotation implements Serializable {

		private static final long serialVersionUID = 1L;

		@JsonProperty
		private String path;

		@JsonProperty
		private @Nullable String label;

		@JsonProperty
		private String fontColor;

		@JsonProperty
		private String outlineColor;

	}
}
