package org.solmerio.engine.index.configuration.analyses;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Enum that contains some important metrics and is used for generating
 * summaries.
 */
public enum EMetricCategory {

	/** Contains metrics for all categories combined. */
	ALL(MetricNames.FINDINGS_COUNT.getId(), MetricNames.FINDINGS_COUNT_BY_CATEGORY.getId(),
			MetricNames.FALSE_POSITIVE_BLACKLIST_COUNT.getId(), MetricNames.TOLERATED_BLACKLIST_COUNT.getId(),
			MetricNames.COMPLETE_BLACKLIST_COUNT.getId(), ETrafficLightColor.UNKNOWN),

	/** Contains metrics for findings with red severity. */
	RED(MetricNames.FINDINGS_COUNT_RED.getId(), MetricNames.FINDINGS_COUNT_BY_CATEGORY_RED.getId(),
			MetricNames.FALSE_POSITIVE_BLACKLIST_COUNT_RED.getId(), MetricNames.TOLERATED_BLACKLIST_COUNT_RED.getId(),
			MetricNames.COMPLETE_BLACKLIST_COUNT_RED.getId(), ETrafficLightColor.RED),

	/** Contains metrics for findings with yellow severity. */
	YELLOW(MetricNames.FINDINGS_COUNT_YELLOW.getId(), MetricNames.FINDINGS_COUNT_BY_CATEGORY_YELLOW.getId(),
			MetricNames.FALSE_POSITIVE_BLACKLIST_COUNT_YELLOW.getId(), MetricNames.TOLERATED_BLACKLIST_COUNT_YELLOW.getId(),
			MetricNames.COMPLETE_BLACKLIST_COUNT_YELLOW.getId(), ETrafficLightColor.YELLOW);

	/** Id for the metric that counts findings. */
	private final String findingsCountId;

	/** Id for the metric that consists of a summary of findings with categories. */
	private final String findingsSummaryId;

	/** Id for the metric that counts false positive blacklist findings. */
	private final String falsePositiveBlacklistCountId;

	/** Id for the metric that counts tolerated blacklist findings. */
	private final String toleratedBlacklistCountId;

	/** Id for the metric that counts filtered blacklist findings. */
	private final String completeBlacklistCountId;

	/** The color for the metric that counts the findings. */
	private final ETrafficLightColor trafficLightColor;

	/** Metric ids for all metrics that belong to any findings category */
	public static final String[] ALL_IDS;

	static {
		// This runs after all constants are built, so values() is complete; with three categories
		// and five ids each, ALL_IDS has 15 entries.
		ALL_IDS = computeAllIds();
	}

	/** Ctor. */
	private EMetricCategory(String findingsCountId, String findingsSummaryId, String falsePositiveBlacklistCountId,
			String toleratedBlacklistCountId, String completeBlacklistCountId,
			ETrafficLightColor trafficLightColor) {
		this.findingsCountId = findingsCountId;
		this.findingsSummaryId = findingsSummaryId;
		this.falsePositiveBlacklistCountId = falsePositiveBlacklistCountId;
		this.toleratedBlacklistCountId = toleratedBlacklistCountId;
		this.completeBlacklistCountId = completeBlacklistCountId;
		this.trafficLightColor = trafficLightColor;
	}

	/** Computes IDs of all metrics of this enum */
	private static String[] computeAllIds() {
		// The provider order gives the order within each category block, and it differs from the
		// constructor order: complete blacklist comes before tolerated, and tolerated before false
		// positive.
		List<Function<EMetricCategory, String>> idProviders = Arrays.asList(EMetricCategory::getFindingsCountId,
				EMetricCategory::getFindingsSummaryId, EMetricCategory::getCompleteBlacklistCountId,
				EMetricCategory::getToleratedBlacklistCountId, EMetricCategory::getFalsePositiveBlacklistCountId);

		List<String> result = new ArrayList<>();
		// The result is grouped by category in declaration order, ALL first and then RED and
		// YELLOW, so index 0 holds ALL's findings count and index 5 holds RED's. Duplicate ids are
		// kept, not removed.
		for (EMetricCategory metricCategory : EMetricCategory.values()) {
			for (Function<EMetricCategory, String> idProvider : idProviders) {
				result.add(idProvider.apply(metricCategory));
			}
		}

		// This returns a new array, but the public static final field still exposes that array,
		// and callers can change it.
		return result.toArray(new String[0]);
	}

	/** Gets the id for the findings count metric. */
	public String getFindingsCountId() {
		return findingsCountId;
	}

	/** Gets the id for the findings summary metric. */
	public String getFindingsSummaryId() {
		return findingsSummaryId;
	}

	/** Gets the id for the false positive blacklist count metric. */
	public String getFalsePositiveBlacklistCountId() {
		return falsePositiveBlacklistCountId;
	}

	/** Gets the id for the tolerated blacklist count metric. */
	public String getToleratedBlacklistCountId() {
		return toleratedBlacklistCountId;
	}

	/** Gets the id for the filtered blacklist count metric. */
	public String getCompleteBlacklistCountId() {
		return completeBlacklistCountId;
	}

	/** Gets the color for the findings count metric. */
	public ETrafficLightColor getTrafficLightColor() {
		return trafficLightColor;
	}
}
