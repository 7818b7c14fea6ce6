/*
 * Holds the server-level monitoring settings for the Prometheus metrics endpoint: an on/off switch
 * and a secret. The class annotations register it as an option and include it in backups. Both
 * fields take their initial values from the environment whenever an instance is created.
 * TS_PROMETHEUS_ENABLED is parsed with Boolean.parseBoolean, so only a case-insensitive "true"
 * enables the service and a missing variable gives false. A missing TS_PROMETHEUS_TOKEN leaves the
 * secret null. The secret is marked as a password option, and the enable flag names it as its
 * dependent option.
 */
package com.melnevo.index.monitoring.prometheus;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.config.InstanceConfiguration;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.PasswordOption;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Options for the Prometheus service */
@ExportToTypeScript
@Option(id = PrometheusServiceOption.OPTION_ID, name = PrometheusServiceOption.OPTION_NAME, type = EOptionType.SERVER, category = EOptionCategory.MONITORING, orderingHint = 100)
@IndexValueClass(containedInBackup = true)
public class PrometheusServiceOption implements IOption {

	private static final long serialVersionUID = 1;

	/** The ID of this option. */
	public static final String OPTION_ID = "prometheus-service";

	/** The name of this option. */
	public static final String OPTION_NAME = "Prometheus Service";

	/**
	 * Display name for the secret field, referenced from that field's description annotation.
	 */
	private static final String PROMETHEUS_SERVICE_SECRET_OPTION_NAME = "Secret used to protect the metrics endpoint.";

	/**
	 * Whether the Prometheus metrics endpoint is enabled.
	 */
	@JsonProperty("enableService")
	@OptionFieldDescription(name = "Enable Prometheus metrics service endpoint", dependentOptions = "secret")
	public boolean enableService = Boolean.parseBoolean(System.getenv().getOrDefault("TS_PROMETHEUS_ENABLED", "false"));

	/**
	 * The secret protecting the metrics endpoint.
	 */
	@JsonProperty("secret")
	@OptionFieldDescription(name = PROMETHEUS_SERVICE_SECRET_OPTION_NAME)
	@PasswordOption
	public String secret = System.getenv().getOrDefault("TS_PROMETHEUS_TOKEN", null);

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration conf) {
		// Performs no checks on either field and returns null whatever storage info or
		// configuration is passed.
		return null;
	}

}
