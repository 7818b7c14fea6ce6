/*
 * Serves REST endpoints for a metric bar chart slide: a GET returns an empty slide template, and a
 * POST computes, for each requested metric at the requested project path, its value at the report
 * baseline, its value at the report end, and an assessment. The POST first resolves the project,
 * which checks view permission. It then reads the branch and both timestamps from the request's
 * report profile and picks a metric retrieval strategy from the path type. It checks the requested
 * names against the schema and then loops over the metrics. Each assessment comes from the
 * threshold configuration when one applies, and otherwise from a default built from the path's
 * directory entry at the report end. The slide's comment render data is computed last and returned
 * with the metric results.
 */
package com.melnevo.service.reports.slides;

import com.melnevo.index.metrics.assessment.MetricAssessment;
import com.melnevo.index.metrics.assessment.context.MetricDataRetrieverFactory;
import com.melnevo.index.metrics.threshold.MetricThresholdConfigurationInterval;
import com.melnevo.index.quality_report.slides.MetricBarChartSlide;
import com.melnevo.index.thresholds.ProjectThresholdConfigurationUtils;
import com.melnevo.service.metrics.assessment.MetricAssessmentComputation;
import com.melnevo.service.metrics.table.MetricTableServiceUtils;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfiguration;
import org.solmerio.engine.index.core.IStorageInfo;
import com.melnevo.core.metrics.directory.MetricDirectoryIndex;
import com.melnevo.core.metrics.schema.MetricSchemaRetrieverFactory;
import org.solmerio.engine.index.resource.metrics.values.MetricValueBase;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import com.melnevo.service.framework.authorization.RequiresBasicPermission;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.index.resource.retrieval_strategy.IMetricDirectoryEntryRetriever;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.index.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * APIs to create metric bar chart slides
 */
@Path("api/reports/{reportId}/slides/")
public class MetricBarChartSlideService extends SlideServiceBase {

	/**
	 * Returns an empty metric bar chart slide
	 */
	@GET
	@Path("metric-barchart-slide")
	@RequiresNoPermission
	@Operation(summary = "Returns a metric bar chart slide", tags = {"Slides", "Reporting"})
	public MetricBarChartSlide getMetricBarChartSlide() {
		// Returns an unpopulated slide, and no permission is required, so callers can fetch the
		// template before choosing parameters.
		return new MetricBarChartSlide();
	}

	/**
	 * Returns a {@link MetricBarChartSlide.MetricBarChartSlideResult} created from
	 * the parameters in the request.
	 */
	@POST
	@Path("metric-barchart-slide")
	@RequiresBasicPermission(scope = EBasicPermissionScope.REPORTS, entityPathParameter = "reportId",
			permissions = EBasicPermission.EDIT)
	@Operation(summary = "Returns a MetricBarChartSlideResult based on the parameters of the request", tags = {"Slides",
			"Reporting"})
	public MetricBarChartSlide.MetricBarChartSlideResult createMetricBarChartResult(
			SlideRenderRequestContent<MetricBarChartSlide.MetricBarChartSlideParameters> requestContent)
			throws StorageException {
		// The annotation requires edit permission on the report named by the reportId path
		// parameter; project view permission is checked separately inside the loading step.
		return loadRenderData(requestContent);
	}

	private MetricBarChartSlide.MetricBarChartSlideResult loadRenderData(
			SlideRenderRequestContent<MetricBarChartSlide.MetricBarChartSlideParameters> renderRequest)
			throws StorageException {
		// resolveProject throws a BadRequestException for an unknown project and checks view
		// permission before any storage is read.
		ProjectInfo projectInfo = resolveProject(renderRequest.getParameters().getProjectBranchPath());
		IStorageInfo projectAwareStorageInfo = getLocalStorageInfo(projectInfo);
		// The uniform path's type later selects the retrieval strategy, and its string form is the
		// key for every directory and value lookup below.
		UniformPath uniformPath = ReportUtils.determineUniformPath(renderRequest.getParameters().getProjectBranchPath());

		String branch = ReportUtils.determineBranch(projectAwareStorageInfo,
				renderRequest.getParameters().getProjectBranchPath());
		// Both timestamps come from the report profile; the end timestamp anchors historyAccess,
		// so the schema, the directory entry used for default assessments and the threshold
		// evaluation date all refer to the report end.
		long baselineTimestamp = renderRequest.getReportProfile().getBaselineWithType().getTimestamp();
		long reportEndTimestamp = renderRequest.getReportProfile().getEndWithType().getTimestamp();
		HistoryAccessOption historyAccess = HistoryAccessOption.readTimestamp(branch, reportEndTimestamp);

		// One schema retriever factory is shared by the retrieval strategy and by threshold
		// configuration loading, so both use the same project storage.
		MetricSchemaRetrieverFactory schemaRetrieverFactory = new MetricSchemaRetrieverFactory(
				projectAwareStorageInfo.getProjectStorageSystem());
		IMetricRetrievalStrategy metricRetrievalStrategy = MetricRetrievalStrategyFactory.getStrategy(
				uniformPath.getType(), projectAwareStorageInfo.getProjectStorageSystem(), getGlobalStorageSystem(),
				getUser(), schemaRetrieverFactory);
		// Fails through an assertion if any requested name is not in the schema, before any metric
		// value is loaded.
		List<MetricDirectorySchemaEntry> relevantMetrics = loadAndAssertMetricsByName(
				metricRetrievalStrategy.getMetricDirectorySchema(),
				renderRequest.getParameters().getMetricNames());
		IMetricDirectoryEntryRetriever metricDirectoryEntryRetriever = metricRetrievalStrategy
				.getMetricDirectoryEntryRetriever(historyAccess);
		// The threshold configuration is looked up by the threshold profile name carried in the
		// report profile.
		MetricThresholdConfiguration thresholdConfiguration = MetricTableServiceUtils.loadThresholdConfiguration(
				renderRequest.getReportProfile().getThresholdProfileName(), projectAwareStorageInfo,
				schemaRetrieverFactory);
		List<MetricBarChartSlide.SingleMetricResult> metricResults = collectMetricResults(baselineTimestamp,
				reportEndTimestamp, projectInfo, uniformPath, metricRetrievalStrategy.getMetricDirectorySchema(),
				relevantMetrics, thresholdConfiguration, historyAccess, metricDirectoryEntryRetriever,
				projectAwareStorageInfo);

		// The comment render data is computed for the same project, branch and baseline-to-end
		// range as the metric values.
		return new MetricBarChartSlide.MetricBarChartSlideResult(metricResults,
				calculateCommentRenderData(renderRequest.getParameters().getComments(),
						renderRequest.getParameters().getProjectBranchPath(), renderRequest.getReportProfile(),
						projectAwareStorageInfo));
	}

	/**
	 * Results follow the order of relevantMetrics, which is schema order rather than the order of
	 * the requested names.
	 */
	private @NonNull List<MetricBarChartSlide.SingleMetricResult> collectMetricResults(long baselineTimestamp,
																					   long reportEndTimestamp,
																					   ProjectInfo projectInfo,
																					   UniformPath uniformPath,
																					   MetricDirectorySchema schema,
																					   List<MetricDirectorySchemaEntry> relevantMetrics,
																					   MetricThresholdConfiguration thresholdConfiguration,
																					   HistoryAccessOption historyAccess,
																					   IMetricDirectoryEntryRetriever metricDirectoryEntryRetriever,
																					   IStorageInfo projectAwareStorageInfo)
			throws StorageException {
		// The report end timestamp held by historyAccess, or the current time if the access option
		// holds no timestamp; it picks the threshold interval and dates the assessments.
		Date evaluationDate = new Date(historyAccess.getTimestampOrNow());
		// Built once and reused for every metric, so the threshold interval lookup happens once
		// per request.
		MetricAssessmentComputation assessmentComputation = buildMetricAssessmentComputer(
				projectAwareStorageInfo.getProjectStorageSystem(), thresholdConfiguration,
				evaluationDate);
		// Read at the report end and used only when a metric has no threshold-based assessment.
		MetricDirectoryEntry metricDirectoryEntry = metricDirectoryEntryRetriever.getMetricDirectoryEntry(uniformPath.toString());
		List<MetricBarChartSlide.SingleMetricResult> result = new ArrayList<>();
		for (MetricDirectorySchemaEntry metric : relevantMetrics) {
			// The end and baseline values are loaded separately; either may be null when the path
			// has no directory entry at that time.
			MetricValueBase<?> endValue = loadMetricValue(reportEndTimestamp, projectInfo.getPrimaryPublicId(),
					historyAccess.getBranchName(), schema, metric, uniformPath);
			MetricValueBase<?> baselineValue = loadMetricValue(baselineTimestamp, projectInfo.getPrimaryPublicId(),
					historyAccess.getBranchName(), schema, metric, uniformPath);
			// Assesses the end state against a baseline access on the same branch; an empty
			// Optional becomes null and triggers the fallback below.
			MetricAssessment metricAssessment = MetricTableServiceUtils.getMetricAssessmentFromThresholdConfiguration(
							uniformPath.toString(), historyAccess,
							HistoryAccessOption.readTimestamp(historyAccess.getBranchName(), baselineTimestamp),
							thresholdConfiguration,
							metric.getName(), assessmentComputation)
					.orElse(null);

			// A default assessment is used when the threshold configuration yields none for this
			// metric, so every result carries an assessment.
			if (metricAssessment == null) {
				metricAssessment = MetricTableServiceUtils.getDefaultMetricAssessment(uniformPath.toString(),
						schema,
						metric.getName(), metricDirectoryEntry);
			}

			result.add(new MetricBarChartSlide.SingleMetricResult(metric.getName(), baselineValue, endValue,
					metricAssessment));
		}

		return result;
	}

	/**
	 * Creates its own schema retriever factory for the given storage system and finds the
	 * threshold configuration interval valid at the evaluation date by the configuration's name.
	 */
	private @NonNull MetricAssessmentComputation buildMetricAssessmentComputer(
			ProjectStorageSystem projectStorageSystem, MetricThresholdConfiguration thresholdConfiguration,
			Date evaluationDate) throws StorageException {
		MetricSchemaRetrieverFactory schemaRetrieverFactory = new MetricSchemaRetrieverFactory(projectStorageSystem);
		MetricThresholdConfigurationInterval thresholdConfigurationInterval = ProjectThresholdConfigurationUtils.getConfigurationInterval(
				thresholdConfiguration.getName(), evaluationDate, serviceInfo, schemaRetrieverFactory);
		// Assessment data is read through the project storage, the global storage and the current
		// user.
		MetricDataRetrieverFactory metricDataRetrieverFactory = new MetricDataRetrieverFactory(projectStorageSystem,
				getGlobalStorageSystem(), getUser(), schemaRetrieverFactory);
		return new MetricAssessmentComputation(thresholdConfigurationInterval, evaluationDate,
				schemaRetrieverFactory,
				metricDataRetrieverFactory);
	}

	/**
	 * Keeps the schema entries whose names were requested. The size check counts each distinct
	 * name once, so a duplicated name does not make the check fail.
	 */
	private static List<MetricDirectorySchemaEntry> loadAndAssertMetricsByName(MetricDirectorySchema schema,
																			   List<String> metricNames) {
		// Keeps the schema entries whose names appear in the request, preserving schema order.
		List<MetricDirectorySchemaEntry> relevantMetrics = schema.getAllEntries()
				.stream()
				.filter(entry -> metricNames.contains(entry.getName()))
				.collect(Collectors.toList());
		// Example: with names a and x and a schema holding only a, one distinct name is found
		// against two requested, so the assertion fails and the message lists x.
		CCSMAssert.isTrue(metricNames.stream().distinct().count() == relevantMetrics.size(),
				"Not all metrics were found, missing: " + metricNames.stream()
						.filter(name -> schema.getAllEntries().stream()
								.noneMatch(schemaEntry -> schemaEntry.getName().equals(name))).toList());
		return relevantMetrics;
	}

	/**
	 * Opens the metric-directory index once per call, so each metric causes two index opens, one
	 * at the baseline and one at the end.
	 */
	private @Nullable MetricValueBase<?> loadMetricValue(long timestamp, PublicProjectId projectId,
														 @NonNull String resolvedBranch,
														 MetricDirectorySchema schema, MetricDirectorySchemaEntry metricEntry,
														 UniformPath uniformPath)
			throws StorageException {
		// An empty branch fails the assertion before any storage access.
		CCSMAssert.isNotEmpty(resolvedBranch, "No branch given");
		// Metric types other than numeric and assessment are rejected, because only these values
		// go into a bar chart.
		CCSMAssert.isTrue(
				metricEntry.getValueType() == EMetricValueType.NUMERIC
						|| metricEntry.getValueType() == EMetricValueType.ASSESSMENT,
				"Only numeric or assessment metrics are supported.");
		// Reads the index as it stood on the given branch at the given timestamp.
		MetricDirectoryIndex metricsIndex = getProjectStorageSystem(projectId).openProjectIndex(
				MetricDirectoryIndex.class, "metric-directory",
				HistoryAccessOption.readTimestamp(resolvedBranch, timestamp));
		MetricDirectoryEntry entry = metricsIndex.getMetricDirectoryEntry(uniformPath.toString());

		// No entry means the path had no metrics at that time, for example at a baseline before
		// the path existed, and the result then holds null for that value.
		if (entry == null) {
			return null;
		}

		// The position comes from the schema read at the report end and is used for both
		// timestamps, so it assumes the value layout at the baseline matches.
		int metricOffset = schema.getValuePosition(metricEntry.getName());

		return MetricValueBase.createWithRawValue(metricEntry, entry.getValue(metricOffset));
	}

}
