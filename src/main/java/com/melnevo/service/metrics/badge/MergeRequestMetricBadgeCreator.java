package com.melnevo.service.metrics.badge;

import java.nio.charset.StandardCharsets;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.string.StringUtils;

import com.melnevo.service.badge.velocity.BadgeCreator;
import com.melnevo.service.badge.velocity.BadgeData;

/**
 * Creates the badge of a metric for merge requests: the metric name, the value in the color of its assessment and the
 * warning that the build is incomplete, if there is one.
 */
public class MergeRequestMetricBadgeCreator {

	/** The name of the metric. */
	private final String metricName;

	/** The formatted value of the metric. */
	private final @Nullable String metricResult;

	/** The assessment of the value. */
	private final @Nullable ETrafficLightColor assessmentColor;

	/** The warning that the build jobs of the merge request are not complete (empty for none). */
	private final String incompleteBuildText;

	/** Constructor. */
	public MergeRequestMetricBadgeCreator(String metricName, @Nullable String metricResult,
			@Nullable ETrafficLightColor assessmentColor, String incompleteBuildText) {
		this.metricName = metricName;
		this.metricResult = metricResult;
		this.assessmentColor = assessmentColor;
		this.incompleteBuildText = incompleteBuildText;
	}

	/** Creates the SVG of the badge; the compact badge leaves out the metric name. */
	public byte[] createBadge(boolean compact) {
		BadgeData badgeData = new BadgeData();
		if (!compact) {
			badgeData.appendTitle(metricName, null);
		}
		ETrafficLightColor color = assessmentColor == null ? ETrafficLightColor.UNKNOWN : assessmentColor;
		badgeData.appendSegment(StringUtils.isEmpty(metricResult) ? "n/a" : metricResult, color.getHexValue());
		if (!StringUtils.isEmpty(incompleteBuildText)) {
			badgeData.appendSegment(incompleteBuildText, ETrafficLightColor.UNKNOWN.getHexValue());
		}
		return BadgeCreator.createBadge(badgeData).getBytes(StandardCharsets.UTF_8);
	}
}
