/*
 * Rewrites a project configuration JSON for version 66 so that each connector's polling interval
 * is stored under the key "Polling interval" instead of "Polling interval (seconds)". getMigrator
 * runs migrate at once and wraps the finished JSON in a JsonMigratorWithKnownResult, turning
 * serialization failures into a MigrationException. migrate deserializes the whole file into a
 * ProjectConfigurationHolder, edits its connectors in place and serializes the holder back.
 */
package com.melnevo.migration.impl.project_configuration.v66;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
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
 * Migrator to rename the option key "Polling interval (seconds)" to "Polling interval".
 */
public class ProjectConfigurationVersion66Migrator implements IJsonFileMigrator<Void> {

	private static final String OLD_KEY = "Polling interval (seconds)";
	private static final String NEW_KEY = "Polling interval";

	@Override
	public IJsonFileVersion<Void> getHandledVersion() {
		return EProjectConfigurationVersion.PROJECT_CONFIGURATION_VERSION_66;
	}

	@Override
	public @NonNull IJsonMigrator getMigrator(String json, Void context) throws MigrationException {
		try {
			// The migration runs here, before any migrator is returned, so malformed input fails
			// in getMigrator itself.
			String migratedJson = migrate(json);
			return new JsonMigratorWithKnownResult(migratedJson);
		} catch (JsonSerializationException e) {
			throw new MigrationException(e);
		}
	}

	/**
	 * Performs the actual migration of {@link ProjectConfigurationHolder}
	 */
	private static String migrate(@Language("JSON") String json) throws JsonSerializationException {
		ProjectConfigurationHolder holder = JsonUtils.deserializeFromJson(json, ProjectConfigurationHolder.class);
		for (ConnectorConfiguration connector : holder.getConnectors()) {
			String oldValue = connector.getOptionValue(OLD_KEY);
			// Connectors without the old key are left exactly as they were.
			if (oldValue == null) {
				continue;
			}
			// A value already present under the new key wins, e.g. old "30" and new "60" gives new
			// "60".
			if (connector.getOptionValue(NEW_KEY) == null) {
				connector.setOptionValue(NEW_KEY, oldValue);
			}
			// The old key is removed in both branches, so it never remains next to the new one.
			connector.removeOption(OLD_KEY);
		}
		return JsonUtils.serializeToJSON(holder);
	}
}
