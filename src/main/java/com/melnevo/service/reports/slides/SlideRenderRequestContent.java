package com.melnevo.service.reports.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.QualityArtifactProfile;
import com.melnevo.index.quality_report.slides.SlideParametersBase;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Request content for the POST methods in the slide API. Contains the quality
 * report profile to use for the request, i.e. the baseline, end, and threshold
 * profile to use. Moreover, contains the slide-specific parameters, defined by
 * {@code T}.
 */
@ExportToTypeScript
public class SlideRenderRequestContent<T extends SlideParametersBase> {

	/**
	 * The slide parameters with which the slides should be created.
	 */
	@JsonProperty("parameters")
	private T parameters;

	/**
	 * The quality report profile to use, i.e. the profile of the timestamps and
	 * threshold configurations to analyse.
	 */
	@JsonProperty("qualityArtifactProfile")
	private QualityArtifactProfile qualityArtifactProfile;

	/**
	 * Constructor
	 */
	@JsonCreator
	public SlideRenderRequestContent(@JsonProperty("parameters") T parameters,
									 @JsonProperty("qualityArtifactProfile") QualityArtifactProfile qualityArtifactProfile) {
		// Jackson calls this constructor; either field may be null if the JSON omits it, and
		// callers dereference both without checks.
		this.parameters = parameters;
		this.qualityArtifactProfile = qualityArtifactProfile;
	}

	/**
	 * @return The parameters for the slide.
	 */
	public T getParameters() {
		return parameters;
	}

	/**
	 * @return Information about which timestamps and thresholds.
	 */
	public QualityArtifactProfile getReportProfile() {
		// The getter name differs from the JSON property name qualityArtifactProfile.
		return qualityArtifactProfile;
	}

	/**
	 * Setters allow the request content to be filled in after construction.
	 */
	public void setParameters(T parameters) {
		this.parameters = parameters;
	}

	public void setReportProfile(QualityArtifactProfile qualityArtifactProfile) {
		this.qualityArtifactProfile = qualityArtifactProfile;
	}
}
