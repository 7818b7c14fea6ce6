package com.melnevo.service.metrics.export;

import java.io.IOException;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.supercsv.io.CsvListWriter;

import com.melnevo.index.metrics.assessment.GroupAssessment;
import com.melnevo.index.metrics.assessment.MetricAssessment;

/** Writes metric assessments as CSV: one row per metric with its group, value, rating, trend and thresholds. */
public class MetricAssessmentCsvConverter {

	/** The header of the CSV. */
	private static final String[] HEADER = { "Group", "Metric", "Value", "Rating", "Trend", "Delta",
			"Yellow Threshold", "Red Threshold" };

	/** The assessments to write. */
	private final List<GroupAssessment> assessments;

	/** Constructor. */
	public MetricAssessmentCsvConverter(List<GroupAssessment> assessments) {
		this.assessments = assessments;
	}

	/** Writes the header and the rows. */
	public void createCsvData(CsvListWriter writer) throws IOException {
		writer.writeHeader(HEADER);
		for (GroupAssessment group : assessments) {
			for (MetricAssessment metric : group.getMetrics()) {
				writer.write(group.getName(), metric.getDisplayName(), toText(metric.getValue()),
						toText(metric.getRating()), toText(metric.getTrend()), metric.getTrendDelta().formattedText(),
						toText(metric.getMetricThreshold().getThresholdYellow()),
						toText(metric.getMetricThreshold().getThresholdRed()));
			}
		}
	}

	/** Returns the text of the value (empty for none). */
	private static String toText(@Nullable Object value) {
		if (value == null) {
			return "";
		}
		return String.valueOf(value);
	}
}
