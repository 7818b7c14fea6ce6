package com.melnevo.service.framework.logging;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.solmerio.engine.index.core.LogIndexBase;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Collection of log levels frequencies for a project.
 */
public class ProjectLogLevelFrequencies {

	/** Project. */
	@JsonProperty
	public final PublicProjectId project;

	/** Occurrences of level info. */
	@JsonProperty
	public final int info;

	/** Occurrences of level warn. */
	@JsonProperty
	public final int warn;

	/** Occurrences of level error. */
	@JsonProperty
	public final int error;

	/** Occurrences of level fatal. */
	@JsonProperty
	public final int fatal;

	/** Constructor taking frequencies indexed by log level ordinal. */
	public ProjectLogLevelFrequencies(PublicProjectId project, int[] frequencies) {
		this.project = project;
		// The array must be at least as long as the highest of these three ordinals, or this throws
		// ArrayIndexOutOfBoundsException. The log indexes keep no fatal level (fatal entries count as
		// errors), so there are no fatal entries to count.
		this.info = frequencies[LogIndexBase.EIndexLogLevel.INFO.ordinal()];
		this.warn = frequencies[LogIndexBase.EIndexLogLevel.WARN.ordinal()];
		this.error = frequencies[LogIndexBase.EIndexLogLevel.ERROR.ordinal()];
		this.fatal = 0;
	}

	/** Constructor for merges. */
	private ProjectLogLevelFrequencies(PublicProjectId project, int info, int warn, int error, int fatal) {
		this.project = project;
		this.info = info;
		this.warn = warn;
		this.error = error;
		this.fatal = fatal;
	}

	/** Merge two frequencies. */
	public static ProjectLogLevelFrequencies merge(ProjectLogLevelFrequencies frequency1,
			ProjectLogLevelFrequencies frequency2) {
		// Only frequencies of the same project may be merged, and the result keeps that project.
		// Counts are added as plain ints, so very large totals overflow silently.
		CCSMAssert.isTrue(frequency1.project.equals(frequency2.project), "Frequencies must match!");
		return new ProjectLogLevelFrequencies(frequency1.project, frequency1.info + frequency2.info,
				frequency1.warn + frequency2.warn, frequency1.error + frequency2.error,
				frequency1.fatal + frequency2.fatal);
	}
}
