/*
 * Registers two callback gauges that count stored webhook events each time they are scraped. The
 * per-project gauge goes through every project with the base class's doForAllProjects. For each
 * project it builds a count per processing status and emits one sample labelled with the project
 * id and the lower-cased status name. Statuses with no events emit no sample. The unmapped gauge
 * reports the size of the global unmapped-event list, wrapped in the base class's
 * storage-exception helper.
 */
package com.melnevo.service.monitoring.prometheus.collectors;

import com.melnevo.index.merge_request.webhook_health.UnmappedWebhookEventIndex;
import com.melnevo.index.merge_request.webhook_health.WebhookEvent;
import com.melnevo.index.merge_request.webhook_health.WebhookEventIndex;

import io.prometheus.metrics.core.metrics.GaugeWithCallback;

import java.util.EnumMap;
import java.util.Map;

/**
 * Collects the numbers of webhook events received from the merge request platforms: per project and processing
 * status, and those that could be mapped to no project.
 */
public class WebhookHealthMonitoringMetricsCollector extends IndexCallbackMetricsProviderBase {

	/** Constructor, which registers the metrics. */
	public WebhookHealthMonitoringMetricsCollector() {
		GaugeWithCallback.builder().name("webhook_events").labelNames("project", "status")
				.help("Number of stored webhook events by processing status.").callback(cb -> doForAllProjects(
						projectStorageSystem -> {
							// The EnumMap emits statuses in their declaration order. The merge
							// with Integer::sum starts a status at 1 and adds 1 for each further
							// event, so three events of one status yield 3.
							Map<WebhookEvent.EWebhookStatus, Integer> counts = new EnumMap<>(
									WebhookEvent.EWebhookStatus.class);
							for (WebhookEvent event : projectStorageSystem.openProjectIndex(WebhookEventIndex.class, null)
									.getAllWebhookEvents()) {
								counts.merge(event.status(), 1, Integer::sum);
							}
							return counts;
						}, (projectId, counts) -> counts.forEach(
								(status, count) -> cb.call(count, projectId.toString(), status.name().toLowerCase()))))
				.register();
		GaugeWithCallback.builder().name("unmapped_webhook_events")
				.help("Number of stored webhook events that could not be mapped to a project.")
				.callback(cb -> wrapInStorageExceptionLogger(cb, () -> (double) getIndexLayer()
						.openGlobalIndex(UnmappedWebhookEventIndex.class).getAllUnmappedWebhookEvents().size()))
				.register();
	}
}
