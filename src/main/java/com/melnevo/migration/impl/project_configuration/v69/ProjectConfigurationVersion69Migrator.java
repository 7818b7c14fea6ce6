/*
 * Migrates a project configuration to version 69 by dropping the
 * aiMergeRequestReviewPromptTemplate setting. getMigrator runs migrate eagerly and wraps the
 * result in a JsonMigratorWithKnownResult, converting serialization failures into a
 * MigrationException. migrate deserializes into a ProjectConfigurationHolder, edits it and
 * serializes it back.
 */
package com.melnevo.migration.impl.project_configuration.v69;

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
 * Removes the {@code aiMergeRequestReviewPromptTemplate} setting.
 */
public class ProjectConfigurationVersion69Migrator implements IJsonFileMigrator<Void> {

	private static final String PROMPT_FIELD_NAME = "aiMergeRequestReviewPromptTemplate";

	@Override
	public IJsonFileVersion<Void> getHandledVersion() {
		return EProjectConfigurationVersion.PROJECT_CONFIGURATION_VERSION_69;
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
		// The setting is looked up among the holder's additional properties, not in a typed field.
		// Only this top-level entry is removed, and the connectors are not changed.
		holder.getAdditionalProperties().remove(PROMPT_FIELD_NAME);
		return JsonUtils.serializeToJSON(holder);
	}
}
