/*
 * Exposes two expert options for metric badges on merge requests: an on/off switch and the badge
 * configuration. Validation rejects the switch being on when the configuration enables no badge.
 * Project setup registers nothing. Instead, the static isAnyMetricBadgeEnabled decides at voting
 * time from the connector configuration. It requires the METRIC_BADGES integration option to be
 * enabled, with false as the fallback, and the stored badge configuration to report enabled.
 */
package com.melnevo.index.repository.git.common;

import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;

import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorModuleBase;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed.EConfigVisibility;
import com.melnevo.core.analysis.configuration.model.option.merge_request_badge.metric.MetricBadgesConfiguration;

/** Connector module for the badges showing metrics of merge requests. */
public class MetricBadgesConnectorModule extends ConnectorModuleBase {

	@ConfigExposed(name = "Add Metric Badges to merge requests", visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "When enabled, Melnevo adds the configured metric badges to merge requests.")
	private boolean metricBadgesEnabled = false;

	@ConfigExposed(name = VotingConnectorUtils.METRIC_BADGES_OPTION_NAME, visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "Badges added to merge requests showing metric values of the changes.")
	private MetricBadgesConfiguration metricBadges = new MetricBadgesConfiguration();

	/** Returns whether the connector adds at least one metric badge to merge requests. */
	public static boolean isAnyMetricBadgeEnabled(ConnectorConfiguration connector) {
		// Badges count as off unless the merge request integration option for metric badges is
		// enabled for this connector.
		if (!CcpIntegrationFeatureEnablements.isOptionEnabled(
				EMergeRequestIntegrationOption.METRIC_BADGES.getOptionName(), false, connector)) {
			return false;
		}
		// A badge configuration that cannot be read is treated as no badges, so the caller gets
		// false instead of an exception.
		try {
			return VotingConnectorUtils.getMetricBadgesConfiguration(connector).isEnabled();
		} catch (ProjectConfigurationException e) {
			return false;
		}
	}

	@Override
	protected void configureProjectInternal(ProjectCreationProxy proxy) {
		// the badges are read from the connector configuration when voting
	}

	/** Metric badges need at least one badge if they are enabled. */
	@Override
	protected void validate(ConfigurationInitializationContext context)
			throws ConnectorValidationException {
		// E.g. the switch on with a configuration enabling no badge throws; with the switch off,
		// any badge configuration passes.
		if (metricBadgesEnabled && !metricBadges.isEnabled()) {
			throw new ConnectorValidationException(
					"Metric badges are enabled, but no badge is configured.");
		}
	}
}
