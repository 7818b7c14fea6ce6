/*
 * Pushes the instance's Prometheus metrics over HTTP to a configured server, either on a schedule
 * through run or directly through sendMetrics. run reads the triggering
 * PrometheusPushMetricsOption and opens the global ServerOptionIndex. sendMetrics then renders all
 * metrics once as Prometheus text, picks the staging or the production URL and secret, and posts
 * the text with bearer authentication. The instance name is static state shared by every caller
 * and is passed to the renderer as last set; before the first setInstanceName call it is null.
 */
package com.melnevo.index.monitoring.prometheus;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.option.OptionScheduledRunnable;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.ShadowModeOption;
import com.melnevo.core.rest.client.Retrofit;
import com.melnevo.index.utils.EMimeType;

import io.prometheus.metrics.expositionformats.ExpositionFormats;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Is responsible for pushing monitoring metrics to a configured webserver.
 */
public class PrometheusMetricsUploader extends OptionScheduledRunnable {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Shared by all uploads in the JVM, not per option or per instance of this class.
	 */
	private static String instanceName;

	/**
	 * Set the instance name for prometheus metrics.
	 */
	public static void setInstanceName(@Nullable String instanceName) {
		// A null name goes through emptyIfNull before it is stored.
		PrometheusMetricsUploader.instanceName = StringUtils.emptyIfNull(instanceName);
	}

	@Override
	public void run() {
		try {
			PrometheusPushMetricsOption option = getTriggeringOption(PrometheusPushMetricsOption.class);
			sendMetrics(option, getIndexLayer().openGlobalIndex(ServerOptionIndex.class));
		} catch (StorageException | ServiceCallException e) {
			// Failures are only logged here, so a failed push does not propagate out of the
			// scheduled run.
			LOGGER.error("Failed to upload monitoring data to prometheus.", e);
		}
	}

	/**
	 * Package-visible so that the option's validate can make a test push with the same routing.
	 */
	static void sendMetrics(PrometheusPushMetricsOption option, ServerOptionIndex serverOptionIndex)
			throws ServiceCallException,
			StorageException {
		boolean shadowMode = ShadowModeOption.isShadowModeEnabled(serverOptionIndex);
		// The text is rendered once, before the target is chosen, so both targets would receive
		// identical content.
		String metrics = PrometheusMetricsExportUtils.writePrometheusMetrics(
				ExpositionFormats.init().getPrometheusTextFormatWriter(), instanceName, serverOptionIndex);
		// Staging is used only when both the option flag and shadow mode are on; with the flag on
		// but shadow mode off, the metrics go to productionUrl.
		if (option.enableDifferentServerForStaging && shadowMode) {
			sendMetrics(option.stagingUrl, option.pushSecretStaging, metrics);
		} else {
			sendMetrics(option.productionUrl, option.pushSecretProduction, metrics);
		}
	}

	private static void sendMetrics(String url, String secret, String metrics) throws ServiceCallException {
		// A new client is built for each push and carries the secret as a bearer token.
		OkHttpClient client = Retrofit.builder(url).withBearerAuthentication(secret).withInteractionLogger(LOGGER)
				.buildOkHttpClient();
		// The response is closed by try-with-resources; a non-successful status code is treated
		// as a failure.
		try (Response response = client.newCall(new Request.Builder().url(url).post(
						RequestBody.create(metrics, MediaType.parse(EMimeType.PLAIN.getType())))
				.build()).execute()) {
			// OkHttp counts only 2xx codes as successful. A 401, for example, becomes an
			// IOException that the catch below wraps as "Could not push Prometheus metrics to
			// configured webserver: Unexpected HTTP status 401".
			if (!response.isSuccessful()) {
				throw new IOException("Unexpected HTTP status " + response.code());
			}
			LOGGER.info("Successfully pushed Prometheus metrics to webserver.");
		} catch (IOException e) {
			throw new ServiceCallException("Could not push Prometheus metrics to configured webserver: " + e
					.getMessage(), e);
		}
	}

}
