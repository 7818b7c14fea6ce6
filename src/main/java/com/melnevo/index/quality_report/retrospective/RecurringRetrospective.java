/*
 * Holds the state of a retrospective that repeats on a schedule: its metadata, the schedule, flags
 * for slides of newly generated reports, an optional template report ID and the ID of the
 * currently active retrospective. Jackson builds it through the annotated constructor. The
 * template ID is stored under the JSON name "reportId" rather than the field name.
 * setActiveRetrospective links the newest retrospective and copies its timestamps into the
 * metadata and the schedule, so later schedule calculations start from that retrospective's end.
 */
package com.melnevo.index.quality_report.retrospective;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.QualityArtifactMetaInfo;
import com.melnevo.index.quality_report.QualityArtifactWithMetaInfo;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * A retrospective that is scheduled automatically in a periodic interval.
 */
@IndexValueClass(containedInBackup = true)
@SuppressWarnings("javadoc")
public class RecurringRetrospective implements QualityArtifactWithMetaInfo {

	private static final long serialVersionUID = 1L;
	@JsonProperty
	private QualityArtifactMetaInfo metaInfo;

	@JsonProperty
	private RetrospectiveSchedule schedule;

	@JsonProperty
	private boolean newReportSlidesAsDraft;

	@JsonProperty
	private boolean newReportPathsToDefault;

	/**
	 * Only setActiveRetrospective changes this ID after construction; the constructor stores
	 * whatever value it receives.
	 */
	@JsonProperty
	private String activeRetrospectiveId;

	/** JSON property name of the ID of the report that serves as template */
	private static final String REPORT_ID_PROPERTY = "reportId";

	/**
	 * The field and the constructor parameter share the same constant, so written and read JSON
	 * both use "reportId".
	 */
	@JsonProperty(REPORT_ID_PROPERTY)
	private @Nullable String reportTemplateId;

	@JsonCreator
	public RecurringRetrospective(@JsonProperty QualityArtifactMetaInfo metaInfo,
								  @JsonProperty RetrospectiveSchedule schedule,
								  @JsonProperty(REPORT_ID_PROPERTY) @Nullable String reportTemplateId,
								  @JsonProperty boolean newReportSlidesAsDraft,
								  @JsonProperty boolean newReportPathsToDefault,
								  @JsonProperty String activeRetrospectiveId) {
		this.metaInfo = metaInfo;
		this.schedule = schedule;
		this.reportTemplateId = reportTemplateId;
		this.newReportSlidesAsDraft = newReportSlidesAsDraft;
		this.newReportPathsToDefault = newReportPathsToDefault;
		this.activeRetrospectiveId = activeRetrospectiveId;
	}

	public RetrospectiveSchedule getSchedule() {
		return schedule;
	}

	public @Nullable String getReportTemplateId() {
		return reportTemplateId;
	}

	public void setReportTemplateId(@Nullable String reportTemplateId) {
		this.reportTemplateId = reportTemplateId;
	}

	public boolean getNewReportSlidesAsDraft() {
		return newReportSlidesAsDraft;
	}

	public boolean getNewReportPathsToDefault() {
		return newReportPathsToDefault;
	}

	@Override
	public QualityArtifactMetaInfo getMetaInfo() {
		return metaInfo;
	}

	/**
	 * Sets the currently active retrospective of which this RecurringRetrospective is part of. Simultaneously updates all timestamp dependent attributes.
	 */
	public void setActiveRetrospective(Retrospective activeRetrospective) {
		// All three updates come from one retrospective. The schedule's end is set to that
		// retrospective's end point in time, so calculateNextDueTimestamp then counts forward from
		// it. The schedule object is changed in place, so holders of getSchedule() see the new
		// end.
		activeRetrospectiveId = activeRetrospective.getMetaInfo().getId();
		getMetaInfo().setUpdatedTimestamp(activeRetrospective.getMetaInfo().getCreationTimestamp());
		schedule.setEndTimestamp(activeRetrospective.getQualityArtifactProfile().getEndWithType().getTimestamp());
	}

	public String getActiveRetrospectiveId() {
		return activeRetrospectiveId;
	}
}
