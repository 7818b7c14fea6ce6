/*
 * Renders a metric threshold configuration through a Layouter: a top-level heading with the name,
 * then for each threshold group a second-level heading and a table with one row per threshold.
 * Because the Layouter skips tables without rows, a group without thresholds shows only its
 * heading.
 */
package com.melnevo.service.documentation.metric_thresholds;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

import com.melnevo.core.analysis.configuration.index.model.EAssessmentSpecification;
import com.melnevo.core.analysis.configuration.index.model.MetricThreshold;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfiguration;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdGroup;
import com.melnevo.service.documentation.layout.Layouter;

/** The documentation of a metric threshold configuration: one table of thresholds per threshold group. */
public class ThresholdDocumentation {

	/** The columns of the threshold tables. */
	private static final List<String> HEADER = List.of("Metric", "Path", "Yellow", "Red", "Violated if");

	private final String name;

	private final MetricThresholdConfiguration configuration;

	/** Constructor. */
	public ThresholdDocumentation(String name, MetricThresholdConfiguration configuration) {
		this.name = name;
		this.configuration = configuration;
	}

	/** Returns the documentation in the format of the layouter. */
	public String layout(Layouter layouter) {
		// The Layouter is appended to, not reset, so the returned document also holds anything
		// written to it before this call.
		layouter.heading(1, "Threshold Configuration " + name);
		for (MetricThresholdGroup group : configuration.getMetricThresholdGroups()) {
			layouter.heading(2, group.getName());
			List<List<String>> rows = new ArrayList<>();
			for (MetricThreshold threshold : group.getMetricThresholdList()) {
				// Every assessment specification other than HIGHER_IS_WORSE is shown as "lower".
				String violatedIf = threshold.getAssessmentSpecification() == EAssessmentSpecification.HIGHER_IS_WORSE
						? "higher" : "lower";
				rows.add(List.of(threshold.getDisplayName(), format(threshold.getSubPath()),
						format(threshold.getThresholdYellow()), format(threshold.getThresholdRed()), violatedIf));
			}
			layouter.table(HEADER, rows);
		}
		return layouter.getDocument();
	}

	/**
	 * Null becomes "-", so a threshold with no red value shows "-" in the Red column; any other
	 * value uses its toString.
	 */
	private static String format(@Nullable Object value) {
		if (value == null) {
			return "-";
		}
		return value.toString();
	}
}
