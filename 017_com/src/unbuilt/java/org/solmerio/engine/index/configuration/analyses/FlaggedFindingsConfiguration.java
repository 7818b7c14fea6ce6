/*
 * Offers nine blacklist count metrics, covering complete, tolerated and false-positive counts for
 * each of three colors, as optional items in the "Additional Finding Metrics" group, and registers
 * the enabled ones in the code metric schema. Each metric is paired with a descriptor in a private
 * holder, and that same descriptor instance is added to the configuration, listed in the template,
 * and checked for its enabled state when the project is configured. Only the uncolored complete
 * count and the red tolerated count are enabled by default. CoreMetricConfiguration is declared as
 * a requirement of this configuration.
 */
package org.solmerio.engine.index.configuration.analyses;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.MetricDescriptor;
import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;

/**
 * Configures flagged findings count metrics in the code metrics schema.
 */
public class FlaggedFindingsConfiguration extends AnalysisConfigurationBase {

	private static final String ADDITIONAL_FINDING_METRICS_ANALYSIS_GROUP_NAME = "Additional Finding Metrics";

	/** List containing all available blacklist count metric descriptors */
	private final List<MetricHolder> metrics = Arrays.asList(
			new MetricHolder(MetricNames.COMPLETE_BLACKLIST_COUNT, true),
			new MetricHolder(MetricNames.COMPLETE_BLACKLIST_COUNT_RED),
			new MetricHolder(MetricNames.COMPLETE_BLACKLIST_COUNT_YELLOW),
			new MetricHolder(MetricNames.TOLERATED_BLACKLIST_COUNT),
			new MetricHolder(MetricNames.TOLERATED_BLACKLIST_COUNT_RED, true),
			new MetricHolder(MetricNames.TOLERATED_BLACKLIST_COUNT_YELLOW),
			new MetricHolder(MetricNames.FALSE_POSITIVE_BLACKLIST_COUNT),
			new MetricHolder(MetricNames.FALSE_POSITIVE_BLACKLIST_COUNT_RED),
			new MetricHolder(MetricNames.FALSE_POSITIVE_BLACKLIST_COUNT_YELLOW));

	/** Constructor */
	public FlaggedFindingsConfiguration() {
		// Registers every holder's descriptor in list order; these are the instances whose enabled
		// state registerFlaggedFindingsMetrics later reads.
		metrics.stream()
				.map(MetricHolder::getDescriptor)
				.forEach(this::addMetricDescriptor);
	}

	/** {@inheritDoc} */
	@Override
	public List<Class<? extends AnalysisConfigurationBase>> getRequiredConfigurations() {
		// Declares CoreMetricConfiguration as the only required configuration.
		return Collections.singletonList(CoreMetricConfiguration.class);
	}

	/** {@inheritDoc} */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// The configuration registers itself before its items are listed under the group name.
		template.registerConfiguration(this);

		List<ConfigurationItemBase> items = new ArrayList<>();

		for (MetricHolder metricHolder : metrics) {
			items.add(metricHolder.getDescriptor());
		}

		// The items go to the template as one group, in the same order as the metrics list.
		template.registerConfigurationItems(ADDITIONAL_FINDING_METRICS_ANALYSIS_GROUP_NAME, null, items);
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		registerFlaggedFindingsMetrics(proxy.getCodeMetricSchema());
	}

	/** Registers all enabled flagged findings count metrics in the given schema */
	private void registerFlaggedFindingsMetrics(MetricSchemaProxy schema) throws ProjectConfigurationException {
		for (MetricHolder m : metrics) {
			// Only metrics whose descriptor is enabled at project configuration time are added to
			// the schema; disabled ones are skipped without any entry.
			if (m.getDescriptor().isMetricEnabled()) {
				m.getMetric().registerInSchema(schema);
			}
		}
	}

	/** Bundle of flagged findings count metric and its descriptor */
	private static class MetricHolder {

		/**
		 * Holders built with the one-argument constructor use this value, so a new metric is
		 * disabled unless true is passed.
		 */
		private static final boolean DEFAULT_ENABLED = false;

		private final MetricDescriptor descriptor;

		private final BlacklistCountMetric metric;

		/** Ctor for disabled by default metrics */
		MetricHolder(BlacklistCountMetric metric) {
			this(metric, DEFAULT_ENABLED);
		}

		/** Ctor for metrics */
		MetricHolder(BlacklistCountMetric metric, boolean enabled) {
			this.metric = metric;
			// The descriptor copies the metric's name and description at construction, so both
			// must already be set on the metric.
			descriptor = createMetricDescriptor(metric, enabled);
		}

		/** Returns the configuration item descriptor */
		public MetricDescriptor getDescriptor() {
			return descriptor;
		}

		/** Returns the flagged findings count metric */
		public BlacklistCountMetric getMetric() {
			return metric;
		}

		/** Creates the metric descriptor for given metric and default state */
		private static MetricDescriptor createMetricDescriptor(BlacklistCountMetric metric, boolean enabled) {
			return new MetricDescriptor(metric.getName(), metric.getDescription(), enabled);
		}
	}
}
