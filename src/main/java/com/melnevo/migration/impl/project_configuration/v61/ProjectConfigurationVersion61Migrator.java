/*
 * Ensures the project configuration carries an AI merge request review prompt template, which is
 * stored as an untyped additional property rather than a modeled field. getMigrator calls migrate,
 * which deserializes the JSON into a ProjectConfigurationHolder, writes DEFAULT_PROMPT when the
 * property is absent or empty, and serializes the holder back. Here migrate itself turns a
 * JsonSerializationException into a MigrationException, so getMigrator needs no try block.
 */
package com.melnevo.migration.impl.project_configuration.v61;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigrator;
import com.melnevo.core.migration.JsonMigratorWithKnownResult;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.migration.project_configuration.ProjectConfigurationHolder;
import com.melnevo.migration.version.EProjectConfigurationVersion;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;
import org.intellij.lang.annotations.Language;
import org.jspecify.annotations.NonNull;

/**
 * Sets the default AI merge request review prompt template if none or an empty one is configured.
 */
public class ProjectConfigurationVersion61Migrator implements IJsonFileMigrator<Void> {

	private static final String PROMPT_FIELD_NAME = "aiMergeRequestReviewPromptTemplate";
	/**
	 * The trailing backslashes in this text block suppress the line breaks, so the default prompt
	 * is a single line with no final newline. The bracketed placeholders are stored literally in
	 * the configuration.
	 */
	private static final String DEFAULT_PROMPT = """
			You are a senior software engineer. Perform a review of the following code changes \
			[melnevo.merge-request.changes]. These changes are contained in the merge request [melnevo.merge-request.title] \
			and implement the ticket [melnevo.merge-request.issue.title]. Most relevant to your review are the following review criteria: Functional suitability to the ticket, \
			correctness-related issues, security vulnerabilities. Do not report nit-picks and do not repeat the information about the following \
			findings already posted by Melnevo: [melnevo.merge-request.findings.added].""";

	public IJsonFileVersion<Void> getHandledVersion() {
		return EProjectConfigurationVersion.PROJECT_CONFIGURATION_VERSION_61;
	}

	@Override
	public @NonNull IJsonMigrator getMigrator(String json, Void context)
			throws MigrationException {
		return new JsonMigratorWithKnownResult(migrate(json));
	}

	private static @Language("JSON") @NonNull String migrate(@Language("JSON") String json) throws MigrationException {
		try {
			ProjectConfigurationHolder projectConfigurationHolder = JsonUtils.deserializeFromJson(json,
					ProjectConfigurationHolder.class);

			// The || short-circuits, so the value is read and cast to String only when the key
			// exists. A present non-empty template, such as a custom prompt, is kept as it is. A
			// missing key or an empty string gets the default.
			if (!projectConfigurationHolder.getAdditionalProperties().containsKey(PROMPT_FIELD_NAME) ||
					StringUtils.isEmpty(CCSMAssert.checkedCast(
							projectConfigurationHolder.getAdditionalProperties().get(PROMPT_FIELD_NAME),
							String.class
					))) {
				projectConfigurationHolder.setAdditionalProperty(PROMPT_FIELD_NAME, DEFAULT_PROMPT);
			}
			// The holder is serialized whether or not the default was written, so an already
			// configured template passes through unchanged.
			return JsonUtils.serializeToJSON(projectConfigurationHolder);
		} catch (JsonSerializationException e) {
			throw new MigrationException(e);
		}
	}

}
