package org.solmerio.engine.index.configuration.analyses;

import java.util.Locale;

import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import org.solmerio.lib.commons.string.StringUtils;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Base class of the metrics about findings (counts and densities, optionally of one assessment color only), which
 * register themselves in the code metric schema of a project.
 */
public abstract class FindingsMetricBase {

	/** The id of the metric in the schema. */
	protected final String id;

	/** The name shown for the metric. */
	protected final String name;

	/** The description of the metric. */
	protected final String description;

	/** The color of the counted findings ({@link ETrafficLightColor#UNKNOWN} for findings of all colors). */
	protected final ETrafficLightColor color;

	/** Constructor. */
	protected FindingsMetricBase(String id, String name, String description, ETrafficLightColor color) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.color = color;
	}

	/**
	 * Returns the id derived from the given name: lower case, with every run of characters other than letters and
	 * digits replaced by a hyphen (e.g. "Findings Density-red" gives "findings-density-red").
	 */
	protected static String generateIdFromName(String name) {
		String id = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-");
		return StringUtils.stripSuffix(StringUtils.stripPrefix(id, "-"), "-");
	}

	/** Returns the id derived from the name and the suffix (which is appended with a hyphen unless it is empty). */
	protected static String generateIdFromName(String name, String suffix) {
		if (StringUtils.isEmpty(suffix)) {
			return generateIdFromName(name);
		}
		return generateIdFromName(name + "-" + suffix);
	}

	/** Returns the id of the metric. */
	public String getId() {
		return id;
	}

	/** Returns the name of the metric. */
	public String getName() {
		return name;
	}

	/** Returns the description of the metric. */
	public String getDescription() {
		return description;
	}

	/** Returns the color of the counted findings. */
	public ETrafficLightColor getColor() {
		return color;
	}

	/** Adds the metric (and the metrics it is computed from) to the given metric schema. */
	public abstract void registerInSchema(MetricSchemaProxy schema) throws ProjectConfigurationException;
}
