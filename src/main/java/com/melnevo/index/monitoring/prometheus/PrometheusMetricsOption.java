package com.melnevo.index.monitoring.prometheus;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.config.InstanceConfiguration;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The option for configuring monitoring with prometheus. Contains a general configuration for prometheus instances.
 */
@ExportToTypeScript
@Option(id = PrometheusMetricsOption.OPTION_ID, name = PrometheusMetricsOption.OPTION_NAME, type = EOptionType.SERVER, category = EOptionCategory.MONITORING, orderingHint = 10)
@IndexValueClass(containedInBackup = true)
public class PrometheusMetricsOption implements IOption {

	/**
	 * Environment variable whose value replaces the default prefix.
	 */
	private static final String METRICS_PREFIX_VARIABLE = "TS_PROMETHEUS_METRICS_PREFIX";

	private static final long serialVersionUID = 1L;

	public static final String OPTION_ID = "prometheus-metrics";

	public static final String OPTION_NAME = "Prometheus Metrics";

	private static final String PROMETHEUS_METRICS_PREFIX_OPTION_NAME = "An optional prefix to prepend to every metrics name.";

	private static final String DEFAULT_PREFIX = "melnevo_";

	/**
	 * The default is read from the environment when the option object is created; with the
	 * variable unset, a metric named "up" becomes "melnevo_up".
	 */
	@JsonProperty
	@OptionFieldDescription(name = PROMETHEUS_METRICS_PREFIX_OPTION_NAME)
	public String prefix = System.getenv().getOrDefault(METRICS_PREFIX_VARIABLE, DEFAULT_PREFIX);

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		// Any prefix, including an empty one, is accepted.
		return null;
	}
}
