/*
 * Analysis profile migration step for version 127. getMigrator first checks the profile JSON for
 * the CLANG_TIDY tool and then for its languages, and removeOptionsPresentInFile builds the
 * deletions from a per-language option list resource. Profiles without clang-tidy, or with both or
 * neither of OBJECTIVE_C and CPP, get the no-op migrator.
 */
package com.melnevo.migration.impl.analysis_profile.v127;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.migration.analysis_profile.AnalysisProfileMigrationUtils;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionDeletion;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;

/**
 * If clang-tidy is in use and the profile contains only one of Objective-C and C++, this migration removes the
 * clang-tidy options that belong to the other language.
 */
public class AnalysisProfileVersion127Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	@Override
	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_127;
	}

	@Override
	public @NonNull JsonMigrator getMigrator(String json, EAnalysisProfileVersion.Context migrationContext)
			throws MigrationException {
		// The tool check comes first, so languages are only read for profiles that use clang-tidy.
		if (!AnalysisProfileMigrationUtils.getToolsInUseJson(json).contains("CLANG_TIDY")) {
			return JsonMigrator.NO_OP_MIGRATOR;
		}
		Set<String> languages = AnalysisProfileMigrationUtils.getLanguagesInUseJson(json);
		// For example, {OBJECTIVE_C, SWIFT} loads the C++ option list, while {OBJECTIVE_C, CPP}
		// reaches the final no-op branch.
		if (languages.contains("OBJECTIVE_C") && !languages.contains("CPP")) {
			return removeOptionsPresentInFile("clangtidy_cpp_options.txt");
		} else if (languages.contains("CPP") && !languages.contains("OBJECTIVE_C")) {
			return removeOptionsPresentInFile("clangtidy_objc_options.txt");
		} else {
			return JsonMigrator.NO_OP_MIGRATOR;
		}
	}

	/**
	 * Creates a migrator removing all config options from an analysis profile that are present in the provided
	 * resource file.
	 */
	private static JsonMigrator removeOptionsPresentInFile(String fileName) {
		List<IJsonMigration> migrations = new ArrayList<>();
		// The resource is read through this class one line at a time, and each line names one
		// option to delete as a group and an option name separated by "---".
		for (String line : Resource.of(AnalysisProfileVersion127Migrator.class, fileName).getLines()) {
			String[] groupAndOptionName = StringUtils.splitByWholeSeparator(line, "---", 2);
			String analysisGroup = groupAndOptionName[0];
			String optionName = groupAndOptionName[1];
			// The split order is group first and option name second, but
			// ConfigurationOptionDeletion takes the option name first. For example, "G---O"
			// deletes option O in group G.
			migrations.add(new ConfigurationOptionDeletion(optionName, analysisGroup));
		}

		return new JsonMigrator(migrations);
	}
}
