package com.melnevo.index.merge_request;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.uniformpath.UniformPath;

import com.melnevo.commons.links.MelnevoLinkProvider;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.EAssessmentSpecification;
import com.melnevo.core.analysis.configuration.index.model.MetricThreshold;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfiguration;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdGroup;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.option.merge_request_badge.metric.MetricBadgesConfigurationEntry;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.index.merge_request.metrics.IMergeRequestMetricGroupEvaluationResult;
import com.melnevo.index.merge_request.metrics.IMergeRequestSingleMetricAssessmentEvaluationResult;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.index.resource.retrieval_strategy.MetricRetrievalStrategyFactory;

/**
 * Evaluates the metric badges of a merge request: the code metrics of the whole project at the head of the source
 * branch compared with those at the merge base, assessed with the project's metric thresholds.
 */
public class MergeRequestMetricEvaluator {

	private static final Logger LOGGER = LogManager.getLogger();

	private final GlobalStorageSystem globalStorageSystem;

	private final ProjectStorageSystem projectStorageSystem;

	private final String sourceBranch;

	private final CommitDescriptor baseCommit;

	/** The metric values at the source head and the base commit, loaded on first use. */
	private @Nullable MetricDirectoryEntry sourceEntry;

	private @Nullable MetricDirectoryEntry baseEntry;

	private @Nullable IMetricRetrievalStrategy retrievalStrategy;

	/** Constructor. The metrics are read sequentially, so the task executor is not used. */
	public MergeRequestMetricEvaluator(GlobalStorageSystem globalStorageSystem,
			ProjectStorageSystem projectStorageSystem, String sourceBranch, CommitDescriptor baseCommit,
			IParallelTaskExecutor parallelTaskExecutor) {
		this.globalStorageSystem = globalStorageSystem;
		this.projectStorageSystem = projectStorageSystem;
		this.sourceBranch = sourceBranch;
		this.baseCommit = baseCommit;
	}

	/**
	 * Evaluates a single metric badge. A metric that cannot be read yields a result without values, so that the badge
	 * shows that no data is available.
	 */
	public IMergeRequestSingleMetricAssessmentEvaluationResult evaluateMetricThreshold(
			MetricBadgesConfigurationEntry badge) {
		try {
			MetricValues values = readValues(badge.metricName());
			MetricThreshold threshold = findThreshold(badge.metricName()).orElse(null);
			return new SingleMetricResult(badge.title(), badge.metricName(), values,
					assess(threshold, values.sourceValue()));
		} catch (StorageException e) {
			LOGGER.error("Could not evaluate metric '{}' for merge request badge.", badge.metricName(), e);
			return new SingleMetricResult(badge.title(), badge.metricName(), new MetricValues(null, null), null);
		}
	}

	/**
	 * Evaluates the metric group badges. The metric name of each badge names a group of the project's metric threshold
	 * configuration; its metrics are counted by whether the merge request improved them, made them worse or left them
	 * unchanged, and by how many of them violate a threshold that they did not violate before.
	 *
	 * @throws ProjectConfigurationException if a badge names no threshold group of the project or the threshold
	 *             configuration cannot be read
	 */
	public Set<IMergeRequestMetricGroupEvaluationResult> evaluateMetricGroups(
			List<MetricBadgesConfigurationEntry> badges) throws ProjectConfigurationException {
		Set<IMergeRequestMetricGroupEvaluationResult> results = new LinkedHashSet<>();
		for (MetricBadgesConfigurationEntry badge : badges) {
			Optional<MetricThresholdConfiguration> thresholdConfiguration;
			try {
				thresholdConfiguration = readThresholdConfiguration();
			} catch (StorageException e) {
				LOGGER.error("Could not read the metric threshold configuration of the project.", e);
				throw new ProjectConfigurationException(
						"Could not read the metric threshold configuration of the project: " + e.getMessage(), e);
			}
			MetricThresholdGroup group = thresholdConfiguration.flatMap(configuration -> configuration
					.getMetricThresholdGroups().stream().filter(candidate -> candidate.getName()
							.equals(badge.metricName())).findFirst())
					.orElseThrow(() -> new ProjectConfigurationException(
							"The metric badge '" + badge.title() + "' names the unknown metric threshold group '"
									+ badge.metricName() + "'."));
			results.add(evaluateGroup(badge.title(), group));
		}
		return results;
	}

	private MetricGroupResult evaluateGroup(String title, MetricThresholdGroup group) {
		int withoutData = 0;
		int deteriorated = 0;
		int stable = 0;
		int improved = 0;
		int newViolations = 0;
		boolean increasingValuesIndicateImprovement = true;
		for (MetricThreshold threshold : group.getMetricThresholdList()) {
			boolean lowerIsWorse = threshold.getAssessmentSpecification() == EAssessmentSpecification.LOWER_IS_WORSE;
			increasingValuesIndicateImprovement &= lowerIsWorse;
			MetricValues values;
			try {
				values = readValues(threshold.getMetricName());
			} catch (StorageException e) {
				LOGGER.error("Could not read metric '{}' for merge request badge.", threshold.getMetricName(), e);
				values = new MetricValues(null, null);
			}
			if (values.sourceValue() == null || values.baseValue() == null) {
				withoutData++;
				continue;
			}
			int comparison = Double.compare(values.sourceValue(), values.baseValue());
			if (comparison == 0) {
				stable++;
			} else if ((comparison > 0) == lowerIsWorse) {
				improved++;
			} else {
				deteriorated++;
			}
			if (assess(threshold, values.sourceValue()) == ETrafficLightColor.RED
					&& assess(threshold, values.baseValue()) != ETrafficLightColor.RED) {
				newViolations++;
			}
		}
		return new MetricGroupResult(title, increasingValuesIndicateImprovement, withoutData,
				deteriorated, stable, improved, newViolations);
	}

	/** Reads the value of the metric with the given name at the source head and the base commit. */
	private MetricValues readValues(String metricName) throws StorageException {
		IMetricRetrievalStrategy strategy = getRetrievalStrategy();
		int position = strategy.getMetricDirectorySchema().getValuePosition(metricName);
		if (position < 0) {
			return new MetricValues(null, null);
		}
		if (sourceEntry == null) {
			sourceEntry = strategy.getMetricDirectoryEntry(UniformPath.codeRoot(),
					HistoryAccessOption.readHead(sourceBranch));
			baseEntry = strategy.getMetricDirectoryEntry(UniformPath.codeRoot(),
					HistoryAccessOption.readCommit(baseCommit));
		}
		return new MetricValues(toDouble(sourceEntry, position), toDouble(baseEntry, position));
	}

	private IMetricRetrievalStrategy getRetrievalStrategy() {
		if (retrievalStrategy == null) {
			retrievalStrategy = MetricRetrievalStrategyFactory.getStrategy(UniformPath.EType.CODE,
					projectStorageSystem, globalStorageSystem, null);
		}
		return retrievalStrategy;
	}

	private static @Nullable Double toDouble(@Nullable MetricDirectoryEntry entry, int position) {
		if (entry == null || !(entry.getValueWithoutNullAssert(position) instanceof Number)) {
			return null;
		}
		return entry.getDoubleValue(position);
	}

	private Optional<MetricThresholdConfiguration> getThresholdConfiguration() {
		try {
			return readThresholdConfiguration();
		} catch (StorageException e) {
			LOGGER.error("Could not read the metric threshold configuration of the project.", e);
			return Optional.empty();
		}
	}

	private Optional<MetricThresholdConfiguration> readThresholdConfiguration() throws StorageException {
		ProjectConfiguration configuration = projectStorageSystem.openProjectIndex(MetaIndex.class, null)
				.getValue(ProjectConfiguration.class);
		return Optional.ofNullable(configuration).map(ProjectConfiguration::getMetricThresholdConfiguration);
	}

	private Optional<MetricThreshold> findThreshold(String metricName) {
		return getThresholdConfiguration().flatMap(configuration -> configuration.getMetricThresholdGroups().stream()
				.flatMap(group -> group.getMetricThresholdList().stream())
				.filter(threshold -> threshold.getMetricName().equals(metricName)
						|| threshold.getDisplayName().equals(metricName))
				.findFirst());
	}

	/** Assesses the value against the threshold; {@code null} without threshold or value. */
	private static @Nullable ETrafficLightColor assess(@Nullable MetricThreshold threshold, @Nullable Double value) {
		if (threshold == null || value == null || !threshold.isAnyThresholdSet()) {
			return null;
		}
		boolean lowerIsWorse = threshold.getAssessmentSpecification() == EAssessmentSpecification.LOWER_IS_WORSE;
		if (violates(threshold.getThresholdRed(), value, lowerIsWorse)) {
			return ETrafficLightColor.RED;
		}
		if (violates(threshold.getThresholdYellow(), value, lowerIsWorse)) {
			return ETrafficLightColor.YELLOW;
		}
		return ETrafficLightColor.GREEN;
	}

	private static boolean violates(@Nullable Double limit, double value, boolean lowerIsWorse) {
		return limit != null && (lowerIsWorse ? value < limit : value > limit);
	}

	/** Formats a metric value without needless decimals. */
	private static String format(double value) {
		if (value == Math.rint(value)) {
			return Long.toString((long) value);
		}
		return String.format("%.2f", value);
	}

	/** The value of a metric at the source head and at the base commit, {@code null} where it is not known. */
	private record MetricValues(@Nullable Double sourceValue, @Nullable Double baseValue) {
	}

	/** The evaluation of a single metric badge. */
	private record SingleMetricResult(String title, String metricName, MetricValues values,
			@Nullable ETrafficLightColor assessment) implements IMergeRequestSingleMetricAssessmentEvaluationResult {

		@Override
		public String getTitle() {
			return title;
		}

		@Override
		public boolean hasDelta() {
			return values.sourceValue() != null && values.baseValue() != null
					&& !Objects.equals(values.sourceValue(), values.baseValue());
		}

		@Override
		public String createBadgeUrl(MelnevoLinkProvider linkProvider, @Nullable String incompleteBuildWarningText) {
			String value = "N/A";
			if (values.sourceValue() != null) {
				value = format(values.sourceValue());
				if (hasDelta()) {
					double delta = values.sourceValue() - values.baseValue();
					value += " (" + (delta > 0 ? "+" : "") + format(delta) + ")";
				}
			}
			return linkProvider.createStaticMetricBadgeUrl(title, assessment, value, incompleteBuildWarningText);
		}
	}

	/** The evaluation of a metric group badge. */
	private record MetricGroupResult(String title, boolean increasingValuesIndicateImprovement,
			int metricsWithoutData, int deterioratedMetrics, int stableMetrics, int improvedMetrics,
			int newThresholdViolations) implements IMergeRequestMetricGroupEvaluationResult {

		@Override
		public String getTitle() {
			return title;
		}

		@Override
		public String createBadgeUrl(MelnevoLinkProvider linkProvider, @Nullable String incompleteBuildWarningText) {
			return linkProvider.createStaticMetricGroupBadgeUrl(title, increasingValuesIndicateImprovement,
					metricsWithoutData, deterioratedMetrics, stableMetrics, improvedMetrics, newThresholdViolations,
					incompleteBuildWarningText);
		}
	}
}
