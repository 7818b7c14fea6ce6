/*
 * Keeps a project's metric schema and its optional metric entry, and exposes each metric as a
 * comparison value keyed by metric name. getValues walks the schema by position and passes the
 * metric name, the possibly null entry and that position to MetricValueUtils, which reads the
 * value. Metrics matched by isIgnored are left out. Package-private getters give other code in the
 * package the raw schema and entry.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.IInstanceComparisonValue;
import com.melnevo.index.admin.instance_comparison.util.MetricValueUtils;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

@IndexValueClass
public class MetricsComparisonContribution extends ProjectComparisonContributionBase {

	private static final long serialVersionUID = 1L;
	@JsonProperty
	private final MetricDirectorySchema schema;

	@JsonProperty
	private final @Nullable MetricDirectoryEntry entry;

	/** Creates a new {@link MetricsComparisonContribution}. */
	@JsonCreator
	public MetricsComparisonContribution(@JsonProperty String contributor, @JsonProperty String project,
			@JsonProperty MetricDirectorySchema schema, @JsonProperty @Nullable MetricDirectoryEntry entry) {
		super(contributor, project);
		this.schema = schema;
		this.entry = entry;
	}

	@Override
	public Map<String, ? extends IInstanceComparisonValue> getValues(ComparisonContext context) {
		Map<String, IInstanceComparisonValue> result = new HashMap<>();
		// The schema position i is also the position used to read the value from the entry, so
		// schema and entry must describe the same column order.
		for (int i = 0; i < schema.size(); i++) {
			String metricName = schema.getEntry(i).getName();
			if (isIgnored(metricName)) {
				continue;
			}
			// If two schema columns share a name, the later one overwrites the earlier one in the
			// HashMap.
			result.put(metricName, MetricValueUtils.getComparisonValueForMetric(metricName, entry, i));
		}
		return result;
	}

	/**
	 * Two names are excluded only on an exact match and two by prefix, so a name such as "Number
	 * of Findings X" is skipped while "Change Count X" is kept.
	 */
	private static boolean isIgnored(String metricName) {
		return metricName.equals("Change Count")
			   || metricName.equals("Last Change Date")
			   || metricName.startsWith("Number of Findings")
			   || metricName.startsWith("Findings Density");
	}

	MetricDirectorySchema getSchema() {
		return schema;
	}

	@Nullable
	MetricDirectoryEntry getEntry() {
		return entry;
	}
}
