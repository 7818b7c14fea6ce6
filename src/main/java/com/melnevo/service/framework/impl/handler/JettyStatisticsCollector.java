/*
 * Exposes a Jetty StatisticsHandler's request, dispatch, response and byte figures as Prometheus
 * metrics. The constructor registers each metric once in the default Prometheus registry. Each
 * metric holds a callback that reads the handler at scrape time, so no values are cached here. A
 * second instance would try to register the same names again.
 */
package com.melnevo.service.framework.impl.handler;

import io.prometheus.metrics.core.metrics.CounterWithCallback;
import io.prometheus.metrics.core.metrics.GaugeWithCallback;
import io.prometheus.metrics.model.snapshots.Unit;

import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.server.handler.StatisticsHandler;

public class JettyStatisticsCollector {

	/**
	 * There is no null check here, so a null handler fails only when a metric is scraped.
	 */
	private final StatisticsHandler statisticsHandler;

	public JettyStatisticsCollector(StatisticsHandler statisticsHandler) {
		this.statisticsHandler = statisticsHandler;
		initializeMetrics();
	}

	private void initializeMetrics() {
		// Running totals are counters, while current and peak values are gauges because they can
		// go down.
		CounterWithCallback.builder().name("jetty_requests_total").help("Number of requests")
				.callback(cb -> cb.call(statisticsHandler.getRequestTotal())).register();
		GaugeWithCallback.builder().name("jetty_requests_active").help("Number of requests currently active")
				.callback(cb -> cb.call(statisticsHandler.getRequestsActive())).register();
		GaugeWithCallback.builder().name("jetty_requests_active_max")
				.help("Maximum number of requests that have been active at once")
				.callback(cb -> cb.call(statisticsHandler.getRequestsActiveMax())).register();

		// The maximum keeps fractional seconds; the total below truncates nanoseconds to whole seconds.
		GaugeWithCallback.builder().name("jetty_request_time_max_seconds")
				.help("Maximum time spent handling requests").unit(Unit.SECONDS)
				.callback(cb -> cb.call(Unit.nanosToSeconds(statisticsHandler.getRequestTimeMax())))
				.register();
		// For example, a total of 2,700,000,000 ns reports 2 here, while the same value as a
		// maximum reports 2.7.
		CounterWithCallback.builder().name("jetty_request_time_seconds_total")
				.help("Total time spent in all request handling").unit(Unit.SECONDS)
				.callback(cb -> cb.call(TimeUnit.NANOSECONDS.toSeconds(statisticsHandler.getRequestTimeTotal())))
				.register();

		// The dispatch metrics read the handler's handle counters, not its request counters.
		CounterWithCallback.builder().name("jetty_dispatched_total").help("Number of dispatches")
				.callback(cb -> cb.call(statisticsHandler.getHandleTotal())).register();
		GaugeWithCallback.builder().name("jetty_dispatched_active").help("Number of dispatches currently active")
				.callback(cb -> cb.call(statisticsHandler.getHandleActive())).register();
		GaugeWithCallback.builder().name("jetty_dispatched_active_max")
				.help("Maximum number of active dispatches being handled")
				.callback(cb -> cb.call(statisticsHandler.getHandleActiveMax())).register();
		GaugeWithCallback.builder().name("jetty_dispatched_time_max")
				.help("Maximum time spent in dispatch handling").unit(Unit.SECONDS)
				.callback(cb -> cb.call(Unit.nanosToSeconds(statisticsHandler.getHandleTimeMax())))
				.register();
		CounterWithCallback.builder().name("jetty_dispatched_time_seconds_total")
				.help("Total time spent in dispatch handling").unit(Unit.SECONDS)
				.callback(cb -> cb.call(TimeUnit.NANOSECONDS.toSeconds(statisticsHandler.getHandleTimeTotal())))
				.register();

		// One counter with a code label yields five series, one for each status class from 1xx to
		// 5xx.
		CounterWithCallback.builder().name("jetty_responses_total").help("Number of requests with response status")
				.labelNames("code").callback(cb -> {
					cb.call(statisticsHandler.getResponses1xx(), "1xx");
					cb.call(statisticsHandler.getResponses2xx(), "2xx");
					cb.call(statisticsHandler.getResponses3xx(), "3xx");
					cb.call(statisticsHandler.getResponses4xx(), "4xx");
					cb.call(statisticsHandler.getResponses5xx(), "5xx");
				}).register();
		// Reports how long statistics have been collected, truncated to whole seconds.
		GaugeWithCallback.builder().name("jetty_stats_seconds").help("Maximum time spent in dispatch handling")
				.unit(Unit.SECONDS).callback(cb -> cb.call(statisticsHandler.getStatisticsDuration().toSeconds()))
				.register();
		// Counts the bytes the handler has recorded as written in responses.
		CounterWithCallback.builder().name("jetty_responses_bytes_total")
				.help("Total number of bytes across all responses").unit(Unit.BYTES)
				.callback(cb -> cb.call(statisticsHandler.getBytesWritten())).register();
	}
}
