/*
 * Turns Prometheus metric families into the text exposition format (content type 0.0.4). Before
 * writing, each sample gets any of the instance_name and shadow_mode labels it lacks, and, if
 * TS_PROMETHEUS_METRICS_PREFIX is set and non-empty, every family and sample name gets that
 * prefix. All public write overloads lead to the (instanceName, shadowModeEnabled, metrics)
 * variant. Those without an enumeration read the default CollectorRegistry, and those given a
 * GlobalStorageSystem get the shadow-mode flag from ShadowModeOption. The rewriting is lazy, so
 * each family is rebuilt only when TextFormat pulls it from the patched enumeration.
 */
package com.melnevo.index.monitoring.prometheus;

import com.google.common.collect.Iterators;

import io.prometheus.client.Collector.MetricFamilySamples;
import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.exporter.common.TextFormat;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.StringJoiner;
import java.util.function.UnaryOperator;
import java.util.stream.StreamSupport;

import org.checkerframework.checker.nullness.qual.Nullable;
import com.melnevo.core.options.ShadowModeOption;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/** Utility class to add default labels to all Prometheus metrics and write them into a {@link String}. */
public class PrometheusMetricsUtils {

	private static final String METRICS_PREFIX_VARIABLE = "TS_PROMETHEUS_METRICS_PREFIX";
	/**
	 * Read once at class load; a null or empty value makes addPrefix return the identity, so names
	 * stay unchanged.
	 */
	private static final @Nullable String PREFIX = System.getenv(METRICS_PREFIX_VARIABLE);

	/** The label that stores the instance name. Should be present in all collected metrics. */
	private static final String METRICS_LABEL_INSTANCE_NAME = "instance_name";

	/** The label that stores whether shadow mode is enabled. Should be present in all collected metrics. */
	private static final String METRICS_LABEL_SHADOW_MODE = "shadow_mode";

	/** Writes the metrics into a String including the default labels. */
	public static String writePrometheusMetrics(Enumeration<MetricFamilySamples> metrics, String instanceName,
			GlobalStorageSystem globalStorageSystem) throws StorageException {
		// The option lookup may throw StorageException, which propagates unchanged to the caller.
		boolean shadowModeEnabled = ShadowModeOption.isShadowModeEnabled(globalStorageSystem);
		return writePrometheusMetrics(instanceName, shadowModeEnabled, metrics);
	}

	/** Writes the metrics into a String including the default labels. */
	public static String writePrometheusMetrics(String instanceName, boolean shadowModeEnabled,
			Enumeration<MetricFamilySamples> metrics) throws StorageException {
		// The patched enumeration is single-use and is consumed entirely by writeFormat below.
		metrics = patchMetrics(metrics, instanceName, shadowModeEnabled);

		StringWriter writer = new StringWriter();
		try {
			// An IOException raised while writing is rethrown as StorageException, so callers only
			// handle one checked exception type.
			TextFormat.writeFormat(TextFormat.CONTENT_TYPE_004, writer, metrics);
			return writer.toString();
		} catch (IOException e) {
			throw new StorageException("Could not write metrics.", e);
		}
	}

	public static String writePrometheusMetrics(String instanceName, boolean shadowModeEnabled) throws StorageException {
		// Takes the families from the process-wide default registry at the time of the call.
		Enumeration<MetricFamilySamples> metrics = CollectorRegistry.defaultRegistry.metricFamilySamples();
		return writePrometheusMetrics(instanceName, shadowModeEnabled, metrics);
	}

	public static String writePrometheusMetrics(String instanceName, GlobalStorageSystem globalStorageSystem) throws StorageException {
		Enumeration<MetricFamilySamples> metrics = CollectorRegistry.defaultRegistry.metricFamilySamples();
		return writePrometheusMetrics(metrics, instanceName, globalStorageSystem);
	}

	private static Enumeration<MetricFamilySamples> patchMetrics(Enumeration<MetricFamilySamples> metrics,
			String instanceName, boolean shadowModeEnabled) {
		// An Enumeration has no known size, so it is wrapped as an unsized, ordered, sequential
		// stream; family order is preserved. Labels are added first, then names are prefixed, so
		// the prefix never affects label names.
		return Iterators.asEnumeration(StreamSupport
				.stream(Spliterators.spliteratorUnknownSize(metrics.asIterator(), Spliterator.ORDERED), false)
				.map(addMissingDefaultLabels(instanceName, shadowModeEnabled))
				.map(addPrefix())
				.iterator());
	}

	private static UnaryOperator<MetricFamilySamples> addPrefix() {
		if (StringUtils.isEmpty(PREFIX)) {
			return UnaryOperator.identity();
		}
		// Both the family name and every sample name are prefixed, because the text format prints
		// sample names. With prefix "ts_", family "requests" and its sample "requests_total"
		// become "ts_requests" and "ts_requests_total".
		return metricFamilySamples -> rewriteMetricsFamilySamples(metricFamilySamples,
				sample -> new MetricFamilySamples.Sample(PREFIX + sample.name, sample.labelNames,
						sample.labelValues,
						sample.value, sample.exemplar, sample.timestampMs),
				family -> new MetricFamilySamples(PREFIX + family.name, family.unit, family.type,
						family.help, family.samples));
	}

	private static UnaryOperator<MetricFamilySamples> addMissingDefaultLabels(String instanceName, boolean shadowModeEnabled) {
		// Built once per write call and shared by every sample of every family.
		PairList<String, String> defaultLabels = getDefaultLabels(instanceName, shadowModeEnabled);
		return metric -> rewriteMetricsFamilySamples(metric,
				sample -> rewriteSingleSample(sample, defaultLabels), UnaryOperator.identity());
	}

	/**
	 * Rewrites a single {@link MetricFamilySamples} object using the given rewriters.
	 */
	private static MetricFamilySamples rewriteMetricsFamilySamples(MetricFamilySamples original,
			UnaryOperator<MetricFamilySamples.Sample> sampleRewriter, UnaryOperator<MetricFamilySamples> familyRewriter) {
		// Rewritten samples go into a new list, and a new family object is created rather than
		// changing the original.
		List<MetricFamilySamples.Sample> samples = new ArrayList<>(original.samples.size());
		for (MetricFamilySamples.Sample sample : original.samples) {
			samples.add(sampleRewriter.apply(sample));
		}

		// The family rewriter gets the already rebuilt family; the label pass passes identity, the
		// prefix pass rebuilds it once more with the new name.
		return familyRewriter.apply(new MetricFamilySamples(original.name, original.unit, original.type,
				original.help, samples));
	}

	private static MetricFamilySamples.Sample rewriteSingleSample(MetricFamilySamples.Sample original,
			PairList<String, String> defaultLabels) {
		Set<String> labels = new HashSet<>(original.labelNames);
		// Fast path: a sample that already has every default label name is returned as is.
		// Existing label values are never overwritten.
		if (!labels.containsAll(defaultLabels.getFirstList())) {
			List<String> names = new ArrayList<>(original.labelNames);
			List<String> values = new ArrayList<>(original.labelValues);
			List<String> defaultNames = defaultLabels.getFirstList();
			List<String> defaultValues = defaultLabels.getSecondList();
			// Only the missing defaults are appended, in default order, after the existing labels.
			// Labels [instance_name="a"] with defaults instance_name and shadow_mode become
			// [instance_name="a", shadow_mode="false"] when shadow mode is off.
			for (int i = 0; i < defaultNames.size(); i++) {
				if (!labels.contains(defaultNames.get(i))) {
					names.add(defaultNames.get(i));
					values.add(defaultValues.get(i));
				}
			}
			return new MetricFamilySamples.Sample(original.name, names, values, original.value, original.exemplar,
					original.timestampMs);
		}
		return original;
	}

	/**
	 * Describes how the ordinals of the given enum, which a metric reports as its value, map to the constants, e.g.
	 * "(0 = NORMAL, 1 = PAUSED)".
	 */
	public static String createCommentForEnumConversion(Class<? extends Enum<?>> enumClass) {
		StringJoiner joiner = new StringJoiner(", ", "(", ")");
		// Constants are listed in declaration order, which matches their ordinals.
		for (Enum<?> constant : enumClass.getEnumConstants()) {
			joiner.add(constant.ordinal() + " = " + constant.name());
		}
		return joiner.toString();
	}

	public static PairList<String, String> getDefaultLabels(String instanceName, boolean shadowModeEnabled) {
		PairList<String, String> defaultLabels = new PairList<>();
		// An instance name that StringUtils treats as empty leaves out instance_name, so only
		// shadow_mode is added.
		if (!StringUtils.isEmpty(instanceName)) {
			defaultLabels.add(METRICS_LABEL_INSTANCE_NAME, instanceName);
		}
		// Always added, with the value "true" or "false".
		defaultLabels.add(METRICS_LABEL_SHADOW_MODE, Boolean.toString(shadowModeEnabled));
		return defaultLabels;
	}
}
