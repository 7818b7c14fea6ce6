package org.solmerio.engine.index.configuration.analyses;

import com.melnevo.core.findings.metrics.FindingsCountMetric;
import java.util.Locale;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Findings Density metric per <finding color> with suffix -raw for findings per LOC
 * */
public class FindingsDensityMetric extends FindingsMetricBase {

	/** the denominator, i.e. 1000 for findings per 1000 lines of code */
	private static final int FINDINGS_DENSITY = 1000;

	/** the denominator as string that can be used in a metric description */
	protected static final String FINDINGS_DENSITY_STRING = String.format(Locale.US, "%,d", FINDINGS_DENSITY);

	public static final String BASE_NAME = "Findings Density";
	private static final String DESCRIPTION_PREFIX = "The number of%s findings";

	/**
	 * The %s takes the color word with a leading space. E.g. "The number of red findings per 1,000
	 * lines of code"; Locale.US yields the "1,000" grouping.
	 */
	protected static final String BASE_DESCRIPTION = DESCRIPTION_PREFIX + " per " + FINDINGS_DENSITY_STRING + " lines of code";
	private static final String RAW_BASE_DESCRIPTION = DESCRIPTION_PREFIX + " per line of code";

	protected static final String RAW_SUFFIX = "-raw";

	protected final String rawId;
	protected final String rawName;
	protected final String rawDescription;
	private final FindingsCountMetric baseMetric;

	/**
	 * Sets the metric name, description and id based on the given base findings count metric
	 */
	public FindingsDensityMetric(FindingsCountMetric referenceMetric, ETrafficLightColor color) {
		// The id is built from the color-suffixed base name, e.g. "Findings Density-red" for red
		// and just "Findings Density" for unknown, before generateIdFromName is applied.
		super(generateIdFromName(BASE_NAME + MetricNames.getColorString(color, "-", "")),
				BASE_NAME + MetricNames.getColorString(color, " (", ")", true),
				String.format(BASE_DESCRIPTION, MetricNames.getColorString(color, " ", "")),
				color);

		// The names and descriptions use the color parameter, while the raw value divides the
		// reference metric's count, so both must refer to the same color.
		CCSMAssert.isTrue(referenceMetric.color == color,
				"Findings density must have the same color as reference metric");

		baseMetric = referenceMetric;
		// The raw id is the density id plus "-raw". registerInSchema uses it both as the raw
		// metric's id and as the source of the density metric.
		rawId = id + RAW_SUFFIX;
		rawName = "Raw " + name;
		rawDescription = String.format(RAW_BASE_DESCRIPTION, MetricNames.getColorString(color, " ", ""));
	}

	/**
	 * Initialize a Findings Density Metric for an arbitrary category
	 */
	public FindingsDensityMetric(String id, String categoryName, String description, String rawDescription,
			FindingsCountMetric referenceMetric, ETrafficLightColor color) {
		// The caller passes in the id and descriptions unchanged. Only the two names get the
		// capitalized color suffix, e.g. " (Red)".
		super(id, BASE_NAME + " in " + categoryName + MetricNames.getColorString(color, " (", ")", true), description,
				color);
		rawId = id + RAW_SUFFIX;
		rawName = "Raw " + BASE_NAME + " in " + categoryName + MetricNames.getColorString(color, " (", ")", true);
		this.rawDescription = rawDescription;
		this.baseMetric = referenceMetric;
	}

	/** {@inheritDoc} */
	@Override
	public void registerInSchema(MetricSchemaProxy schema) throws ProjectConfigurationException {
		// The hidden raw metric is findings per single line, e.g. 3 findings over 600 loc gives
		// 0.005. The density metric below is built from this id, so this entry comes first.
		schema.addMetric(getRawId(),
				schema.createDivisionMetricSource(baseMetric.getId(), "loc"),
				getRawName(),
				getRawDescription(), EMetricValueType.NUMERIC,
				MetricDirectorySchemaEntry.EAggregation.NONE, EMetricProperty.HIDDEN);

		// Scales the raw value by 1000, which matches the description's "per 1,000 lines", e.g.
		// 0.005 becomes 5.
		schema.addMetric(getId(),
				schema.createNormalizationMetricSource(getRawId(), FINDINGS_DENSITY),
				getName(),
				getDescription(), EMetricValueType.NUMERIC,
				MetricDirectorySchemaEntry.EAggregation.NONE);
	}

	/** Get the id for the raw density metric */
	protected String getRawId() {
		return rawId;
	}

	/** Get the name for the raw density metric */
	protected String getRawName() {
		return rawName;
	}

	/** Description of the raw density metric (if any) */
	protected String getRawDescription() {
		return rawDescription;
	}

}
