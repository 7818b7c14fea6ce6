/*
 * Migrates a project configuration to version 70 by replacing the legacy timestamp "0" in two
 * connector date options with the epoch date. getMigrator computes the migrated JSON at once and
 * returns it in a JsonMigratorWithKnownResult, or wraps serialization errors in a
 * MigrationException. migrate deserializes into a ProjectConfigurationHolder, passes every
 * connector to replaceLegacyEpochTimestamps and serializes the holder back.
 */
package com.melnevo.migration.impl.project_configuration.v70;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigrator;
import com.melnevo.core.migration.JsonMigratorWithKnownResult;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.migration.project_configuration.ProjectConfigurationHolder;
import com.melnevo.migration.version.EProjectConfigurationVersion;

import java.util.Set;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.intellij.lang.annotations.Language;
import org.jspecify.annotations.NonNull;

public class ProjectConfigurationVersion70Migrator implements IJsonFileMigrator<Void> {

	/**
	 * It is compared against the trimmed option value, so surrounding whitespace does not prevent
	 * a match.
	 */
	private static final String LEGACY_EPOCH_TIMESTAMP = "0";
	private static final String EPOCH_DATE = "1970-01-01";

	/**
	 * Options in which the legacy epoch timestamp {@code "0"} is replaced by the epoch date.
	 */
	private static final Set<String> TIMESTAMP_OPTIONS = Set.of("Import Issue history since",
			"Import only Items Changed After");

	@Override
	public IJsonFileVersion<Void> getHandledVersion() {
		return EProjectConfigurationVersion.PROJECT_CONFIGURATION_VERSION_70;
	}

	@Override
	public @NonNull IJsonMigrator getMigrator(String json, Void context) throws MigrationException {
		try {
			String migratedJson = migrate(json);
			return new JsonMigratorWithKnownResult(migratedJson);
		} catch (JsonSerializationException e) {
			throw new MigrationException(e);
		}
	}

	private static String migrate(@Language("JSON") String json) throws JsonSerializationException {
		ProjectConfigurationHolder holder = JsonUtils.deserializeFromJson(json, ProjectConfigurationHolder.class);
		for (ConnectorConfiguration connector : holder.getConnectors()) {
			replaceLegacyEpochTimestamps(connector);
		}
		return JsonUtils.serializeToJSON(holder);
	}

	/**
	 * Changes only the options named in TIMESTAMP_OPTIONS. Options that are absent stay absent,
	 * and other values such as dates are kept.
	 */
	private static void replaceLegacyEpochTimestamps(ConnectorConfiguration connector) {
		for (String optionName : TIMESTAMP_OPTIONS) {
			String currentValue = connector.getOptionValue(optionName);
			// The emptiness check comes first, so trim is reached only for a non-empty value. For
			// example, " 0 " trims to "0" and becomes "1970-01-01", while "00" or "10" stays
			// unchanged.
			if (!StringUtils.isEmpty(currentValue) && LEGACY_EPOCH_TIMESTAMP.equals(currentValue.trim())) {
				connector.setOptionValue(optionName, EPOCH_DATE);
			}
		}
	}
}
