/*
 * Builds the system quality overview slide, which reports quality assessments for a project branch
 * path. The GET endpoint returns a slide with default settings. The POST endpoint resolves the
 * project and turns the report profile's end and baseline timestamps into commits on the branch.
 * It then runs a metric assessment with the profile's threshold configuration, which is valid at
 * the end date. Each group keeps only the requested metrics, and the result also carries render
 * data for the slide comments.
 */
package com.melnevo.service.reports.slides;

import com.melnevo.index.metrics.assessment.GroupAssessment;
import com.melnevo.index.metrics.assessment.MetricAssessment;
import com.melnevo.index.metrics.assessment.context.MetricDataRetrieverFactory;
import com.melnevo.index.metrics.threshold.MetricThresholdConfigurationInterval;
import com.melnevo.index.quality_report.QualityArtifactProfile;
import com.melnevo.index.quality_report.slides.SystemQualityOverviewSlide;
import com.melnevo.index.thresholds.ProjectThresholdConfigurationUtils;
import com.melnevo.service.metrics.assessment.MetricAssessmentComputation;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfigurationException;
import org.solmerio.engine.index.core.IStorageInfo;
import com.melnevo.core.metrics.schema.MetricSchemaRetrieverFactory;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.framework.authorization.RequiresBasicPermission;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Report Slide endpoint related to the system quality assessment
 */
@Path("api/reports/{reportId}/slides/")
public class SystemQualityOverviewSlideService extends SlideServiceBase {

    /**
     * Needs no permission and touches no storage, because it only hands out a default-constructed
     * slide as a starting point for the client.
     */
    @GET
    @Path("system-quality-overview-slide")
    @Operation(summary = "Returns a system quality overview slide with default settings", tags = { "Reporting", "Slides"})
    @RequiresNoPermission
    public SystemQualityOverviewSlide getSystemQualitySlide() {
        return new SystemQualityOverviewSlide();
    }

    @POST
    @Path("system-quality-overview-slide")
    @Operation(summary = "Returns rendering data for system quality overview slide based on request parameters", tags = { "Reporting", "Slides"})
    @RequiresBasicPermission(scope = EBasicPermissionScope.REPORTS, entityPathParameter = "reportId", permissions = {
            EBasicPermission.EDIT })
    public SystemQualityOverviewSlide.SystemQualityOverviewSlideResult postSystemQualitySlide(
            SlideRenderRequestContent<SystemQualityOverviewSlide.SystemQualityOverviewSlideParameters> request)
            throws StorageException, MetricThresholdConfigurationException {
        // The assessment covers every metric the threshold configuration defines, and the
        // filtering to the requested names happens afterwards in the loop below.
        List<GroupAssessment> assessments = computeAssessmentsBasedOnThresholdProfile(request);
        List<GroupAssessment> resultAssessments = new ArrayList<>();
        assessments.forEach(group -> {
            // Keeps a metric only if its name appears in the requested metric names. A group with
            // no requested metrics still appears, with an empty metric list.
            List<MetricAssessment> resultMetrics = group.getMetrics().stream()
                    .filter(metric -> request.getParameters().getMetricNames().contains(metric.getName()))
                    .collect(Collectors.toList());
            // The group's name and rating are copied unchanged, so the rating is not recomputed
            // from the filtered metric list.
            resultAssessments.add(new GroupAssessment(group.getName(), group.getRating(), resultMetrics));
        });
        // Overrides and include options stay in the slide parameters; only the assessments and the
        // comments' data are computed here.
        return new SystemQualityOverviewSlide.SystemQualityOverviewSlideResult(resultAssessments,
                calculateCommentRenderData(request.getParameters().getComments(),
                        request.getParameters().getProjectBranchPath(), request.getReportProfile(),
                        resolveProjectAndReturnLocalStorageInfo(request.getParameters().getProjectBranchPath())));
    }

    private List<GroupAssessment> computeAssessmentsBasedOnThresholdProfile(
            SlideRenderRequestContent<SystemQualityOverviewSlide.SystemQualityOverviewSlideParameters> request)
            throws StorageException, MetricThresholdConfigurationException {
        // Storage is resolved from the branch path. Its internal id then selects the history for
        // both commits passed to the assessment below.
        IStorageInfo projectAwareStorageInfo = resolveProjectAndReturnLocalStorageInfo(
                request.getParameters().getProjectBranchPath());
        QualityArtifactProfile qualityArtifactProfile = request.getReportProfile();
        UniformPath uniformPath = ReportUtils
                .determineUniformPath(request.getParameters().getProjectBranchPath());
        String branch = ReportUtils.determineBranch(projectAwareStorageInfo, request.getParameters().getProjectBranchPath());
        // Both commits use the same branch and differ only in timestamp: the profile's end for the
        // current values and its baseline for the comparison values.
        UnresolvedCommitDescriptor endCommitString = ReportUtils.buildCommit(branch,
                qualityArtifactProfile.getEndWithType().getTimestamp());
        UnresolvedCommitDescriptor baselineCommitString = ReportUtils.buildCommit(branch,
                qualityArtifactProfile.getBaselineWithType().getTimestamp());
        // The report end timestamp also serves as the evaluation date, which picks the threshold
        // configuration interval that is in force at the end of the report period.
        Date evaluationDate = new Date(qualityArtifactProfile.getEndWithType().getTimestamp());
        MetricAssessmentComputation assessmentComputation = buildMetricAssessmentComputer(projectAwareStorageInfo,
                qualityArtifactProfile, evaluationDate);
        // Takes the path as a string together with two history options, the end state first and
        // the baseline state second.
        return assessmentComputation.computeAssessment(uniformPath.toString(),
                determineHistoryOption(endCommitString, projectAwareStorageInfo.getInternalId()),
                determineHistoryOption(baselineCommitString, projectAwareStorageInfo.getInternalId()));
    }

    /**
     * A single schema retriever factory is shared by the threshold lookup, the metric data
     * retriever factory and the computation itself, so all of them read metric schemas from the
     * same project storage.
     */
    private MetricAssessmentComputation buildMetricAssessmentComputer(IStorageInfo projectAwareStorageInfo,
                                                                      QualityArtifactProfile qualityArtifactProfile,
                                                                      Date evaluationDate) throws StorageException {
        ProjectStorageSystem projectStorageSystem = projectAwareStorageInfo.getProjectStorageSystem();
        MetricSchemaRetrieverFactory schemaRetrieverFactory = new MetricSchemaRetrieverFactory(projectStorageSystem);
        // Looks up the thresholds of the profile's named threshold configuration as they apply on
        // the evaluation date.
        MetricThresholdConfigurationInterval configurationInterval = ProjectThresholdConfigurationUtils.
                getConfigurationInterval(qualityArtifactProfile.getThresholdProfileName(), evaluationDate, projectAwareStorageInfo,
                        schemaRetrieverFactory);
        // Metric data comes from both the project storage and the global storage, and is read on
        // behalf of the current user.
        MetricDataRetrieverFactory metricDataRetrieverFactory = new MetricDataRetrieverFactory(projectStorageSystem,
                getGlobalStorageSystem(), getUser(), schemaRetrieverFactory);
        return new MetricAssessmentComputation(configurationInterval, evaluationDate, schemaRetrieverFactory,
                metricDataRetrieverFactory);
    }

}
