package com.melnevo.index.quality_report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.slides.ProjectBranchPath;

import java.io.Serializable;
import java.util.Objects;

import javax.annotation.Nullable;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Stores the information for which project, branch, baseline etc. a profile should contain reports.
 */
@ExportToJavaScript
public class ReportProfile implements Serializable {

	/**
	 * Changing these fields without raising this number breaks Java deserialization of instances
	 * stored earlier.
	 */
	private static final long serialVersionUID = 1;

	/**
	 * These names are the JSON keys. Renaming one breaks reading JSON that was already stored or
	 * sent by clients.
	 */
	private static final String PROPERTY_THRESHOLD_PROFILE = "thresholdProfileName";
	private static final String PROPERTY_TYPED_BASELINE = "baselineWithType";
	private static final String PROPERTY_TYPED_END = "endWithType";
	private static final String PROPERTY_DEFAULT_SETTING = "defaultProjectSetting";

	@JsonProperty(PROPERTY_THRESHOLD_PROFILE)
	private final String thresholdProfileName;
	@JsonProperty(PROPERTY_TYPED_BASELINE)
	private final ReportPointInTime baselineWithType;
	@JsonProperty(PROPERTY_TYPED_END)
	private final ReportPointInTime endWithType;
	@JsonProperty(PROPERTY_DEFAULT_SETTING)
	private final ProjectBranchPath defaultProjectSetting;

	/**
	 * @param thresholdProfileName The name of the profile that should be used to generate the report
	 * @param baseline             The baseline for the report comparison
	 * @param end                  The end point in time for the report comparison
	 * @param defaultSetting       Represents which project, branch, partition, etc. are selected for the selector
	 */
	@JsonCreator
	public ReportProfile(@JsonProperty(PROPERTY_THRESHOLD_PROFILE) String thresholdProfileName,
						 @JsonProperty(PROPERTY_TYPED_BASELINE) ReportPointInTime baseline,
						 @JsonProperty(PROPERTY_TYPED_END) ReportPointInTime end,
						 @JsonProperty(PROPERTY_DEFAULT_SETTING) ProjectBranchPath defaultSetting) {
		this.thresholdProfileName = thresholdProfileName;
		this.baselineWithType = baseline;
		this.endWithType = end;
		this.defaultProjectSetting = defaultSetting;
	}

	/**
	 * @return The name of the profile that should be used to generate the report
	 */
	public String getThresholdProfileName() {
		return thresholdProfileName;
	}

	/**
	 * @return The baseline for the report comparison
	 */
	public ReportPointInTime getBaselineWithType() {
		return baselineWithType;
	}

	/**
	 * @return The end point in time for the report comparison
	 */
	public ReportPointInTime getEndWithType() {
		return endWithType;
	}

	/**
	 * @return Represents which project, branch, partition, etc. is selected
	 */
	public ProjectBranchPath getDefaultProjectSetting() {
		return defaultProjectSetting;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// Must use the same fields as equals.
		return Objects.hash(thresholdProfileName, baselineWithType, endWithType, defaultProjectSetting);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		// Uses instanceof, so subclasses can be equal to this class. This differs from the
		// getClass check used in MelnevoJiraMessage.
		if (!(obj instanceof ReportProfile)) {
			return false;
		}
		ReportProfile other = (ReportProfile) obj;
		return Objects.equals(thresholdProfileName, other.thresholdProfileName)
				&& Objects.equals(baselineWithType, other.baselineWithType)
				&& Objects.equals(endWithType, other.endWithType)
				&& Objects.equals(defaultProjectSetting, other.defaultProjectSetting);
	}

	/**
	 * The possible type of a report point in time.
	 */
	@ExportToJavaScript
	public static enum EReportBaselineType {
		/** A git / SVN revision */
		REVISION,
		/** A baseline */
		BASELINE,
		/** An unrelated time stamp */
		TIMESTAMP
	}

	/**
	 * Represents a certain point in time, that is represented by a typed name, and the actual resolved revision
	 * timestamp.
	 */
	@ExportToJavaScript
	public static class ReportPointInTime implements Serializable {

		/**
		 * Serialized form of this nested class. Change it together with the fields.
		 */
		private static final long serialVersionUID = 1;

		private static final String PROPERTY_TYPE = "type";
		private static final String PROPERTY_TIMESTAMP = "timestamp";
		private static final String PROPERTY_NAME = "name";

		@JsonProperty(PROPERTY_TYPE)
		private final EReportBaselineType type;
		@JsonProperty(PROPERTY_TIMESTAMP)
		private final long timestamp;
		@JsonProperty(PROPERTY_NAME)
		@Nullable
		private final String name;

		/**
		 * @param type The type of the name
		 * @param timestamp The actual point in time that is represented by name
		 * @param name The name of the baseline, commit id, or some user provided time stamp
		 */
		@JsonCreator
		public ReportPointInTime(@JsonProperty(PROPERTY_TYPE) EReportBaselineType type,
								 @JsonProperty(PROPERTY_TIMESTAMP) long timestamp,
								 @JsonProperty(PROPERTY_NAME) String name) {
			this.type = type;
			this.timestamp = timestamp;
			this.name = name;
		}

		/** The type of the name */
		public EReportBaselineType getType() {
			return type;
		}

		/** The resolved time stamp of this point in time */
		public long getTimestamp() {
			return timestamp;
		}

		/** The name of the baseline, commit id, or some user provided time stamp */
		@Nullable
		public String getName() {
			return name;
		}

		/** {@inheritDoc} */
		@Override
		public int hashCode() {
			// Must stay in line with equals, which compares the same three fields.
			return Objects.hash(type, timestamp, name);
		}

		/** {@inheritDoc} */
		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			}
			if (!(obj instanceof ReportPointInTime)) {
				return false;
			}
			ReportPointInTime other = (ReportPointInTime) obj;
			// The long timestamp is boxed for Objects.equals, which compares the values.
			return Objects.equals(type, other.type) && Objects.equals(timestamp, other.timestamp)
					&& Objects.equals(name, other.name);
		}

	}

}
