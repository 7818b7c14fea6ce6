/*
 * Turns the numeric entries of all valid system info fragments into Prometheus gauges, one family
 * per derived metric name with a process label per fragment. collectInternal walks fragments and
 * their entries, buildMetricName derives each family name, and observeOrCreateMetric adds the
 * sample to an already created family of that name or creates a new one. The same entry reported
 * by several processes therefore shares one family with one sample per process.
 */
package com.melnevo.service.monitoring.prometheus;

import org.solmerio.engine.index.system_info.SystemInfoEntry;
import org.solmerio.engine.index.system_info.SystemInfoFragmentBase;
import org.solmerio.engine.index.system_info.SystemInfoIndex;

import io.prometheus.client.GaugeMetricFamily;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Collects the system info from a Melnevo instance and exposes them as
 * Prometheus metrics.
 */
public class SystemInfoMetricsCollector extends MelnevoPrometheusMetricsCollectorBase {

	/**
	 * Entries with these names are never exported, even when they are numeric.
	 */
	private static final Set<String> SKIPPED_SYSTEM_INFO_METRICS = Set.of(
			"Worker count"
	);

	private static final Logger LOGGER = LogManager.getLogger();

	protected SystemInfoMetricsCollector(IndexLayer indexLayer) {
		super(indexLayer);
	}

	@Override
	public List<MetricFamilySamples> collect() {
		List<MetricFamilySamples> mfs = new ArrayList<>();
		// Families are added to the result only after every fragment has been processed, so a
		// StorageException returns an empty list.
		try {
			collectInternal(mfs);
		} catch (StorageException e) {
			LOGGER.error("Could not retrieve system info metrics.", e);
		}
		return mfs;
	}

	private void collectInternal(List<MetricFamilySamples> mfs) throws StorageException {
		SystemInfoIndex systemInfoIndex = indexLayer.openGlobalIndex(SystemInfoIndex.class);
		List<GaugeMetricFamily> createdMetrics = new ArrayList<>();
		for (SystemInfoFragmentBase fragment : systemInfoIndex.getAllValidFragments()) {
			for (SystemInfoEntry entry : fragment.convertToKeyValuePairs()) {
				// Only numeric entries that are not explicitly skipped are exposed as metrics.
				if (entry.getNumericValue().isEmpty()
						|| SKIPPED_SYSTEM_INFO_METRICS.contains(entry.getName())) {
					continue;
				}
				String metricName = buildMetricName(entry);
				// Each sample carries a single label, process, set to the fragment's process id.
				PairList<String, String> labels = new PairList<>();
				labels.add(new Pair<>("process", fragment.getProcessId()));
				// The help text comes from whichever fragment first creates the family; later
				// fragments with the same metric name only add samples to it.
				String metricComment = fragment.getFragmentCaption() + ": " + entry.getName();
				observeOrCreateMetric(createdMetrics, metricName, metricComment, labels.getFirstList(),
						labels.getSecondList(), getDouble(entry));
			}
		}
		mfs.addAll(createdMetrics);
	}

	private void observeOrCreateMetric(List<GaugeMetricFamily> createdMetrics, String metricName, String metricComment,
			List<String> labelKeys, List<String> labelValues, double value) {
		// Existing families are matched by comparing their name field with the derived name.
		Optional<GaugeMetricFamily> existing = createdMetrics.stream()
				.filter(metric -> metric.name.equals(metricName))
				.findFirst();
		GaugeMetricFamily metric = existing.orElse(createGaugeMetricFamily(metricName, metricComment, labelKeys));
		metric.addMetric(labelValues, value);
		if (existing.isEmpty()) {
			createdMetrics.add(metric);
		}
	}

	private static double getDouble(SystemInfoEntry entry) {
		if (entry.getNumericValue().isEmpty()) {
			return 0;
		}
		double value = entry.getNumericValue().getAsDouble();
		// NaN values are exported as 0.
		if (Double.isNaN(value)) {
			return 0;
		}
		return value;
	}

	private static String buildMetricName(SystemInfoEntry entry) {
		String metricName = entry.getName().toLowerCase();
		// Example: "Heap usage (%)" becomes "heap_usage_%_" after lowercasing and replacing each
		// run of spaces and parentheses with one underscore, then "heap_usage_percent_", and the
		// trailing underscore is removed below, giving "heap_usage_percent".
		metricName = metricName.replaceAll("[ ()]+", "_");
		metricName = metricName.replace(":", "");
		metricName = metricName.replace("%", "percent");

		// Must not end with an underscore
		metricName = metricName.replaceFirst("_$", "");

		// Names starting with "cache_" get the prefix "string_abbreviator_", e.g. "cache_hits"
		// becomes "string_abbreviator_cache_hits".
		if (metricName.startsWith("cache_")) {
			metricName = "string_abbreviator_" + metricName;
		}
		return metricName;
	}
}
