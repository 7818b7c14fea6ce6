/*
 * Rewrites the duration options listed in DURATION_OPTIONS on every connector into
 * DurationFormat's canonical text. migrate deserializes the holder and hands each connector to
 * canonicalizeDurationOptions. That method looks up each listed option, skips empty ones and
 * handles the "-1" alias before any parsing. Otherwise it parses the stored text with the option's
 * fallback unit and writes back the formatted Duration. A value whose parse throws
 * IllegalArgumentException is logged and left as stored, so one bad option does not stop the
 * migration.
 */
package com.melnevo.migration.impl.project_configuration.v65;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigrator;
import com.melnevo.core.migration.JsonMigratorWithKnownResult;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.migration.project_configuration.ProjectConfigurationHolder;
import com.melnevo.migration.version.EProjectConfigurationVersion;

import java.time.Duration;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.date.DurationFormat;
import org.solmerio.lib.commons.date.EDurationUnit;
import org.solmerio.lib.commons.string.StringUtils;
import org.intellij.lang.annotations.Language;
import org.jspecify.annotations.NonNull;

/**
 * Canonicalizes user-facing duration options in all connector configurations to the canonical
 * {@link DurationFormat} form, and converts "disable" aliases to the option's intended sentinel.
 *
 * <p>Both rewrites are restricted to {@link #DURATION_OPTIONS}.
 */
public class ProjectConfigurationVersion65Migrator implements IJsonFileMigrator<Void> {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Options for which {@code -1} is kept as the "disable" alias. For all other duration options a
	 * stored {@code -1} is rewritten to {@code 0}.
	 */
	private static final Set<String> OPTIONS_ACCEPTING_DISABLE_ALIAS = Set.of("Full Scan Interval");

	/** User-facing duration options and the unit to assume when the value has no suffix. */
	private static final Map<String, EDurationUnit> DURATION_OPTIONS = Map.ofEntries(
			Map.entry("Polling interval", EDurationUnit.SECONDS),
			Map.entry("Polling interval (seconds)", EDurationUnit.SECONDS),
			Map.entry("Maximum Change Aggregation Span", EDurationUnit.SECONDS),
			Map.entry("Maximum Change Aggregation Session Length", EDurationUnit.SECONDS),
			Map.entry("Max Change Detection Age", EDurationUnit.DAYS),
			Map.entry("Full Scan Interval", EDurationUnit.SECONDS),
			Map.entry("Read Timeout", EDurationUnit.SECONDS),
			Map.entry("Build polling interval", EDurationUnit.SECONDS),
			Map.entry("Merge request polling interval", EDurationUnit.SECONDS));

	@Override
	public IJsonFileVersion<Void> getHandledVersion() {
		return EProjectConfigurationVersion.PROJECT_CONFIGURATION_VERSION_65;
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
			canonicalizeDurationOptions(connector);
		}

		return JsonUtils.serializeToJSON(configurationHolder);
	}

	private static void canonicalizeDurationOptions(ConnectorConfiguration connector) {
		// The loop runs over the fixed option list, not over the connector's own options, so
		// options outside DURATION_OPTIONS are never touched, whatever they contain.
		for (Map.Entry<String, EDurationUnit> entry : DURATION_OPTIONS.entrySet()) {
			String optionName = entry.getKey();
			String stored = connector.getOptionValue(optionName);
			// Values that StringUtils.isEmpty rejects are never written back, so they keep their
			// stored form.
			if (StringUtils.isEmpty(stored)) {
				continue;
			}

			// The alias check uses the trimmed value, so " -1" also counts, and it runs before
			// parsing, so DurationFormat never sees -1. For example, a Full Scan Interval of "-1"
			// stays "-1", while a Read Timeout of "-1" becomes "0".
			if ("-1".equals(stored.trim())) {
				if (OPTIONS_ACCEPTING_DISABLE_ALIAS.contains(optionName)) {
					// Already the canonical sentinel for this option; leave untouched.
					continue;
				}
				connector.setOptionValue(optionName, "0");
				continue;
			}

			try {
				// The unit from the map applies only when the text has no suffix: a Polling
				// interval of "30" is read as 30 seconds, while a Max Change Detection Age of "30"
				// is read as 30 days.
				Duration duration = DurationFormat.parse(stored, entry.getValue());
				connector.setOptionValue(optionName, DurationFormat.format(duration));
			} catch (IllegalArgumentException e) {
				LOGGER.error("Could not canonicalize duration option {} = '{}' on connector {}; "
						+ "value will fail to parse when the connector is loaded. "
						+ "Fix the value in the project configuration.", optionName, stored, connector.getRawType());
			}
		}
	}
}
