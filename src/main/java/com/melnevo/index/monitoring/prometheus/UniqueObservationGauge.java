package com.melnevo.index.monitoring.prometheus;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.prometheus.metrics.core.metrics.GaugeWithCallback;

/**
 * A gauge that reports, per combination of label values, the number of distinct values observed within the last
 * interval (e.g. the number of distinct users within the last five minutes).
 *
 * @param <T>
 *            the type of the observed values
 */
public class UniqueObservationGauge<T> {

	/** The length of the interval. */
	private final long intervalMillis;

	/** The time of the last observation of each value, by label values. */
	private final Map<List<String>, Map<T, Long>> observations = new ConcurrentHashMap<>();

	private UniqueObservationGauge(Duration interval) {
		this.intervalMillis = interval.toMillis();
	}

	/** Returns a builder for a gauge. */
	public static Builder builder() {
		return new Builder();
	}

	/** Returns the observer for the given label values. */
	public Observer<T> labelValues(String... labelValues) {
		Map<T, Long> lastObservations = observations.computeIfAbsent(List.of(labelValues),
				key -> new ConcurrentHashMap<>());
		return value -> lastObservations.put(value, System.currentTimeMillis());
	}

	/** Reports the number of distinct values observed within the interval, dropping older observations. */
	private void report(GaugeWithCallback.Callback callback) {
		long threshold = System.currentTimeMillis() - intervalMillis;
		observations.forEach((labelValues, lastObservations) -> {
			lastObservations.values().removeIf(time -> time < threshold);
			callback.call(lastObservations.size(), labelValues.toArray(String[]::new));
		});
	}

	/**
	 * Records observations for fixed label values.
	 *
	 * @param <T>
	 *            the type of the observed values
	 */
	@FunctionalInterface
	public interface Observer<T> {

		/** Records that the value was observed now. */
		void observe(T value);
	}

	/** Builds and registers a {@link UniqueObservationGauge}. */
	public static class Builder {

		private final GaugeWithCallback.Builder gauge = GaugeWithCallback.builder();

		private Duration interval = Duration.ofMinutes(1);

		/** Sets the name of the metric. */
		public Builder name(String name) {
			gauge.name(name);
			return this;
		}

		/** Sets the help text of the metric. */
		public Builder help(String help) {
			gauge.help(help);
			return this;
		}

		/** Sets the names of the labels. */
		public Builder labelNames(String... labelNames) {
			gauge.labelNames(labelNames);
			return this;
		}

		/** Sets the interval within which distinct observations are counted. */
		public Builder interval(Duration interval) {
			this.interval = interval;
			return this;
		}

		/** Creates the gauge and registers it in the default registry. */
		public <T> UniqueObservationGauge<T> register() {
			UniqueObservationGauge<T> result = new UniqueObservationGauge<>(interval);
			gauge.callback(result::report).register();
			return result;
		}
	}
}
