/*
 * Supplies the version-168 step for analysis profiles, which renames one Kotlin option by changing
 * only the case of its first letter.
 */
package com.melnevo.migration.impl.analysis_profile.v168;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionReplacement;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import java.util.List;

import org.jspecify.annotations.NonNull;

public class AnalysisProfileVersion168Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	@Override
	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_168;
	}

	@Override
	public @NonNull JsonMigrator getMigrator(String json, EAnalysisProfileVersion.Context context) {
		// Arguments are old name, new name, then "File Length"; the migrator is built from fixed
		// strings, so profiles without the Kotlin option still receive it.
		return new JsonMigrator(List.of(new ConfigurationOptionReplacement("Max (kotlin:S104)", "max (kotlin:S104)",
				"File Length")));
	}

}
