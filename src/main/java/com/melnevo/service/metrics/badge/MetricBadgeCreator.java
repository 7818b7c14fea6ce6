/*
 * Renders one metric assessment as a badge, with a title made from the metric name and description
 * followed by colored value segments, and hands it to BadgeCreator. ASSESSMENT-typed values become
 * one segment per occurring color showing its share, and all other types become a single segment
 * in the rating's color.
 */
package com.melnevo.service.metrics.badge;

import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import com.melnevo.index.metrics.assessment.MetricAssessment;
import com.melnevo.service.badge.velocity.BadgeCreator;
import com.melnevo.service.badge.velocity.BadgeData;

import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Creates a badge for a given {@link MetricAssessment}.
 */
public class MetricBadgeCreator {

	/** Creates a badge for the given metric assessment. */
	public static String createBadge(MetricAssessment metricAssessment) {
		BadgeData badgeData = new BadgeData();
		badgeData.appendTitle(metricAssessment.getMetricName(), metricAssessment.getDescription());

		if (metricAssessment.getType() == EMetricValueType.ASSESSMENT) {
			addMultipleMetricValues(metricAssessment, badgeData);
		} else {
			addSingleMetricValue(metricAssessment, badgeData);
		}

		return BadgeCreator.createBadge(badgeData);
	}

	/** Adds the metric value to the {@link BadgeData}. */
	private static void addSingleMetricValue(MetricAssessment metricAssessment, BadgeData badgeData) {
		String metricStringValue;
		switch (metricAssessment.getType()) {
		case NUMERIC:
			if (metricAssessment.getProperties().contains(EMetricProperty.RATIO_METRIC)) {
				// Ratio metrics are expected to hold a Double fraction, which is shown as a
				// percentage; a non-Double value would fail the cast.
				metricStringValue = StringUtils.formatAsPercentage(((Double) metricAssessment.getValue()));
			} else {
				metricStringValue = metricAssessment.getFormattedTextValue();
			}
			break;
		case TIMESTAMP:
			// Timestamp values must be Long, and they are rendered with the UI date format instead
			// of the raw number.
			metricStringValue = DateTimeUtils.getUiFormattedDateString((Long) metricAssessment.getValue());
			break;
		default:
			metricStringValue = metricAssessment.getFormattedTextValue();
			break;
		}
		badgeData.appendSegment(metricStringValue, metricAssessment.getRating().getHexValue());
	}

	/** Adds the relative frequency of each color of the assessment value to the {@link BadgeData}. */
	private static void addMultipleMetricValues(MetricAssessment metricAssessment, BadgeData badgeData) {
		Assessment assessment = (Assessment) metricAssessment.getValue();

		// An UNKNOWN most frequent color produces a single "n/a" segment in the unknown color, and
		// no per-color shares are shown.
		if (assessment.getMostFrequentColor().equals(ETrafficLightColor.UNKNOWN)) {
			badgeData.appendSegment("n/a", ETrafficLightColor.UNKNOWN.getHexValue());
		} else {
			// Segments follow the declaration order of ETrafficLightColor, and colors with zero
			// frequency are skipped.
			for (int i = 0; i < ETrafficLightColor.values().length; i++) {
				ETrafficLightColor color = ETrafficLightColor.values()[i];
				if (assessment.getColorFrequency(color) > 0) {
					// The share is the frequency divided by the total size, for example 3 entries
					// of one color out of 4 gives 0.75, which is then formatted as a percentage.
					double relativeValue = (double) assessment.getColorFrequency(color) / (double) assessment.getSize();
					String displayText = StringUtils.formatAsPercentage(relativeValue);
					badgeData.appendSegment(displayText, color.getHexValue());
				}
			}
		}
	}
}
