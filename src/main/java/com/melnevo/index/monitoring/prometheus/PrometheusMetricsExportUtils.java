/*
 * Scrapes the default Prometheus registry, turns each scraped snapshot into a copy with a prefixed
 * name and extra labels on its data points, and writes those copies through the caller's
 * exposition writer into a string. writePrometheusMetrics reads the prefix and the shadow-mode
 * flag once, builds a labeler closure from them, and hands each snapshot to relabel. relabel
 * switches on the snapshot kind and rebuilds every data point, changing only its labels. addLabel
 * keeps an existing label value, so a metric that already carries instance_name or shadow_mode
 * keeps its own.
 */
package com.melnevo.index.monitoring.prometheus;

import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.core.options.ShadowModeOption;

import io.prometheus.metrics.expositionformats.ExpositionFormatWriter;
import io.prometheus.metrics.model.registry.PrometheusRegistry;
import io.prometheus.metrics.model.snapshots.CounterSnapshot;
import io.prometheus.metrics.model.snapshots.GaugeSnapshot;
import io.prometheus.metrics.model.snapshots.HistogramSnapshot;
import io.prometheus.metrics.model.snapshots.InfoSnapshot;
import io.prometheus.metrics.model.snapshots.Labels;
import io.prometheus.metrics.model.snapshots.MetricMetadata;
import io.prometheus.metrics.model.snapshots.MetricSnapshot;
import io.prometheus.metrics.model.snapshots.MetricSnapshots;
import io.prometheus.metrics.model.snapshots.StateSetSnapshot;
import io.prometheus.metrics.model.snapshots.SummarySnapshot;
import io.prometheus.metrics.model.snapshots.UnknownSnapshot;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Writes the metrics of the default Prometheus registry, with the name prefix of the {@link PrometheusMetricsOption}
 * and the labels "instance_name" and "shadow_mode" added to every data point.
 */
public final class PrometheusMetricsExportUtils {

	/** The label holding the instance name. */
	private static final String INSTANCE_NAME_LABEL = "instance_name";

	/** The label holding whether shadow mode is enabled. */
	private static final String SHADOW_MODE_LABEL = "shadow_mode";

	private PrometheusMetricsExportUtils() {
		// utility class
	}

	/** Writes all metrics of the default registry in the format of the given writer. */
	public static String writePrometheusMetrics(ExpositionFormatWriter writer, String instanceName,
			ServerOptionIndex serverOptionIndex) throws StorageException {
		// A null result means no option is stored; the fallback then takes the prefix from a
		// default-constructed option.
		PrometheusMetricsOption option = ServerOptionRegistry.getInstance()
				.getServerOption(PrometheusMetricsOption.OPTION_ID, PrometheusMetricsOption.class, serverOptionIndex);
		String prefix = (option == null ? new PrometheusMetricsOption() : option).prefix;
		// Computed once per call, so every data point of one export carries the same "true" or
		// "false".
		String shadowMode = String.valueOf(ShadowModeOption.isShadowModeEnabled(serverOptionIndex));
		// Adds instance_name first, then shadow_mode; each label is added only if the point does
		// not already have it.
		UnaryOperator<Labels> labeler = labels -> addLabel(addLabel(labels, INSTANCE_NAME_LABEL, instanceName),
				SHADOW_MODE_LABEL, shadowMode);

		List<MetricSnapshot> snapshots = new ArrayList<>();
		for (MetricSnapshot snapshot : PrometheusRegistry.defaultRegistry.scrape()) {
			MetricMetadata metadata = snapshot.getMetadata();
			// The new name is the prefix followed by the scraped name, e.g. prefix "p_" and name
			// "jobs" give "p_jobs". Help and unit are carried over unchanged.
			snapshots.add(relabel(snapshot, new MetricMetadata(prefix + metadata.getName(), metadata.getHelp(),
					metadata.getUnit()), labeler));
		}
		// The text is first written into memory, so a writer IOException becomes a
		// StorageException before any output reaches the caller.
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		try {
			writer.write(output, new MetricSnapshots(snapshots));
		} catch (IOException e) {
			// The IOException is kept as the cause, so the original write failure stays attached
			// to the StorageException.
			throw new StorageException("Could not write metrics.", e);
		}
		return output.toString(StandardCharsets.UTF_8);
	}

	/** Adds the label unless the labels already contain it. */
	private static Labels addLabel(Labels labels, String name, String value) {
		// An existing value wins, so a metric that sets instance_name itself is not overridden by
		// the instance name passed in.
		if (labels.contains(name)) {
			return labels;
		}
		return labels.add(name, value);
	}

	/** Returns a copy of the snapshot with the given metadata and the labels of all data points changed. */
	private static MetricSnapshot relabel(MetricSnapshot snapshot, MetricMetadata metadata,
			UnaryOperator<Labels> labeler) {
		// Each case rebuilds the same snapshot kind with the new metadata and copies every field
		// of each data point (values, exemplars, timestamps) as it is, except the labels, which go
		// through the labeler.
		return switch (snapshot) {
			case CounterSnapshot counter -> new CounterSnapshot(metadata, counter.getDataPoints().stream()
					.map(point -> new CounterSnapshot.CounterDataPointSnapshot(point.getValue(),
							labeler.apply(point.getLabels()), point.getExemplar(), point.getCreatedTimestampMillis(),
							point.getScrapeTimestampMillis()))
					.toList());
			case GaugeSnapshot gauge -> new GaugeSnapshot(metadata, gauge.getDataPoints().stream()
					.map(point -> new GaugeSnapshot.GaugeDataPointSnapshot(point.getValue(),
							labeler.apply(point.getLabels()), point.getExemplar(), point.getScrapeTimestampMillis()))
					.toList());
			// The gauge-histogram flag and both the classic and the native bucket data are passed
			// through unchanged.
			case HistogramSnapshot histogram -> new HistogramSnapshot(histogram.isGaugeHistogram(), metadata,
					histogram.getDataPoints().stream()
							.map(point -> new HistogramSnapshot.HistogramDataPointSnapshot(point.getClassicBuckets(),
									point.getNativeSchema(), point.getNativeZeroCount(),
									point.getNativeZeroThreshold(), point.getNativeBucketsForPositiveValues(),
									point.getNativeBucketsForNegativeValues(), point.getSum(),
									labeler.apply(point.getLabels()), point.getExemplars(),
									point.getCreatedTimestampMillis(), point.getScrapeTimestampMillis()))
							.toList());
			case SummarySnapshot summary -> new SummarySnapshot(metadata, summary.getDataPoints().stream()
					.map(point -> new SummarySnapshot.SummaryDataPointSnapshot(point.getCount(), point.getSum(),
							point.getQuantiles(), labeler.apply(point.getLabels()), point.getExemplars(),
							point.getCreatedTimestampMillis(), point.getScrapeTimestampMillis()))
					.toList());
			case InfoSnapshot info -> new InfoSnapshot(metadata, info.getDataPoints().stream()
					.map(point -> new InfoSnapshot.InfoDataPointSnapshot(labeler.apply(point.getLabels()),
							point.getScrapeTimestampMillis()))
					.toList());
			// State-set points expose their states only by index, so names and truth values are
			// copied into two parallel arrays of length point.size(); a point with states a=true
			// and b=false gives names {a, b} and values {true, false}.
			case StateSetSnapshot stateSet -> new StateSetSnapshot(metadata, stateSet.getDataPoints().stream()
					.map(point -> {
						String[] names = new String[point.size()];
						boolean[] values = new boolean[point.size()];
						for (int i = 0; i < point.size(); i++) {
							names[i] = point.getName(i);
							values[i] = point.isTrue(i);
						}
						return new StateSetSnapshot.StateSetDataPointSnapshot(names, values,
								labeler.apply(point.getLabels()), point.getScrapeTimestampMillis());
					}).toList());
			case UnknownSnapshot unknown -> new UnknownSnapshot(metadata, unknown.getDataPoints().stream()
					.map(point -> new UnknownSnapshot.UnknownDataPointSnapshot(point.getValue(),
							labeler.apply(point.getLabels()), point.getExemplar(), point.getScrapeTimestampMillis()))
					.toList());
			// Any snapshot kind not matched above is returned as scraped, so it keeps its
			// unprefixed name and gets neither added label.
			default -> snapshot;
		};
	}
}
