/*
 * Holds one report slide as deserialized from JSON by Jackson: an id, a slide type, its parameters
 * and optional callouts. toSlide hands these to the type, which builds the slide.
 */
package com.melnevo.index.quality_report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.slides.EReportSlide;
import com.melnevo.index.quality_report.slides.SlideParametersBase;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public record ReportSlideData(
		@JsonProperty("id") String id,
		@JsonProperty("type") EReportSlide type,
		@JsonProperty("parameters") SlideParametersBase parameters,
		@JsonProperty("callouts") @Nullable SlideCallouts callouts
) {

	@JsonCreator
	public ReportSlideData {
	}

	/**
	 * Delegates creation to the slide type, passing the callouts on even when they are null.
	 */
	public @NonNull
	ReportSlideBase toSlide() {
		return type.createSlide(id, parameters, callouts);
	}
}
