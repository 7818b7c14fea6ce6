/*
 * Base for slide services that draw metric trend charts. Subclasses supply the project branch
 * path, the metric names, their colors and the slide comments, and loadRenderData reads all of
 * them. It resolves the project storage and chooses a metric schema for the path's type. It then
 * maps the metric names to schema positions, loads the metric history between the report's
 * baseline and end, and turns the history into one series per metric. The comment render data is
 * added to the result.
 */
package com.melnevo.service.reports.slides;

import com.melnevo.index.quality_report.slides.MetricTrendChartSlide;
import com.melnevo.index.quality_report.slides.ProjectBranchPath;
import com.melnevo.index.quality_report.slides.ISlideComment;
import com.melnevo.index.quality_report.slides.SlideParametersBase;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.core.IStorageInfo;
import com.melnevo.core.metrics.schema.MetricSchemaRetrieverFactory;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.resource.MetricHistoryService;
import com.melnevo.index.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import org.solmerio.engine.service.shared.data.MetricTrendEntry;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 *  Base service for rendering trend charts
 */
public abstract class TrendChartSlideServiceBase extends SlideServiceBase {

	/** Loads the necessary data for rendering a trend chart */
	protected MetricTrendChartSlide.TrendChartSlideResult loadRenderData(
			SlideRenderRequestContent<? extends SlideParametersBase> renderRequest)
			throws StorageException {
		// The project and path come from the subclass's getProjectBranchPath, not from the
		// request, so a subclass must return the path of the slide being rendered.
		IStorageInfo projectAwareStorageInfo = resolveProjectAndReturnLocalStorageInfo(getProjectBranchPath());

		UniformPath uniformPath = ReportUtils.determineUniformPath(getProjectBranchPath());

		// The retrieval strategy depends on the type of the uniform path, so different kinds of
		// paths can yield different schemas.
		MetricDirectorySchema metricSchema = MetricRetrievalStrategyFactory
				.getStrategy(uniformPath.getType(), projectAwareStorageInfo.getProjectStorageSystem(),
						getGlobalStorageSystem(),
						getUser(),
						new MetricSchemaRetrieverFactory(projectAwareStorageInfo.getProjectStorageSystem()))
				.getMetricDirectorySchema();
		// This runs before any history is loaded, so an unknown metric name stops rendering early.
		List<Integer> relevantMetricIndices = loadAndAssertRelevantMetricIndices(metricSchema, getMetricNames());

		String branch = ReportUtils.determineBranch(projectAwareStorageInfo, getProjectBranchPath());
		// Both commits lie on the same branch; only their timestamps differ, coming from the
		// report profile's baseline and end.
		CommitDescriptor startCommit = getCommitForTimestamp(branch,
				renderRequest.getReportProfile().getBaselineWithType().getTimestamp());
		CommitDescriptor endCommit = getCommitForTimestamp(branch,
				renderRequest.getReportProfile().getEndWithType().getTimestamp());
		List<MetricTrendEntry> history = MetricHistoryService
				.calculateMetricHistoryResult(uniformPath, startCommit, endCommit,
						projectAwareStorageInfo.getProjectStorageSystem(),
						projectAwareStorageInfo.getGlobalStorageSystem(), getUser(), null);

		return new MetricTrendChartSlide.TrendChartSlideResult(
				collectResult(history, relevantMetricIndices, metricSchema),
				calculateCommentRenderData(getSlideComments(), getProjectBranchPath(), renderRequest.getReportProfile(),
						projectAwareStorageInfo));
	}

	/**
	 * Builds one series per metric index, in the order of the requested names. With 3 history
	 * entries and 2 metrics, the result has 2 series of 3 points each.
	 */
	private List<MetricTrendChartSlide.SingleTrendResult> collectResult(
			List<MetricTrendEntry> history, List<Integer> relevantMetricIndices,
			MetricDirectorySchema metricSchema) {
		List<MetricTrendChartSlide.SingleTrendResult> results = new ArrayList<>();
		for (Integer index : relevantMetricIndices) {
			// Every series gets its own copy of the history timestamps, so each list matches its
			// values entry for entry.
			List<Long> timestampList = new ArrayList<>();
			List<Object> valueList = new ArrayList<>();
			for (MetricTrendEntry entry : history) {
				timestampList.add(entry.getTimestamp());
				// Each history entry holds all metric values in one array, and the schema position
				// selects this metric's value.
				valueList.add(entry.getValue()[index]);
			}
			// The name comes from the schema at that position, and the subclass's color lookup
			// gets that same name.
			String metricName = metricSchema.getEntry(index).getName();
			results.add(new MetricTrendChartSlide.SingleTrendResult(metricName, timestampList, valueList,
					getMetricColor(metricName), null, null));
		}

		return results;
	}

	/**
	 * Validates that all given metric names exist in the metric schema and returns the corresponding indices.
	 */
	private static List<Integer> loadAndAssertRelevantMetricIndices(MetricDirectorySchema schema,
			List<String> metricNames) {
		List<Integer> metricIndices = new ArrayList<>();

		for (String metricName : metricNames) {
			// A negative position means the name is not in the schema, and that name is left out
			// of the list.
			int index = schema.getValuePosition(metricName);
			if (index >= 0) {
				metricIndices.add(index);
			}
		}

		// Equal sizes mean every name was found. A name listed twice is found twice, passes, and
		// gives two identical series. When the check fails, the message lists each name that no
		// schema entry matches.
		CCSMAssert.isTrue(metricNames.size() == metricIndices.size(),
				"Not all metrics were not found, missing: "
						+ metricNames.stream().filter(
								name -> schema.getAllEntries().stream()
										.noneMatch(schemaEntry -> schemaEntry.getName().equals(name)))
								.toList());

		return metricIndices;
	}

	/**
	 * Creates a commit descriptor for the given branch and timestamp.
	 */
	private static CommitDescriptor getCommitForTimestamp(String branchName, long timestamp) {
		// The commit is built only from the branch name and the timestamp.
		return new CommitDescriptor(branchName, timestamp);
	}

	/** Returns the title of the slide */
	protected abstract String getSlideTitle();

	/** Returns comments of the slide */
	protected abstract List<ISlideComment> getSlideComments();

	/** Returns the project branch path used by this slide */
	protected abstract ProjectBranchPath getProjectBranchPath();

	/** Returns the names of the relevant metrics */
	protected abstract List<String> getMetricNames();

	/** Returns the color to be used to render this metric */
	protected abstract String getMetricColor(String metricName);

}
