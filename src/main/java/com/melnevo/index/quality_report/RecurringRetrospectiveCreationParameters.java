package com.melnevo.index.quality_report;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.retrospective.RetrospectiveSchedule;
import com.melnevo.index.quality_report.slides.ProjectBranchPath;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Contains parameters for creating a
 * {@link com.melnevo.index.quality_report.retrospective.RecurringRetrospective}.
 *
 * @param comment                 optional comment.
 * @param thresholdProfileName    name of the threshold profile used for assessing results.
 * @param endWithType             last point in time relevant for the report.
 * @param defaultProjectSetting   default project and branch to evaluate.
 * @param additionalProjects      additional project/branch pairs.
 * @param schedule                scheduled number and interval unit to generate repeated reports.
 * @param newReportSlidesAsDraft  whether slides generated for new reports should be marked as draft.
 * @param newReportPathsToDefault whether slides generated for new reports should use the default project settings.
 * @param titleTemplate           title of the report that may contain the tokens <code>{start_date}</code> and
 *                                <code>{end_date}</code>.
 * @param reportTemplateId        ID of the report that serves as base template.
 */
public record RecurringRetrospectiveCreationParameters(@JsonProperty @Nullable String comment,
													   @JsonProperty String thresholdProfileName,
													   @JsonProperty QualityArtifactProfile.QualityArtifactPointInTime endWithType,
													   @JsonProperty ProjectBranchPath defaultProjectSetting,
													   @JsonProperty List<ProjectBranchPath> additionalProjects,
													   @JsonProperty RetrospectiveSchedule schedule,
													   @JsonProperty boolean newReportSlidesAsDraft,
													   @JsonProperty boolean newReportPathsToDefault,
													   @JsonProperty String titleTemplate,
													   @JsonProperty @Nullable String reportTemplateId) {
}
