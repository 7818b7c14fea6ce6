/*
 * Builds the migrator for profile version 144, which deletes four configuration options, each
 * named with its group, and the global "ABAPLint config file" option. Before queuing that global
 * deletion, getMigrator parses the incoming profile JSON. If the option holds a non-empty value,
 * it logs a warning that names the profile. A parse failure surfaces as MigrationException.
 */
package com.melnevo.migration.impl.analysis_profile.v144;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.migration.analysis_profile.V144ABAPLintConfigFileUtils;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionDeletion;
import com.melnevo.migration.analysis_profile.finding.GlobalOptionDeletion;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.intellij.lang.annotations.Language;
import org.jspecify.annotations.NonNull;

import tools.jackson.databind.node.ObjectNode;

public class AnalysisProfileVersion144Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {
	@Override
	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_144;
	}

	@Override
	public @NonNull JsonMigrator getMigrator(@Language("JSON") String json, EAnalysisProfileVersion.Context context)
			throws MigrationException {

		// A mutable list is used because entries are added both before and after the JSON check.
		List<IJsonMigration> migrations = new ArrayList<>();
		migrations.add(
				new ConfigurationOptionDeletion("check_no_handler_pragma", "Bad Practice"));
		migrations.add(new ConfigurationOptionDeletion("form_no_dash", "Naming"));
		migrations.add(new ConfigurationOptionDeletion("local_testclass_location", "Test Smells"));
		migrations.add(new ConfigurationOptionDeletion("type_begin_single_include", "Design Flaws"));

		try {
			// The JSON is parsed here only to inspect the current value of the option before its
			// deletion is queued.
			ObjectNode analysisProfile = JsonUtils.deserializeFromJson(json, ObjectNode.class);

			// The option values sit under the top-level "options" object.
			ObjectNode options = (ObjectNode) analysisProfile.get("options");
			// Both conditions must hold for a warning. A profile without the key, or with an empty
			// string as its value, produces no log line.
			if (options.has("ABAPLint config file")
					&& !options.get("ABAPLint config file").asString().isEmpty()) {
				// V144ABAPLintConfigFileUtils builds the message text from the profile's top-level
				// "name" field.
				LogManager.getLogger().warn(
						V144ABAPLintConfigFileUtils.getWarningMessage(analysisProfile.get("name").asString()));
			}
		} catch (JsonSerializationException e) {
			// Wrapping the exception keeps MigrationException as the only checked failure that
			// this method declares.
			throw new MigrationException(e);
		}
		// The deletion is queued for every profile, whether or not a warning was logged.
		migrations.add(new GlobalOptionDeletion("ABAPLint config file"));
		return new JsonMigrator(migrations);
	}
}
