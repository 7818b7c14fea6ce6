/*
 * Builds the migration for profiles of version 234 as a fixed list of option deletions and
 * replacements for dart checks. The list does not depend on the profile text or the context. It is
 * handed to a JsonMigrator, so every profile of this version gets the same seven steps in the
 * order written.
 */
package com.melnevo.migration.impl.analysis_profile.v234;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.core.migration.IJsonMigrator;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionDeletion;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionReplacement;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import java.util.List;

import org.jspecify.annotations.NonNull;

public class AnalysisProfileVersion234Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	@Override
	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_234;
	}

	/**
	 * Both parameters are ignored; the result depends only on the list below.
	 */
	@Override
	public @NonNull IJsonMigrator getMigrator(String profileContent, EAnalysisProfileVersion.Context context) {

		// List.of keeps the written order and rejects null elements. The three replacements each
		// pair a mixed-case id with its all-lowercase spelling.
		List<IJsonMigration> migrations = List.of(
				new ConfigurationOptionDeletion("dart.package_api_docs", "Comment Completeness"),
				new ConfigurationOptionDeletion("dart.unsafe_html", "Potential Injection"),
				new ConfigurationOptionDeletion("dart.avoid_final_parameters", "Bad Practice"),
				new ConfigurationOptionDeletion("dart.prefer_final_parameters", "Bad Practice"),
				new ConfigurationOptionReplacement("dart.no_runtimeType_toString", "dart.no_runtimetype_tostring",
						"Runtime Performance"),
				new ConfigurationOptionReplacement("dart.prefer_iterable_whereType", "dart.prefer_iterable_wheretype",
						"Bad Practice"),
				new ConfigurationOptionReplacement("dart.prefer_for_elements_to_map_fromIterable",
						"dart.prefer_for_elements_to_map_fromiterable", "Bad Practice"));

		return new JsonMigrator(migrations);
	}

}
