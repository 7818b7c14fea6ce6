package org.solmerio.engine.index.configuration.analyses;

import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.findings.metrics.FindingsCountMetric;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * The numbers of findings (optionally of one color) per finding category, as a counter set summed up over
 * directories. It is the summary of the findings counted by its reference {@link FindingsCountMetric}.
 */
public class FindingsCountForAllCategoriesMetric extends FindingsMetricBase {

	/** The name before the color. */
	public static final String BASE_NAME = MetricNames.NUMBER_OF_FINDINGS + " by Category";

	/** Creates the metric for the findings counted by the reference metric, which must have the same color. */
	public FindingsCountForAllCategoriesMetric(FindingsCountMetric referenceMetric, ETrafficLightColor color) {
		super(generateIdFromName(referenceMetric.getId() + "-by-category"),
				BASE_NAME + MetricNames.getColorString(color, " (", ")", true),
				"The number of" + MetricNames.getColorString(color, " ", "") + " findings per category", color);
	}

	@Override
	public void registerInSchema(MetricSchemaProxy schema) throws ProjectConfigurationException {
		schema.addMetric(getId(), schema.createMetricIndexSource(getId()), getName(), getDescription(),
				EMetricValueType.COUNTER_SET, MetricDirectorySchemaEntry.EAggregation.SUM);
	}
}
