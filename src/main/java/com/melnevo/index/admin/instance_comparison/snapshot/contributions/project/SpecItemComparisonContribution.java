/*
 * Flattens a project's spec items into string-keyed comparison values: one value for the known
 * columns, two hash values for each spec item, and one value for each metric. getValues fills a
 * single map in that order, so a later put replaces an earlier one with an equal key. Property
 * names are fixed by constants so that the JSON keys differ from the field names.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.IInstanceComparisonValue;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.StringInstanceComparisonValue;
import com.melnevo.index.admin.instance_comparison.util.MetricValueUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Represents the comparison of the spec items of a particular project.
 */
@IndexValueClass
public class SpecItemComparisonContribution extends ProjectComparisonContributionBase {

	private static final long serialVersionUID = 1L;
	private static final String SPEC_ITEM_CONTENT_HASH_PROPERTY = "contentHashByFilePath";
	private static final String SPEC_ITEM_METRICS_PROPERTY = "metricDirectoryEntries";

	/** Known field names and types of the spec items. */
	@JsonProperty
	private final String knownColumns;

	/**
	 * Each entry supplies a spec item id and two hashes, one for primary and one for additional
	 * fields.
	 */
	@JsonProperty(SPEC_ITEM_CONTENT_HASH_PROPERTY)
	private final List<SpecItemComparisonContributor.HashEntry> specItemContentHash;

	/**
	 * Metric values are untyped; MetricValueUtils picks the comparison value from the name and the
	 * value.
	 */
	@JsonProperty(SPEC_ITEM_METRICS_PROPERTY)
	private final Map<String, Object> specItemMetrics;

	@JsonCreator
	SpecItemComparisonContribution(@JsonProperty String contributor,
								   @JsonProperty String project,
								   @JsonProperty String knownColumns,
								   @JsonProperty(SPEC_ITEM_CONTENT_HASH_PROPERTY) List<SpecItemComparisonContributor.HashEntry> specItemContentHash,
								   @JsonProperty(SPEC_ITEM_METRICS_PROPERTY) Map<String, Object> specItemMetrics) {
		super(contributor, project);
		this.knownColumns = knownColumns;
		this.specItemContentHash = specItemContentHash;
		this.specItemMetrics = specItemMetrics;
	}

	@Override
	public Map<String, IInstanceComparisonValue> getValues(ComparisonContext context) {
		// The fill order matters only on key clashes: a metric named like a hash key or the
		// known-columns label would replace it.
		Map<String, IInstanceComparisonValue> result = new HashMap<>();
		addKnownColumns(result);
		addHashValues(result);
		addMetrics(result);
		return result;
	}

	private void addKnownColumns(Map<String, IInstanceComparisonValue> result) {
		// The same label serves as both the map key and the value's own name.
		String knownFieldsAndTypes = "Known field names and types";
		result.put(knownFieldsAndTypes, new StringInstanceComparisonValue(knownFieldsAndTypes, knownColumns));
	}

	private void addMetrics(Map<String, IInstanceComparisonValue> result) {
		for (Map.Entry<String, Object> entry : specItemMetrics.entrySet()) {
			result.put(entry.getKey(), MetricValueUtils.getComparisonValueForMetric(entry.getKey(), entry.getValue()));
		}
	}

	private void addHashValues(Map<String, IInstanceComparisonValue> result) {
		if (specItemContentHash.isEmpty()) {
			return;
		}
		for (SpecItemComparisonContributor.HashEntry hashEntry : specItemContentHash) {
			// For a spec item with id "R-1", this yields the keys "Primary fields hash of R-1",
			// holding firstClassFieldHash, and "Additional fields hash of R-1", holding
			// additionalFieldsHash. A repeated id overwrites the earlier pair.
			String primaryFieldsKey = "Primary fields hash of " + hashEntry.specItemId();
			result.put(primaryFieldsKey,
					new StringInstanceComparisonValue(primaryFieldsKey, hashEntry.firstClassFieldHash()));

			String additionalFieldsKey = "Additional fields hash of " + hashEntry.specItemId();
			result.put(additionalFieldsKey,
					new StringInstanceComparisonValue(additionalFieldsKey, hashEntry.additionalFieldsHash()));
		}
	}
}
