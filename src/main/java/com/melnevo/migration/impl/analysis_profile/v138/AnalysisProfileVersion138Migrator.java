/*
 * Supplies a fixed migration for version 138 that deletes eight configuration options, collected
 * into one list and handed together to a single JsonMigrator. The input JSON and context are not
 * read, so every profile is given the same deletions.
 */
package com.melnevo.migration.impl.analysis_profile.v138;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionDeletion;
import com.melnevo.migration.version.EAnalysisProfileVersion;
import com.melnevo.migration.version.EAnalysisProfileVersion.Context;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.NonNull;

public class AnalysisProfileVersion138Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	@Override
	public IJsonFileVersion<Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_138;
	}

	@Override
	public @NonNull JsonMigrator getMigrator(String json, Context context) {
		// ArrayList keeps the deletions in the order they are added below; each entry is an
		// independent deletion.
		List<IJsonMigration> configurationOptionDeletion = new ArrayList<>();


		// Option names are kept verbatim, including the three spaces between the part before the
		// colon and the option text.
		configurationOptionDeletion.add(new ConfigurationOptionDeletion(
				"bugprone-not-null-terminated-result:   want to use safe functions",
				"Possible Bugs"
		));
		configurationOptionDeletion.add(new ConfigurationOptionDeletion(
				"bugprone-string-constructor:   large length threshold",
				"Error-prone Practices"
		));
		// Names sharing a prefix but differing after the colon are separate deletions, e.g. three
		// entries share the missing-comma prefix, all in the same category.
		configurationOptionDeletion.add(new ConfigurationOptionDeletion(
				"bugprone-string-constructor:   warn on large length",
				"Error-prone Practices"
		));
		configurationOptionDeletion.add(new ConfigurationOptionDeletion(
				"bugprone-suspicious-missing-comma:   max concatenated tokens",
				"Error-prone Practices"
		));
		configurationOptionDeletion.add(new ConfigurationOptionDeletion(
				"bugprone-suspicious-missing-comma:   ratio threshold",
				"Error-prone Practices"
		));
		configurationOptionDeletion.add(new ConfigurationOptionDeletion(
				"bugprone-suspicious-missing-comma:   size threshold",
				"Error-prone Practices"
		));
		configurationOptionDeletion.add(new ConfigurationOptionDeletion(
				"readability-implicit-bool-conversion:   allow integer conditions",
				"Bad Practice"
		));
		configurationOptionDeletion.add(new ConfigurationOptionDeletion(
				"readability-implicit-bool-conversion:   allow pointer conditions",
				"Bad Practice"
		));

		return new JsonMigrator(configurationOptionDeletion);
	}
}
