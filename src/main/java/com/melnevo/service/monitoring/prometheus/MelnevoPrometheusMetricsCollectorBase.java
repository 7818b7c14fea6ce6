package com.melnevo.service.monitoring.prometheus;

import io.prometheus.client.Collector;
import io.prometheus.client.CounterMetricFamily;
import io.prometheus.client.GaugeMetricFamily;

import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.lib.commons.collections.TwoDimHashMap;

/**
 * Base class for all the different Prometheus metrics collectors in Melnevo.
 * It adds additional utility methods for creating a variety of metrics from
 * different data structures.
 */
public abstract class MelnevoPrometheusMetricsCollectorBase extends Collector {

	protected final IndexLayer indexLayer;
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Constructor.
	 */
	protected MelnevoPrometheusMetricsCollectorBase(IndexLayer indexLayer) {
		this.indexLayer = indexLayer;
	}

	/**
	 * Created a Prometheus {@link io.prometheus.client.Gauge metric} whose value
	 * is retrieved from the given map.
	 */
	protected MetricFamilySamples createGaugeMetricByTwoDimMap(String metricName, String comment,
			String firstLabel, String secondLabel, TwoDimHashMap<String, String, Double> values) {
		GaugeMetricFamily metric = createGaugeMetricFamily(metricName, comment, List.of(firstLabel, secondLabel));
		// The GaugeMetricFamily::addMetric method returns the family itself, so it fits the
		// BiFunction shape and the generic loop can work for both gauges and counters.
		return createMetricByTwoDimMapInternal(metric, metric::addMetric, values);
	}

	/**
	 * Created a Prometheus {@link io.prometheus.client.Counter counter metric}
	 * whose value is retrieved from the given map.
	 */
	protected MetricFamilySamples createCounterMetricByTwoDimMap(String metricName, String comment, String firstLabel,
			String secondLabel, TwoDimHashMap<String, String, Double> values) {
		CounterMetricFamily metric = createCounterMetricFamily(metricName, comment, List.of(firstLabel, secondLabel));
		return createMetricByTwoDimMapInternal(metric, metric::addMetric, values);
	}

	private MetricFamilySamples createMetricByTwoDimMapInternal(MetricFamilySamples metric,
			BiFunction<List<String>, Double, MetricFamilySamples> metricsAdder,
			TwoDimHashMap<String, String, Double> values) {
		// Starts out as the given family, so an empty map still returns a family with no samples
		// instead of null.
		MetricFamilySamples metricFamilySamples = metric;
		for (String firstKey : values.getFirstKeys()) {
			for (Map.Entry<String, Double> innerMap : values.getSecondMap(firstKey).entrySet()) {
				// Each sample gets its label values in the order first key, second key, matching
				// the order of the label names passed when the family was created.
				metricFamilySamples = metricsAdder.apply(List.of(firstKey, innerMap.getKey()), innerMap.getValue());
			}
		}
		return metricFamilySamples;
	}

	/**
	 * Created a Prometheus {@link io.prometheus.client.Gauge metric} whose value
	 * is retrieved from the given map.
	 */
	protected MetricFamilySamples createMetricByMap(String metricName, String comment, String label,
			Map<String, Double> values) {
		GaugeMetricFamily metric = createGaugeMetricFamily(metricName, comment, List.of(label));
		for (Map.Entry<String, Double> entry : values.entrySet()) {
			metric.addMetric(List.of(entry.getKey()), entry.getValue());
		}
		return metric;
	}

	/**
	 * Utility method for creating a {@link CounterMetricFamily}. This also
	 * ensures that all label keys are valid and throws an
	 * {@link IllegalArgumentException} when this assumption is violated.
	 */
	protected CounterMetricFamily createCounterMetricFamily(String metricName, String comment, List<String> labelKeys) {
		for (String labelKey : labelKeys) {
			// Label names are checked up front so an invalid name fails with
			// IllegalArgumentException here, before any samples are added.
			checkMetricLabelName(labelKey);
		}
		// The metric name is sanitized rather than rejected, so callers may pass names containing
		// characters that Prometheus does not allow.
		return new CounterMetricFamily(sanitizeMetricName(metricName), comment, labelKeys);
	}

	/**
	 * Utility method for creating a {@link GaugeMetricFamily}. This also ensures
	 * that all label keys are valid and throws an {@link IllegalArgumentException}
	 * when this assumption is violated.
	 */
	protected GaugeMetricFamily createGaugeMetricFamily(String metricName, String comment,
			List<String> labelKeys) {
		for (String labelKey : labelKeys) {
			checkMetricLabelName(labelKey);
		}
		return new GaugeMetricFamily(sanitizeMetricName(metricName), comment, labelKeys);
	}

	/**
	 * Registers this collector, logging instead of failing if registration is
	 * rejected.
	 */
	@Override
	public <T extends Collector> T register() {
		try {
			// Registering a collector whose metric names clash with already registered ones throws
			// IllegalArgumentException; it is logged here so startup continues without this
			// collector's metrics.
			return super.register();
		} catch (IllegalArgumentException e) {
			LOGGER.error("Could not register Prometheus collector '{}'", getClass().getSimpleName(), e);
			// Returns this collector even though registration failed.
			//noinspection unchecked
			return (T) this;
		}
	}

}
