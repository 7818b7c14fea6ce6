/*
 * Builds findings-count metrics limited to blacklist types: tolerated, false positive, or both
 * together, each possibly tied to a traffic light color. The factory methods set the display name,
 * id and description from format templates plus color text. registerInSchema adds the metric as a
 * numeric value that is summed when aggregated. isForType tells whether a given blacklist type is
 * counted.
 */
package org.solmerio.engine.index.configuration.analyses;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import com.melnevo.index.blacklisting.EFindingBlacklistType;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/** Blacklist count metric. */
public class BlacklistCountMetric extends FindingsMetricBase {

	/** Name before adding color. */
	public static final String BASE_NAME = "Number of %s Findings";

	/** Description template. */
	private static final String BASE_DESCRIPTION = "The number of %s %sfindings";

	/** Blacklist types. */
	private final Set<EFindingBlacklistType> blacklistTypes;

	/** Constructor. */
	private BlacklistCountMetric(String id, String name, String description, ETrafficLightColor color,
			Set<EFindingBlacklistType> blacklistTypes) {

		super(id, name, description, color);

		this.blacklistTypes = blacklistTypes;
	}

	/** Returns a metric for tolerated findings. */
	public static BlacklistCountMetric tolerated(ETrafficLightColor color) {
		return createBlacklistCountMetric("tolerated", EFindingBlacklistType.TOLERATION, color);
	}

	/** Returns a metric for false positive findings. */
	public static BlacklistCountMetric falsePositive(ETrafficLightColor color) {
		return createBlacklistCountMetric("false positive", EFindingBlacklistType.FALSE_POSITIVE, color);
	}

	/** Returns a metric for blacklisted findings of any kind. */
	public static BlacklistCountMetric all(ETrafficLightColor color) {
		// The name says "flagged" while the description spells out "tolerated and false positive",
		// and the set holds every blacklist type.
		return createBlacklistCountMetric("flagged", "tolerated and false positive",
				EnumSet.allOf(EFindingBlacklistType.class), color);
	}

	/** Creates a metric for a single blacklist type. */
	private static BlacklistCountMetric createBlacklistCountMetric(String readableName,
			EFindingBlacklistType blacklistType, ETrafficLightColor color) {
		// A single type uses the same readable text for the name and the description, and its set
		// holds just that one type.
		return createBlacklistCountMetric(readableName, readableName, Collections.singleton(blacklistType), color);
	}

	/** Creates a metric. */
	private static BlacklistCountMetric createBlacklistCountMetric(String readableName, String readableDescription,
			Set<EFindingBlacklistType> blacklistTypes, ETrafficLightColor color) {

		// For example, "tolerated" gives "Number of tolerated Findings" before any color text is
		// added.
		String baseName = String.format(BASE_NAME, readableName);
		// The color text is wrapped in " (" and ")" and appended to the base name to form the
		// display name.
		String name = baseName + MetricNames.getColorString(color, " (", ")", true);

		// The id comes from the base name and the plain color string, not from the parenthesized
		// display name.
		String id = generateIdFromName(baseName, MetricNames.getColorString(color));

		// The color text goes between the readable description and "findings", and the " " suffix
		// separates it from that word.
		String description = String.format(BASE_DESCRIPTION, readableDescription,
				MetricNames.getColorString(color, "", " "));

		return new BlacklistCountMetric(id, name, description, color, blacklistTypes);
	}

	/** {@inheritDoc} */
	@Override
	public void registerInSchema(MetricSchemaProxy schema) throws ProjectConfigurationException {
		// The metric is registered under its id with an index source created from that same id,
		// and SUM aggregation makes counts add up.
		schema.addMetric(getId(), schema.createMetricIndexSource(getId()), getName(), getDescription(),
				EMetricValueType.NUMERIC, MetricDirectorySchemaEntry.EAggregation.SUM);
	}

	/** Returns <code>true</code> if this metric represents the given blacklist type. */
	public boolean isForType(EFindingBlacklistType blacklistType) {
		// For a metric made by all, this holds for every blacklist type; for the others, only for
		// their single type.
		return blacklistTypes.contains(blacklistType);
	}

}
