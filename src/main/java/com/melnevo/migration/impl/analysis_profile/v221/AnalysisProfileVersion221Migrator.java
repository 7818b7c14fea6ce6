/*
 * Binds version 221 of the analysis profile format to a migrator made of two option replacements,
 * each moving a QueryParam setting from one group to another.
 */
package com.melnevo.migration.impl.analysis_profile.v221;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionReplacement;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import org.jspecify.annotations.NonNull;

/** Migration to move the QueryParam options from "Possible Bugs" to "Naming". */
public class AnalysisProfileVersion221Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	@Override
	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_221;
	}

	@Override
	public @NonNull JsonMigrator getMigrator(String fileContentBeforeMigration,
			EAnalysisProfileVersion.Context context) {
		// The arguments run old name, old group, new name, new group. The first replacement keeps
		// its key and only changes the group, while the second also renames the patterns option.
		// Neither input argument is read, so every profile gets the same two steps.
		return new JsonMigrator(new IJsonMigration[] {
				new ConfigurationOptionReplacement("cqse-javax-ws-rs-query-param-value", "Possible Bugs",
						"cqse-javax-ws-rs-query-param-value", "Naming"),
				new ConfigurationOptionReplacement("javax.ws.rs.QueryParam annotation parameters: Patterns",
						"Possible Bugs", "QueryParam annotation parameter naming pattern", "Naming") });
	}

}
