/*
 * Deserializes a project configuration JSON, drops the additional property named by
 * PROMPT_FIELD_NAME, and serializes the holder back to JSON.
 */
package com.melnevo.index.migration;

import com.melnevo.migration.project_configuration.ProjectConfigurationHolder;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.intellij.lang.annotations.Language;

/**
 * Removes the stored AI merge-request review prompt template from project
 * configurations.
 */
public class ProjectVersion69RemoveAiReviewPromptMigration {

	private static final String PROMPT_FIELD_NAME = "aiMergeRequestReviewPromptTemplate";

	public static String migrate(@Language("JSON") String json) throws JsonSerializationException {
		ProjectConfigurationHolder holder = JsonUtils.deserializeFromJson(json, ProjectConfigurationHolder.class);
		// Only this one entry is removed; all other configuration passes through the
		// deserialize-serialize round trip.
		holder.getAdditionalProperties().remove(PROMPT_FIELD_NAME);
		return JsonUtils.serializeToJSON(holder);
	}
}
