package com.melnevo.index.quality_report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.slides.ProjectBranchPath;

import java.io.Serializable;
import java.util.Objects;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/** Contains the settings for a report which are not directly related with a quality artifact. */
@IndexValueClass(containedInBackup = true)
public class QualityArtifactProfile implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Name of the quality thresholds profile.
	 */
	@JsonProperty
	private final String thresholdProfileName;

	/** Dimension and time-span to retrieve the baseline assessment result. */
	@JsonProperty
	private final QualityArtifactPointInTime baselineWithType;

	/** Dimension and time-span to retrieve the assessment end result. */
	@JsonProperty
	private final QualityArtifactPointInTime endWithType;

	/**
	 * The default project and branch setting.
	 */
	@JsonProperty
	private final ProjectBranchPath defaultProjectSetting;

	/** Constructor */
	@JsonCreator
	public QualityArtifactProfile(@JsonProperty String thresholdProfileName,
			@JsonProperty QualityArtifactPointInTime baselineWithType,
			@JsonProperty QualityArtifactPointInTime endWithType,
			@JsonProperty ProjectBranchPath defaultProjectSetting) {
		// All four values are kept as given, without null checks.
		this.thresholdProfileName = thresholdProfileName;
		this.baselineWithType = baselineWithType;
		this.endWithType = endWithType;
		this.defaultProjectSetting = defaultProjectSetting;
	}

	/**
	 * @return the {@link #thresholdProfileName}
	 */
	public String getThresholdProfileName() {
		return thresholdProfileName;
	}

	/** @return the {@link #baselineWithType} */
	public QualityArtifactPointInTime getBaselineWithType() {
		return baselineWithType;
	}

	/** @return the {@link #endWithType} */
	public QualityArtifactPointInTime getEndWithType() {
		return endWithType;
	}

	/** @return the {@link #defaultProjectSetting} */
	public ProjectBranchPath getDefaultProjectSetting() {
		return defaultProjectSetting;
	}

	@Override
	public int hashCode() {
		// Hashes exactly the four fields that equals compares.
		return Objects.hash(thresholdProfileName, baselineWithType, endWithType, defaultProjectSetting);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}

		if (!(obj instanceof QualityArtifactProfile other)) {
			return false;
		}

		return Objects.equals(thresholdProfileName, other.thresholdProfileName)
				&& Objects.equals(baselineWithType, other.baselineWithType)
				&& Objects.equals(endWithType, other.endWithType)
				&& Objects.equals(defaultProjectSetting, other.defaultProjectSetting);
	}

	/**
	 * Defines how the date of a {@link QualityArtifactPointInTime} is interpreted.
	 */
	@ExportToTypeScript
	@IndexValueClass(containedInBackup = true)
	public enum EQualityArtifactBaselineType {
		/** a revision */
		REVISION,
		/** the name of a baseline */
		BASELINE,
		/** the timestamp of a commit */
		TIMESTAMP,
		/** a tag name */
		GIT_TAG
	}

	/**
	 * A reference point in time of a quality artifact, given by its type, a timestamp
	 * and an optional name.
	 */
	@IndexValueClass(containedInBackup = true)
	public static class QualityArtifactPointInTime implements Serializable {

		/**
		 * Part of the backup; keep this value stable for stored instances.
		 */
		private static final long serialVersionUID = 1L;

		/** Type of the point in time */
		@JsonProperty
		private final EQualityArtifactBaselineType type;

		/** Timestamp of the given point in time (revision, baseline or tag). */
		@JsonProperty
		private final long timestamp;

		/** Name of the baseline or tag. It can be <code>null</code> in revision mode */
		@JsonProperty
		private final @Nullable String name;

		/** Constructor */
		@JsonCreator
		public QualityArtifactPointInTime(
				@JsonProperty EQualityArtifactBaselineType type,
				@JsonProperty long timestamp,
				@JsonProperty String name
		) {
			// The name is not annotated as nullable in the parameter, but null is expected for
			// REVISION points, where the field documentation says no name exists.
			this.type = type;
			this.timestamp = timestamp;
			this.name = name;
		}

		/**
		 * @return the {@link #type}
		 */
		public EQualityArtifactBaselineType getType() {
			return type;
		}

		/** @return the timestamp */
		public long getTimestamp() {
			// The meaning depends on the type: the point is a revision, baseline or tag, or for
			// TIMESTAMP the commit time itself.
			return timestamp;
		}

		/** @return the name */
		public @Nullable String getName() {
			return name;
		}

		@Override
		public int hashCode() {
			return Objects.hash(type, timestamp, name);
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			}

			if (!(obj instanceof QualityArtifactPointInTime other)) {
				return false;
			}

			return Objects.equals(type, other.type)
					&& Objects.equals(timestamp, other.timestamp)
					&& Objects.equals(name, other.name);
		}
	}
}
