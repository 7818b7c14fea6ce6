/*
 * Holds the server-wide settings for pushing Prometheus metrics: an on switch, a cron schedule, a
 * production URL and secret, and an optional separate staging URL and secret for when the instance
 * runs in shadow mode. The schedule field binds PrometheusMetricsUploader to run while
 * pushPrometheusMetrics is on, and that uploader reads these public fields to route each push.
 * validate checks the required fields in a fixed order and then performs one real push through the
 * uploader. It returns null on success or a message describing the first problem found.
 */
package com.melnevo.index.monitoring.prometheus;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.config.InstanceConfiguration;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.PasswordOption;
import com.melnevo.core.option.ScheduleOption;
import com.melnevo.core.option.server.ServerOptionIndex;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The option for configuring monitoring with prometheus. Contains configuration for pushing the metrics to a
 * webserver.
 */
@ExportToTypeScript
@Option(id = PrometheusPushMetricsOption.OPTION_ID, name = PrometheusPushMetricsOption.OPTION_NAME, type = EOptionType.SERVER, category = EOptionCategory.MONITORING, orderingHint = 200)
@IndexValueClass(containedInBackup = true)
public class PrometheusPushMetricsOption implements IOption {
	/**
	 * Logs failures of the test push made during validation.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	private static final long serialVersionUID = 1L;

	public static final String OPTION_ID = "prometheus-push-metrics";

	public static final String OPTION_NAME = "Push Prometheus Metrics";

	/**
	 * These texts serve only as labels and descriptions in the field annotations below.
	 */
	private static final String PROMETHEUS_PUSH_SECRET_PRODUCTION_OPTION_NAME = "Secret used when transmitting metrics to the configured production endpoint. The secret will be used in a Bearer Authentication header.";
	private static final String PROMETHEUS_PUSH_SECRET_STAGING_OPTION_NAME = "Secret used when transmitting metrics to the configured staging endpoint. The secret will be used in a Bearer Authentication header.";
	private static final String PROMETHEUS_PUSH_SCHEDULE_OPTION_NAME = "How often to transmit updates if the option above is enabled. Usually a low value like once per minute.";
	private static final String PROMETHEUS_PUSH_URL_PRODUCTION_OPTION_DESCRIPTION = "URL of the webserver to which to send metrics when this Melnevo instance *is not* in shadow mode.";
	private static final String PROMETHEUS_PUSH_URL_STAGING_OPTION_DESCRIPTION = "URL of the webserver to which to send metrics when this Melnevo instance *is* in shadow mode.";
	private static final String PROMETHEUS_PUSH_METRICS_OPTION_DESCRIPTION = "This requires an outbound connection to the configured URL. Administrators might find this helpful to configure monitoring in cases where Prometheus can not reach Melnevo.";

	/**
	 * The master switch; with it false, validate accepts the option without checking any other
	 * field. The dependent options listed here are the fields tied to this switch.
	 */
	@JsonProperty
	@OptionFieldDescription(name = "Regularly transmit Prometheus metrics to a webserver", description = PROMETHEUS_PUSH_METRICS_OPTION_DESCRIPTION, dependentOptions = {"pushSecretProduction", "transmissionSchedule", "productionUrl", "enableDifferentServerForStaging"})
	public boolean pushPrometheusMetrics = false;

	/**
	 * A five-field cron expression; the default fires every minute.
	 */
	@JsonProperty
	@OptionFieldDescription(name = PROMETHEUS_PUSH_SCHEDULE_OPTION_NAME)
	@ScheduleOption(runnableClass = PrometheusMetricsUploader.class, enablementOption = "pushPrometheusMetrics")
	public String transmissionSchedule = "* * * * *";

	/**
	 * Required once pushing is on, and used for every push where staging routing does not apply.
	 */
	@JsonProperty
	@OptionFieldDescription(name = "URL for production metrics", description = PROMETHEUS_PUSH_URL_PRODUCTION_OPTION_DESCRIPTION)
	public String productionUrl = null;

	/**
	 * Sent as the bearer token for production pushes; validate does not inspect it.
	 */
	@JsonProperty
	@OptionFieldDescription(name = PROMETHEUS_PUSH_SECRET_PRODUCTION_OPTION_NAME)
	@PasswordOption
	public String pushSecretProduction = null;

	/**
	 * Routes pushes to stagingUrl only when shadow mode is also active at the time of the push.
	 */
	@JsonProperty
	@OptionFieldDescription(name = "Send monitoring data to different webserver if this Melnevo instance is in shadow mode.", description = PROMETHEUS_PUSH_METRICS_OPTION_DESCRIPTION, dependentOptions = {"pushSecretStaging", "stagingUrl"})
	public boolean enableDifferentServerForStaging = false;

	@JsonProperty
	@OptionFieldDescription(name = "URL for staging metrics", description = PROMETHEUS_PUSH_URL_STAGING_OPTION_DESCRIPTION)
	public String stagingUrl = null;

	/**
	 * Sent as the bearer token for staging pushes; like the production secret, validate does not
	 * inspect it.
	 */
	@JsonProperty
	@OptionFieldDescription(name = PROMETHEUS_PUSH_SECRET_STAGING_OPTION_NAME)
	@PasswordOption
	public String pushSecretStaging = null;

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration)
			throws StorageException {

		if (!pushPrometheusMetrics) {
			return null;
		}

		// Only emptiness is tested here, so any non-empty text passes this step.
		if (StringUtils.isEmpty(transmissionSchedule)) {
			return "Please enter a valid cron expression as transmission schedule.";
		}

		if (StringUtils.isEmpty(productionUrl)) {
			return "Please enter a valid URL to push metrics to.";
		}

		// The staging URL is checked before the test push, so an empty staging URL fails before any
		// metrics are sent.
		if (enableDifferentServerForStaging && StringUtils.isEmpty(stagingUrl)) {
			return "Please enter a valid URL to push metrics of staging instances to.";
		}

		// This sends real metrics, routed by the current shadow mode. With staging enabled but
		// shadow mode off, the test push goes to productionUrl and stagingUrl is not contacted.
		try {
			PrometheusMetricsUploader.sendMetrics(this, storageInfo.getGlobalStorageSystem()
					.openGlobalIndex(ServerOptionIndex.class));
		} catch (ServiceCallException e) {
			String message = "Error sending Prometheus metrics: " + e.getMessage();
			LOGGER.error(message, e);
			// A StorageException is not caught and leaves validate, while a push failure becomes
			// the returned message with a pointer to the log.
			return message + "\nSee log for details";
		}

		return null;
	}
}
