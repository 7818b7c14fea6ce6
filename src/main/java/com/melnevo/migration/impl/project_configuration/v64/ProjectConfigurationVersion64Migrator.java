/*
 * Sets the "Add Metric Badges to merge requests" and "Add Critical Change Badges to merge
 * requests" options to "true" on any connector whose existing badge options parse to a
 * configuration reporting isEnabled. migrate walks every connector of the deserialized holder and
 * asks hasMetricBadgesConfigured and hasCriticalChangeBadgesConfigured. Both of these delegate to
 * isBadgeOptionConfigured, which parses the option's JSON value into the given badge class. The
 * flags are only ever set, never cleared, so connectors without enabled badges keep whatever value
 * they had. A serialization error for the whole file becomes a MigrationException.
 */
package com.melnevo.migration.impl.project_configuration.v64;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.option.merge_request_badge.BadgesConfigurationBase;
import com.melnevo.core.analysis.configuration.model.option.merge_request_badge.critical_change.CriticalChangeBadgesConfiguration;
import com.melnevo.core.analysis.configuration.model.option.merge_request_badge.metric.MetricBadgesConfiguration;
import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigrator;
import com.melnevo.core.migration.JsonMigratorWithKnownResult;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.migration.project_configuration.ProjectConfigurationHolder;
import com.melnevo.migration.version.EProjectConfigurationVersion;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.intellij.lang.annotations.Language;
import org.jspecify.annotations.NonNull;

/**
 * Turns on the "Add Metric Badges" and "Add Critical Change Badges" options for connectors that already have enabled
 * badges of the respective kind configured.
 */
public class ProjectConfigurationVersion64Migrator implements IJsonFileMigrator<Void> {

	private static final String ADD_METRIC_BADGES_OPTION_NAME = "Add Metric Badges to merge requests";
	private static final String METRIC_THRESHOLD_BADGES_OPTION_NAME = "Badges for Metrics";
	private static final String METRIC_THRESHOLD_GROUP_BADGES_OPTION_NAME = "Badges for Metric Groups";
	private static final String ADD_CRITICAL_CHANGE_BADGES_OPTION_NAME = "Add Critical Change Badges to merge requests";
	private static final String CRITICAL_CHANGE_BADGES_OPTION_NAME = "Badges for Critical Changes";

	@Override
	public IJsonFileVersion<Void> getHandledVersion() {
		return EProjectConfigurationVersion.PROJECT_CONFIGURATION_VERSION_64;
	}

	@Override
	public @NonNull IJsonMigrator getMigrator(String serializedContent, Void context) throws MigrationException {
		try {
			return new JsonMigratorWithKnownResult(migrate(serializedContent));
		} catch (JsonSerializationException e) {
			throw new MigrationException(e);
		}
	}

	private static String migrate(@Language("JSON") String serializedContent) throws JsonSerializationException {
		ProjectConfigurationHolder configurationHolder =
				JsonUtils.deserializeFromJson(serializedContent, ProjectConfigurationHolder.class);

		for (ConnectorConfiguration connector : configurationHolder.getConnectors()) {
			// The two checks are independent, so a single connector can receive both flags.
			if (hasMetricBadgesConfigured(connector)) {
				connector.setOptionValue(ADD_METRIC_BADGES_OPTION_NAME, "true");
			}
			if (hasCriticalChangeBadgesConfigured(connector)) {
				connector.setOptionValue(ADD_CRITICAL_CHANGE_BADGES_OPTION_NAME, "true");
			}
		}

		return JsonUtils.serializeToJSON(configurationHolder);
	}

	private static boolean hasMetricBadgesConfigured(ConnectorConfiguration connector) {
		// Either option is enough: thresholds for single metrics or thresholds for metric groups.
		// Both values are parsed as MetricBadgesConfiguration, and because of the short-circuit ||
		// the group option is parsed only when the first one is not enabled.
		return isBadgeOptionConfigured(connector, METRIC_THRESHOLD_BADGES_OPTION_NAME, MetricBadgesConfiguration.class)
				|| isBadgeOptionConfigured(connector, METRIC_THRESHOLD_GROUP_BADGES_OPTION_NAME,
						MetricBadgesConfiguration.class);
	}

	private static boolean hasCriticalChangeBadgesConfigured(ConnectorConfiguration connector) {
		return isBadgeOptionConfigured(connector, CRITICAL_CHANGE_BADGES_OPTION_NAME,
				CriticalChangeBadgesConfiguration.class);
	}

	/**
	 * Returns false for a missing option and for a value that does not parse as badgeClass. One
	 * malformed badge option therefore leaves its flag unchanged instead of aborting the migration
	 * of the whole file.
	 */
	private static boolean isBadgeOptionConfigured(ConnectorConfiguration connector, String optionName,
			Class<? extends BadgesConfigurationBase<?>> badgeClass) {
		String optionValue = connector.getOptionValue(optionName);
		if (optionValue == null) {
			return false;
		}
		try {
			// isEnabled alone decides the result, so a configuration that parses but is disabled
			// counts as not configured.
			return JsonUtils.deserializeFromJson(optionValue, badgeClass).isEnabled();
		} catch (JsonSerializationException ignored) {
			return false;
		}
	}
}
