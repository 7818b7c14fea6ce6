/*
 * Rates metric values at one uniform path against threshold configurations and reports a
 * traffic-light color, a trend and a trend delta against a baseline. Each public entry point
 * builds a MetricEvaluationContext and sets its history access options. It stops with an empty
 * result if no metric directory entry exists at the current option. The full computation walks
 * every group of the configuration in force at evaluationDate, rates each threshold, and folds the
 * ratings into one group color. Metrics with no data become UNKNOWN assessments, while a threshold
 * that cannot be evaluated or a storage failure surfaces as BadRequestException.
 */
package com.melnevo.service.metrics.assessment;

import com.melnevo.core.analysis.configuration.index.model.EvaluatedMetricThreshold;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.core.analysis.configuration.index.model.MetricThreshold;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdGroup;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdIdentifier;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import com.melnevo.core.metrics.schema.MetricSchemaRetrieverFactory;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.resource.metrics.values.IMetricValue;
import org.solmerio.engine.index.resource.metrics.values.MetricValueBase;
import com.melnevo.index.metrics.assessment.ETrend;
import com.melnevo.index.metrics.assessment.GroupAssessment;
import com.melnevo.index.metrics.assessment.MetricAssessment;
import com.melnevo.index.metrics.assessment.TrendDelta;
import com.melnevo.index.metrics.assessment.computation.IMetricComputation;
import com.melnevo.index.metrics.assessment.computation.MetricComputationBase;
import com.melnevo.index.metrics.assessment.context.IMetricEvaluationContext;
import com.melnevo.index.metrics.assessment.context.MetricDataRetrieverFactory;
import com.melnevo.index.metrics.assessment.context.MetricEvaluationContext;
import com.melnevo.index.metrics.threshold.DatedMetricThresholdConfiguration;
import com.melnevo.index.metrics.threshold.MetricThresholdConfigurationInterval;
import com.melnevo.index.metrics.threshold.MetricThresholdEvaluator;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;

import jakarta.ws.rs.BadRequestException;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Computes metric assessment for a Melnevo project which are composed of TrafficLightColor and a status code
 * describing if the value increased, decreased or stayed the same compared to the baseline
 */
public class MetricAssessmentComputation {

	/**
	 * Moment used to pick the threshold configuration from the interval for every assessment this
	 * instance computes; the four-argument constructor fixes it to construction time.
	 */
	private final Date evaluationDate;
	private final Logger logger;
	private final MetricThresholdConfigurationInterval thresholdConfigurationInterval;
	private final MetricDataRetrieverFactory metricDataRetrieverFactory;

	public MetricAssessmentComputation(MetricThresholdConfigurationInterval thresholdConfigurationInterval,
									   Date evaluationDate, MetricSchemaRetrieverFactory schemaRetrieverFactory,
									   MetricDataRetrieverFactory metricDataRetrieverFactory) {
		this.metricDataRetrieverFactory = metricDataRetrieverFactory;
		// The interval must be non-null because every threshold lookup and group listing goes
		// through it.
		CCSMAssert.isNotNull(thresholdConfigurationInterval);
		CCSMAssert.isNotNull(schemaRetrieverFactory);
		this.thresholdConfigurationInterval = thresholdConfigurationInterval;
		this.evaluationDate = evaluationDate;
		this.logger = LogManager.getLogger();
	}

	/**
	 * Constructor assessing by the configuration of the evaluator as of now. The values are read one after the other
	 * by the retrievers, so the executor is not used.
	 */
	public MetricAssessmentComputation(MetricThresholdEvaluator thresholdEvaluator,
									   MetricDataRetrieverFactory metricDataRetrieverFactory,
									   SchemaAwareStorageSystem projectStorageSystem,
									   IParallelTaskExecutor parallelTaskExecutor) {
		// The evaluator's current configuration is wrapped as the only entry of an interval, and
		// the date is taken once here, so a long-lived instance keeps assessing against the moment
		// it was built.
		this(MetricThresholdConfigurationInterval.createFromSingleConfiguration(
				new DatedMetricThresholdConfiguration(thresholdEvaluator.getThresholdConfiguration())), new Date(),
				new MetricSchemaRetrieverFactory(projectStorageSystem), metricDataRetrieverFactory);
	}

	/** Computes metric assessment for given uniform path. */
	public List<GroupAssessment> computeAssessment(String uniformPath, HistoryAccessOption historyAccessOption,
												   HistoryAccessOption baselineHistoryOption)
			throws StorageException, MetricThresholdConfigurationException {
		IMetricEvaluationContext evaluationContext = new MetricEvaluationContext(uniformPath,
				metricDataRetrieverFactory);
		// Both options must be set before the existence check below, because that check and all
		// later value reads depend on the options stored in the context.
		evaluationContext.setCurrentHistoryAccessOption(historyAccessOption);
		evaluationContext.setBaselineHistoryAccessOption(baselineHistoryOption);

		if (!evaluationContext.doesMetricDirectoryEntryExistAtCurrentAccessOption()) {
			// A path with no metric entry at the current option yields no groups at all, rather
			// than groups filled with UNKNOWN assessments.
			return CollectionUtils.emptyList();
		}
		return createMetricGroupAssessmentResult(evaluationContext);
	}

	/** Computes a single metric assessment for the given thresholdIdentifier at the given uniform path. */
	public Optional<MetricAssessment> computeSingleAssessment(String uniformPath,
															  MetricThresholdIdentifier thresholdIdentifier,
															  HistoryAccessOption historyAccessOption)
			throws StorageException, BadRequestException, MetricThresholdConfigurationException {
		IMetricEvaluationContext evaluationContext = new MetricEvaluationContext(uniformPath,
				metricDataRetrieverFactory);
		// Unlike the four-argument overload, no baseline option is set here, so only the current
		// option is chosen by the caller.
		evaluationContext.setCurrentHistoryAccessOption(historyAccessOption);

		if (!evaluationContext.doesMetricDirectoryEntryExistAtCurrentAccessOption()) {
			return Optional.empty();
		}
		return Optional.of(createMetricAssessmentResult(evaluationContext, thresholdIdentifier));
	}

	/**
	 * Computes a single metric assessment for the given thresholdIdentifier at the given uniform path, with the trend
	 * since the baseline.
	 */
	public Optional<MetricAssessment> computeSingleAssessment(String uniformPath,
															  MetricThresholdIdentifier thresholdIdentifier,
															  HistoryAccessOption historyAccessOption,
															  HistoryAccessOption baselineHistoryOption)
			throws StorageException, BadRequestException, MetricThresholdConfigurationException {
		IMetricEvaluationContext evaluationContext = new MetricEvaluationContext(uniformPath,
				metricDataRetrieverFactory);
		evaluationContext.setCurrentHistoryAccessOption(historyAccessOption);
		evaluationContext.setBaselineHistoryAccessOption(baselineHistoryOption);
		if (!evaluationContext.doesMetricDirectoryEntryExistAtCurrentAccessOption()) {
			return Optional.empty();
		}
		return Optional.of(createMetricAssessmentResult(evaluationContext, thresholdIdentifier));
	}

	/** Returns the assessments of all metric threshold groups. */
	private List<GroupAssessment> createMetricGroupAssessmentResult(IMetricEvaluationContext evaluationContext)
			throws BadRequestException, MetricThresholdConfigurationException {
		List<GroupAssessment> result = new ArrayList<>();
		List<MetricThresholdGroup> thresholdGroups;
		// The configuration in force at evaluationDate is used; the model has no base
		// configurations, so its own groups are all there is.
		thresholdGroups = thresholdConfigurationInterval.getConfigurationAtDate(evaluationDate)
				.getMetricThresholdGroups();

		// Groups are assessed in the order the configuration lists them, and exactly one
		// GroupAssessment is produced per group.
		for (MetricThresholdGroup thresholdGroup : thresholdGroups) {
			GroupAssessment metricGroupAssessment = MetricAssessmentComputation.this.createMetricGroupAssessment(
					thresholdGroup, evaluationContext);
			result.add(metricGroupAssessment);
		}
		return result;
	}

	private GroupAssessment createMetricGroupAssessment(MetricThresholdGroup thresholdGroup,
														IMetricEvaluationContext evaluationContext)
			throws BadRequestException, MetricThresholdConfigurationException {
		List<MetricAssessment> thresholdAssessments = new ArrayList<>();
		for (MetricThreshold metricThreshold : thresholdGroup.getMetricThresholdList()) {
			MetricAssessment thresholdAssessment = createMetricAssessmentResult(evaluationContext, metricThreshold,
					thresholdGroup);
			thresholdAssessments.add(thresholdAssessment);
		}
		// The group color is derived only from the individual ratings; baseline ratings and trends
		// do not influence it.
		ETrafficLightColor groupRating = aggregateToGroupAssessment(thresholdAssessments);
		return new GroupAssessment(thresholdGroup.getName(), groupRating, thresholdAssessments);
	}

	private MetricAssessment createMetricAssessmentResult(IMetricEvaluationContext evaluationContext,
														  MetricThreshold metricThreshold,
														  MetricThresholdGroup metricThresholdGroup)
			throws BadRequestException, MetricThresholdConfigurationException {
		// Building an identifier lets the group path reuse the same lookup by display name and
		// group name as the single-assessment entry points.
		MetricThresholdIdentifier thresholdIdentifier = new MetricThresholdIdentifier(metricThresholdGroup,
				metricThreshold);
		return createMetricAssessmentResult(evaluationContext, thresholdIdentifier);
	}

	private MetricAssessment createMetricAssessmentResult(IMetricEvaluationContext evaluationContext,
														  MetricThresholdIdentifier thresholdIdentifier)
			throws BadRequestException, MetricThresholdConfigurationException {
		// The threshold is resolved by name within its group at evaluationDate; an empty result
		// means no threshold matched and is reported with both names in the message.
		Optional<EvaluatedMetricThreshold> evaluatedMetricThreshold = thresholdConfigurationInterval.evaluateThresholdWithDefaultLogic(
				thresholdIdentifier.getThresholdDisplayName(), thresholdIdentifier.getGroupName(), evaluationDate);

		if (evaluatedMetricThreshold.isEmpty()) {
			throw new BadRequestException(
					"Evaluation of threshold failed: " + thresholdIdentifier.getThresholdDisplayName() + " of group "
							+ thresholdIdentifier.getGroupName());
		}
		// A StorageException while reading values is wrapped, so callers see BadRequestException
		// with the storage error as cause.
		try {
			return createMetricAssessment(evaluationContext, evaluatedMetricThreshold.get());
		} catch (StorageException e) {
			throw new BadRequestException("Assessment computation failed", e);
		}
	}

	private MetricAssessment createMetricAssessment(IMetricEvaluationContext evaluationContext,
													EvaluatedMetricThreshold threshold) throws StorageException {
		String metricName = threshold.getMetricName();
		// Without a schema entry the value type is unknown, so no value can be read and an UNKNOWN
		// assessment with a fixed message is returned.
		Optional<MetricDirectorySchemaEntry> metricDirectorySchemaEntry = evaluationContext.getMetricDirectorySchemaEntry(threshold);
		if (metricDirectorySchemaEntry.isEmpty()) {
			return createAssessmentForUnavailableMetric(metricName, threshold, "Metric not available");
		}

		// The schema entry gives the value its type, and the optional raw value decides
		// isValuePresent; an empty optional makes the value absent.
		IMetricValue<?> currentValue = MetricValueBase.createWithOptional(metricDirectorySchemaEntry.get(),
				evaluationContext.getMetricValueAtCurrentHistoryAccessOption(threshold));

		if (!currentValue.isValuePresent()) {
			String currentPath = evaluationContext.getThresholdPath(threshold);
			String message = String.format("Metric '%s' not available for path: %s", metricName, currentPath);

			// Missing metrics on architecture paths are not logged
			if (!currentPath.equals("-architecture-files-") && !currentPath.equals(
					ArchitectureMetricsUtils.ROOT_PATH_TO_ARCHITECTURES)) {
				logger.error(message);
			}
			return createAssessmentForUnavailableMetric(metricName, threshold, message);
		}

		// The baseline may be absent; this is allowed, and the static overload then passes null to
		// the trend logic and leaves the baseline rating UNKNOWN.
		IMetricValue<?> baselineValue = MetricValueBase.createWithOptional(metricDirectorySchemaEntry.get(),
				evaluationContext.getMetricValueAtBaselineHistoryAccessOption(threshold));

		return createMetricAssessment(threshold, currentValue, baselineValue);
	}

	/**
	 * Computes an assessment using the logic specific to the metricValue type.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static MetricAssessment createMetricAssessment(EvaluatedMetricThreshold threshold,
														   IMetricValue<?> currentValue, IMetricValue<?> baselineValue) {

		CCSMAssert.isNotNull(threshold);
		// Callers only reach this after checking isValuePresent, so a missing current value here
		// is a broken precondition rather than a data gap.
		CCSMAssert.isTrue(currentValue.isValuePresent(), "value is missing");

		// The computation matches the value type of the values, which the raw type cannot express.
		IMetricComputation computationLogic = MetricComputationBase.createInstance(currentValue);
		// getOrNull hands the trend and delta logic null when no baseline value exists, leaving
		// that computation to decide the result.
		ETrend trend = computationLogic.computeTrend(threshold, currentValue.getRawValue(), baselineValue.getOrNull());
		TrendDelta trendDelta = computationLogic.computeTrendDelta(currentValue.getRawValue(),
				baselineValue.getOrNull());
		ETrafficLightColor metricRating = computationLogic.computeMetricRating(threshold, currentValue.getRawValue());
		// UNKNOWN is kept as the baseline rating whenever no baseline value exists, since there is
		// nothing to rate.
		ETrafficLightColor baselineRating = ETrafficLightColor.UNKNOWN;
		if (baselineValue.isValuePresent()) {
			baselineRating = computationLogic.computeMetricRating(threshold, baselineValue.getRawValue());
		}
		return new MetricAssessment(currentValue, metricRating, baselineRating, trend, trendDelta, threshold);
	}

	/** Returns an unknown assessment result for metrics for which no data could be found. */
	private static MetricAssessment createAssessmentForUnavailableMetric(String metricName,
																		 EvaluatedMetricThreshold metricThreshold,
																		 String assessmentDescription) {

		// The schema entry carries the metric name and the failure message as its description,
		// with numeric type, sum aggregation and no properties. The value is null, the trend is
		// NA, both ratings are UNKNOWN and the delta is NOT_AVAILABLE.
		return new MetricAssessment(new MetricDirectorySchemaEntry(metricName, assessmentDescription,
				MetricDirectorySchemaEntry.EAggregation.SUM, EMetricValueType.NUMERIC,
				EnumSet.noneOf(EMetricProperty.class)), null, ETrend.NA, ETrafficLightColor.UNKNOWN,
				ETrafficLightColor.UNKNOWN, TrendDelta.NOT_AVAILABLE, false, metricThreshold);
	}

	private static ETrafficLightColor aggregateToGroupAssessment(List<MetricAssessment> metrics) {
		// The fold starts from UNKNOWN, so an empty group is rated UNKNOWN; otherwise each rating
		// is combined pairwise with the running result through getDominantColor.
		return metrics.stream().map(MetricAssessment::getRating).reduce(ETrafficLightColor.UNKNOWN,
				ETrafficLightColor::getDominantColor);
	}
}
