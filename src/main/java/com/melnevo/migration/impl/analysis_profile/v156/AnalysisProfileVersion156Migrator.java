/*
 * Defines the migration step for analysis profile version 156, the only step here whose result
 * depends on the profile's JSON. getMigrator reads the languages in use from the json and asks a
 * shared ICommentClassificationSupportProvider whether they are supported. It returns a
 * JsonMigrator that holds one ConfigurationOptionDeletion when they are not supported, and no
 * steps when they are.
 */
package com.melnevo.migration.impl.analysis_profile.v156;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.spi.MelnevoServiceLoader;
import com.melnevo.migration.analysis_profile.AnalysisProfileMigrationUtils;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionDeletion;
import com.melnevo.migration.spi.ICommentClassificationSupportProvider;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.NonNull;

public class AnalysisProfileVersion156Migrator implements
		IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	/**
	 * This field is loaded once, when the class is initialised, and every instance shares it. If
	 * the loader throws here, class initialisation fails before getMigrator can run.
	 */
	private static final ICommentClassificationSupportProvider SUPPORT_PROVIDER = MelnevoServiceLoader.loadExactlyOne(
			ICommentClassificationSupportProvider.class);

	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_156;
	}

	@Override
	public @NonNull JsonMigrator getMigrator(String json, EAnalysisProfileVersion.Context context)
			throws MigrationException {
		// The set is computed from the raw json string on each call. context is not used.
		Set<String> languagesInUse = AnalysisProfileMigrationUtils.getLanguagesInUseJson(json);
		List<IJsonMigration> migrations = new ArrayList<>();

		// The provider decides for the whole set at once, not for each language.
		if (!SUPPORT_PROVIDER.isCommentClassificationSupported(languagesInUse)) {
			// "Commented-out code" in "Bad Practice" is deleted only on this branch.
			migrations.add(new ConfigurationOptionDeletion("Commented-out code", "Bad Practice"));
		}

		// When classification is supported, the list stays empty and the JsonMigrator receives no
		// steps.
		return new JsonMigrator(migrations);
	}
}
