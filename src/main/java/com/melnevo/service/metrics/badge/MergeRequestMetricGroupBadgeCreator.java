package com.melnevo.service.metrics.badge;

import java.nio.charset.StandardCharsets;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.string.StringUtils;

import com.melnevo.service.badge.MetricGroupBadgeQueryParams;
import com.melnevo.service.badge.velocity.BadgeCreator;
import com.melnevo.service.badge.velocity.BadgeData;

/**
 * Creates the badge of a metric group for merge requests: the group name and how many of its metrics improved,
 * stayed the same, deteriorated, newly violate their thresholds or have no data.
 */
public class MergeRequestMetricGroupBadgeCreator {

	/** The parameters of the badge. */
	private final MetricGroupBadgeQueryParams parameters;

	/** Constructor. */
	public MergeRequestMetricGroupBadgeCreator(MetricGroupBadgeQueryParams parameters) {
		this.parameters = parameters;
	}

	/** Creates the SVG of the badge; the compact badge leaves out the group name. */
	public byte[] createBadge() {
		BadgeData badgeData = new BadgeData();
		if (!parameters.isCompact()) {
			badgeData.appendTitle(parameters.getMetricGroupName(), null);
		}
		appendCount(badgeData, parameters.getImprovedMetrics(), "improved", ETrafficLightColor.GREEN);
		appendCount(badgeData, parameters.getStableMetrics(), "stable", ETrafficLightColor.UNKNOWN);
		appendCount(badgeData, parameters.getDeterioratedMetrics(), "deteriorated", ETrafficLightColor.YELLOW);
		appendCount(badgeData, parameters.getNewThresholdViolations(), "new violations", ETrafficLightColor.RED);
		appendCount(badgeData, parameters.getMetricsWithoutData(), "without data", ETrafficLightColor.UNKNOWN);
		if (badgeData.getSegments().isEmpty()) {
			badgeData.appendSegment("no metrics", ETrafficLightColor.UNKNOWN.getHexValue());
		}
		if (!StringUtils.isEmpty(parameters.getIncompleteBuildText())) {
			badgeData.appendSegment(parameters.getIncompleteBuildText(), ETrafficLightColor.UNKNOWN.getHexValue());
		}
		return BadgeCreator.createBadge(badgeData).getBytes(StandardCharsets.UTF_8);
	}

	/** Appends a segment with the count, if it is positive. */
	private static void appendCount(BadgeData badgeData, int count, String label, ETrafficLightColor color) {
		if (count > 0) {
			badgeData.appendSegment(count + " " + label, color.getHexValue());
		}
	}
}
