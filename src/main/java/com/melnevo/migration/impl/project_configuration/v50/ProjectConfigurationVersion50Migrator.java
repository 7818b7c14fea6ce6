/*
 * Removes every connector whose raw type is the external storage backend type and keeps the other
 * connectors in their original order. The JSON is read into a holder, the matching connectors are
 * filtered out, and the holder is written back to JSON. Errors from reading or writing the JSON
 * become a MigrationException.
 */
package com.melnevo.migration.impl.project_configuration.v50;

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
 * Removes all configured external S3 storage backend connectors.
 */
public class ProjectConfigurationVersion50Migrator implements IJsonFileMigrator<Void> {
	@Override
	public IJsonFileVersion<Void> getHandledVersion() {
		return EProjectConfigurationVersion.PROJECT_CONFIGURATION_VERSION_50;
	}

	@Override
	public @NonNull IJsonMigrator getMigrator(String json, Void context) throws MigrationException {
		try {
			return new JsonMigratorWithKnownResult(migrate(json));
		} catch (JsonSerializationException e) {
			throw new MigrationException(e);
		}
	}

	private static String migrate(@Language("JSON") String json) throws JsonSerializationException {
		ProjectConfigurationHolder holder = JsonUtils.deserializeFromJson(json, ProjectConfigurationHolder.class);
		// getRawType() is the object equals is called on, so every connector must have a non-null
		// raw type, or this throws NullPointerException.
		holder.getConnectors().removeIf(connector -> connector.getRawType().equals("External Storage Backend (S3)"));
		return JsonUtils.serializeToJSON(holder);
	}
}
