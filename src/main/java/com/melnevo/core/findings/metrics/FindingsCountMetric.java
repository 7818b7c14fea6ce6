package com.melnevo.core.findings.metrics;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;

import org.solmerio.engine.index.configuration.analyses.FindingsCountForAllCategoriesMetric;
import org.solmerio.engine.index.configuration.analyses.FindingsDensityMetric;
import org.solmerio.engine.index.configuration.analyses.FindingsMetricBase;
import org.solmerio.engine.index.configuration.analyses.MetricNames;
import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.string.StringUtils;

/** The number of findings of a file (optionally only those of one assessment color), summed up over directories. */
public class FindingsCountMetric extends FindingsMetricBase {

	/** The name before the color. */
	public static final String BASE_NAME = MetricNames.NUMBER_OF_FINDINGS;

	/** The count of all findings (equal to the one in {@link MetricNames}). */
	public static final FindingsCountMetric FINDINGS_COUNT = new FindingsCountMetric(ETrafficLightColor.UNKNOWN);

	/** Creates the metric for findings of the given color ({@link ETrafficLightColor#UNKNOWN} for all findings). */
	public FindingsCountMetric(ETrafficLightColor color) {
		super(generateIdFromName("Findings" + colorPart(color, "-", "", false)),
				BASE_NAME + colorPart(color, " (", ")", true),
				"The number of" + colorPart(color, " ", "", false) + " findings", color);
	}

	/** Returns the color with prefix and suffix, or an empty string for all colors. */
	private static String colorPart(ETrafficLightColor color, String prefix, String suffix, boolean capitalize) {
		String colorString = MetricNames.getColorString(color);
		if (colorString.isEmpty()) {
			return "";
		}
		if (capitalize) {
			colorString = StringUtils.capitalize(colorString);
		}
		return prefix + colorString + suffix;
	}

	@Override
	public void registerInSchema(MetricSchemaProxy schema) throws ProjectConfigurationException {
		schema.addMetric(getId(), schema.createMetricIndexSource(getId()), getName(), getDescription(),
				EMetricValueType.NUMERIC, MetricDirectorySchemaEntry.EAggregation.SUM);
	}

	/** Returns the density metric (findings per 1,000 lines of code) of the same color. */
	public FindingsDensityMetric deriveDensityMetric() {
		return new FindingsDensityMetric(this, color);
	}

	/** Returns the metric with the counts of findings of the same color per category. */
	public FindingsCountForAllCategoriesMetric deriveFindingsCountForAllCategoriesMetric() {
		return new FindingsCountForAllCategoriesMetric(this, color);
	}
}
