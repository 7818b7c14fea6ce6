/*
 * Serves a GET endpoint that writes the server's metrics in the Prometheus exposition format
 * chosen by the request's Accept header, and sets up the metric collectors that feed those
 * metrics. registerAll has to run before collector metrics appear. Its first call creates each
 * collector, whose constructor registers its metrics. Later calls only pass the new IndexLayer to
 * the stored collectors. The two static fields hold this shared state, and the endpoint itself
 * only hands the instance name and server option index to PrometheusMetricsExportUtils.
 */
package com.melnevo.service.monitoring.prometheus;

import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.monitoring.prometheus.PrometheusMetricsExportUtils;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.monitoring.prometheus.collectors.ArtifactStoreSizeMetricCollector;
import com.melnevo.service.monitoring.prometheus.collectors.CommitterMetricsCollector;
import com.melnevo.service.monitoring.prometheus.collectors.CriticalSystemStateCollector;
import com.melnevo.service.monitoring.prometheus.collectors.GlobalStorageMetricCollector;
import com.melnevo.service.monitoring.prometheus.collectors.HealthMetricsCollector;
import com.melnevo.service.monitoring.prometheus.collectors.IndexCallbackMetricsProviderBase;
import com.melnevo.service.monitoring.prometheus.collectors.LicenseMetricsCollector;
import com.melnevo.service.monitoring.prometheus.collectors.ProjectMetricsCollector;
import com.melnevo.service.monitoring.prometheus.collectors.SchedulerMetricsCollector;
import com.melnevo.service.monitoring.prometheus.collectors.UserMetricsCollector;
import com.melnevo.service.monitoring.prometheus.collectors.WebhookHealthMonitoringMetricsCollector;

import io.prometheus.metrics.expositionformats.ExpositionFormatWriter;
import io.prometheus.metrics.expositionformats.ExpositionFormats;
import io.prometheus.metrics.instrumentation.jvm.JvmMetrics;
import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/**
 * Prometheus metrics endpoint that returns all metrics in the prometheus metric format.
 */
@Path("api/monitoring/prometheus")
public class PrometheusMetricService extends ApiBase {

	/**
	 * Set on the first registerAll call, before any collector is built, so later calls skip
	 * construction and do not register the same metric names a second time.
	 */
	private static boolean initialized = false;

	/**
	 * Holds the collectors that later registerAll calls update with a new IndexLayer.
	 */
	private static final List<IndexCallbackMetricsProviderBase> collectors = new ArrayList<>();

	@GET
	@Produces({
			"text/plain; version=0.0.4; charset=utf-8",
			"application/openmetrics-text; version=1.0.0; charset=utf-8",
			"application/vnd.google.protobuf; proto=io.prometheus.client.MetricFamily; encoding=delimited"
	})
	@RequiresGlobalPermission(EGlobalPermission.MONITORING_SERVICES)
	@Operation(summary = "Get prometheus metrics", description = "Returns metrics in prometheus format.", tags = "Monitoring")
	public String getPrometheusMetrics(@HeaderParam("Accept") @Nullable String acceptHeader) throws StorageException {
		// The server option index is opened again on every scrape, and a StorageException from
		// opening it propagates to the caller.
		ServerOptionIndex serverOptionIndex = serviceInfo.getGlobalStorageSystem().openGlobalIndex(ServerOptionIndex.class);
		// The writer is picked by matching the Accept header against the protobuf and OpenMetrics
		// formats, falling back to the plain text format, which is also used when the header is
		// absent.
		ExpositionFormatWriter writer = ExpositionFormats.init().findWriter(acceptHeader);
		return PrometheusMetricsExportUtils.writePrometheusMetrics(writer, serviceInfo.getServerConfiguration().getInstanceName(), serverOptionIndex);
	}

	/**
	 * The IndexLayer is used only on repeated calls, where each stored collector receives it.
	 */
	public static void registerAll(IndexLayer indexLayer) {
		if (initialized) {
			for (IndexCallbackMetricsProviderBase collector : collectors) {
				collector.updateIndexLayer(indexLayer);
			}
			return;
		}
		initialized = true;
		collectors.add(new HealthMetricsCollector());
		collectors.add(new ProjectMetricsCollector());
		collectors.add(new GlobalStorageMetricCollector());
		collectors.add(new CriticalSystemStateCollector());
		// This collector is built only for its registration side effect and is not stored, so
		// later registerAll calls never pass it an IndexLayer.
		new LicenseMetricsCollector();
		collectors.add(new SchedulerMetricsCollector());
		collectors.add(new UserMetricsCollector());
		collectors.add(new CommitterMetricsCollector());
		collectors.add(new ArtifactStoreSizeMetricCollector());
		collectors.add(new WebhookHealthMonitoringMetricsCollector());
		// JVM metrics are registered only on the first call, so they are not registered twice.
		JvmMetrics.builder().register();
	}
}
