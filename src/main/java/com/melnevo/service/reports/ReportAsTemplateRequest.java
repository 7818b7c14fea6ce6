package com.melnevo.service.reports;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.QualityArtifactMetaInfo;
import com.melnevo.index.quality_report.QualityArtifactProfile;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Description of a request to create a new report based on an existing report.
 */
@ExportToTypeScript
class ReportAsTemplateRequest {

	/**
	 * These constants are shared by the field annotations and the creator parameters, so the JSON
	 * names stay identical in both places.
	 */
	private static final String SOURCE_REPORT_ID_PROPERTY = "sourceReportId";
	private static final String REPORT_PROFILE_PROPERTY = "reportProfile";
	private static final String META_INFO_PROPERTY = "metaInfo";
	private static final String OVERRIDE_PROPERTY = "overwriteExistingReport";

	/**
	 * The id of the report which is to be copied.
	 */
	@JsonProperty(SOURCE_REPORT_ID_PROPERTY)
	public final String sourceReportId;

	/**
	 * The report profile of the new report.
	 */
	@JsonProperty(REPORT_PROFILE_PROPERTY)
	public final QualityArtifactProfile reportProfile;

	/**
	 * The meta info of the new report.
	 */
	@JsonProperty(META_INFO_PROPERTY)
	public final QualityArtifactMetaInfo metaInfo;

	/**
	 * Flag whether the new report should overwrite the source report (reusing its id).
	 */
	@JsonProperty(OVERRIDE_PROPERTY)
	public final boolean overwriteExistingReport;

	/**
	 * Jackson builds the request through this constructor so the fields can stay final. An absent
	 * boolean property maps to false, meaning a new id is generated.
	 */
	@JsonCreator
	public ReportAsTemplateRequest(@JsonProperty(SOURCE_REPORT_ID_PROPERTY) String sourceReportId, @JsonProperty(REPORT_PROFILE_PROPERTY) QualityArtifactProfile reportProfile, @JsonProperty(META_INFO_PROPERTY) QualityArtifactMetaInfo metaInfo, @JsonProperty(OVERRIDE_PROPERTY) boolean overwriteExistingReport) {
		this.sourceReportId = sourceReportId;
		this.reportProfile = reportProfile;
		this.metaInfo = metaInfo;
		this.overwriteExistingReport = overwriteExistingReport;
	}
}
