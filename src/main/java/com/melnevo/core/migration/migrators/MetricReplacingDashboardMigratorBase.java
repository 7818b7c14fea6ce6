package com.melnevo.core.migration.migrators;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces metric names in the descriptors of dashboards. Widget properties whose name contains "metric" are
 * rewritten with {@link #getWidgetDescriptorRegex(String)}; the string elements of lists of metrics with
 * {@link #getSingleMetricRegex()} (applied to the quoted element).
 */
public abstract class MetricReplacingDashboardMigratorBase extends DashboardMigratorBase {

	/** A property name (a JSON string followed by a colon). */
	private static final Pattern PROPERTY_NAME_PATTERN = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*");

	/** A property holding a list of strings. */
	private static final Pattern STRING_LIST_PROPERTY_PATTERN = Pattern
			.compile("(\"((?:[^\"\\\\]|\\\\.)*)\":\\s*\\[)([^\\[\\]\\{\\}]*)(\\])");

	/** Constructor. */
	protected MetricReplacingDashboardMigratorBase(boolean compressed) {
		super(compressed);
	}

	/** Returns the regex matching the part of a widget descriptor with the metric property of the given name. */
	protected abstract String getWidgetDescriptorRegex(String metric);

	/** Returns the replacement of {@link #getWidgetDescriptorRegex(String)}. */
	protected abstract String getWidgetDescriptorReplacement(String metric);

	/** Returns the regex matching a metric name in a list of metrics (applied to the quoted name). */
	protected abstract String getSingleMetricRegex();

	/** Returns the replacement of {@link #getSingleMetricRegex()}. */
	protected abstract String getSingleMetricReplacement();

	/** Returns the descriptor with the metric names replaced. */
	protected String migrate(String descriptorJSON) {
		String json = normalizeSeparators(descriptorJSON);
		for (String property : findMetricProperties(json)) {
			json = json.replaceAll(getWidgetDescriptorRegex(property), getWidgetDescriptorReplacement(property));
		}
		Matcher matcher = STRING_LIST_PROPERTY_PATTERN.matcher(json);
		StringBuilder result = new StringBuilder();
		while (matcher.find()) {
			String elements = matcher.group(3);
			if (isMetricProperty(matcher.group(2))) {
				elements = elements.replaceAll(getSingleMetricRegex(), getSingleMetricReplacement());
			}
			matcher.appendReplacement(result, Matcher.quoteReplacement(matcher.group(1) + elements + matcher.group(4)));
		}
		matcher.appendTail(result);
		return result.toString();
	}

	/** Writes every property separator as {@code ": "}, as the widget regexes expect. */
	private static String normalizeSeparators(String json) {
		Matcher matcher = PROPERTY_NAME_PATTERN.matcher(json);
		StringBuilder result = new StringBuilder();
		while (matcher.find()) {
			matcher.appendReplacement(result, Matcher.quoteReplacement("\"" + matcher.group(1) + "\": "));
		}
		matcher.appendTail(result);
		return result.toString();
	}

	/** Returns the names of the properties that hold metrics. */
	private static Set<String> findMetricProperties(String json) {
		Set<String> properties = new LinkedHashSet<>();
		Matcher matcher = PROPERTY_NAME_PATTERN.matcher(json);
		while (matcher.find()) {
			if (isMetricProperty(matcher.group(1))) {
				properties.add(matcher.group(1));
			}
		}
		return properties;
	}

	/** Whether the property holds metrics. */
	private static boolean isMetricProperty(String propertyName) {
		return propertyName.toLowerCase().contains("metric");
	}
}
