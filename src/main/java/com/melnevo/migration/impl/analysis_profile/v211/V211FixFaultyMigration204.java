package com.melnevo.migration.impl.analysis_profile.v211;

import com.melnevo.core.migration.CustomJsonMigrator;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.core.spi.MelnevoServiceLoader;
import com.melnevo.migration.analysis_profile.AnalysisProfileMigrationUtils;
import com.melnevo.migration.spi.IAnalysisProfileHistoryProvider;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.intellij.lang.annotations.Language;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ObjectNode;

/**
 * This migration fixes a problem in {@link EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_204}.
 * In that version, a migrated check was introduced in C but languages were filtered such that the check would only be enabled in profiles with C++.
 * This led to the check first being enabled but then automatically disabled.
 * Here, we try to find the previous state of the check enablement in all profiles once more.
 */
public class V211FixFaultyMigration204 implements CustomJsonMigrator {

	private static final String CHECK_ID = "cqse-compatible-declaration-shall-be-visible";
	private static final String CHECK_OPTION = "Excluded function names";
	private static final String ANALYSIS_GROUP_NAME = "Bad Practice";
	private static final EAnalysisProfileVersion FAULTY_MIGRATION = EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_204;
	private static final IAnalysisProfileHistoryProvider HISTORY_PROVIDER = MelnevoServiceLoader
			.loadExactlyOne(IAnalysisProfileHistoryProvider.class);

	private final GlobalStorageSystem globalStorageSystem;

	public V211FixFaultyMigration204(GlobalStorageSystem globalStorageSystem) {
		this.globalStorageSystem = globalStorageSystem;
	}

	@NonNull
	@Override
	public String migrate(@Language("JSON") String currentJson) throws MigrationException {
		String analysisProfileName = AnalysisProfileMigrationUtils.getAnalysisProfileName(currentJson);

		try {
			// Fetches every stored version of this profile by name; the history is needed because
			// the current JSON no longer holds the pre-204 state.
			List<String> history = HISTORY_PROVIDER.getProfileJsonHistory(globalStorageSystem, analysisProfileName);

			String versionBeforeFaultyMigration = findVersionBeforeFaultyMigration(history);
			// If no version before the migration was found, the profile was presumably created after the migration.
			// Thus, we don't need to do anything.
			if (versionBeforeFaultyMigration == null) {
				return currentJson;
			}

			// If the profile version before the faulty migration didn't have C and C++, it wasn't affected.
			if (!isAffectedFromFaultyMigration(versionBeforeFaultyMigration) || !checkCanBeRestored(currentJson)) {
				return currentJson;
			}

			// Store the original option values
			PairList<String, String> originalOptions = getOriginalOptionValues(versionBeforeFaultyMigration);
			// Nothing is restored if the check had no value before 204 or if it has a value now,
			// because that value was set after the faulty migration and must be kept.
			if (checkWasNotEnabledOrCorrectlyDisabledDuringMigration204(originalOptions) || checkHasBeenChangedManuallyAfterFaultyMigration(currentJson)) {
				return currentJson;
			}

			// restore check enablement and option values
			return restoreCheckEnablement(currentJson, originalOptions);
		} catch (StorageException | JsonSerializationException e) {
			throw new MigrationException(e);
		}
	}

	private static boolean checkWasNotEnabledOrCorrectlyDisabledDuringMigration204(
			PairList<String, String> originalOptions) {
		// Index 0 holds the check enablement, as added first by getOriginalOptionValues.
		String checkEnablement = originalOptions.getSecond(0);
		// Check wasn't defined previously --> we got it right the first time
		return checkEnablement == null;
	}

	private static boolean checkHasBeenChangedManuallyAfterFaultyMigration(
			@Language("JSON") String currentJson) throws MigrationException {
		// If the check is present in the current profile, it has been set manually after the faulty
		// migration, so we must not overwrite it.
		return AnalysisProfileMigrationUtils.getOptionValue(
				currentJson, ANALYSIS_GROUP_NAME, CHECK_ID) != null;
	}

	private static boolean isAffectedFromFaultyMigration(String versionBeforeFaultyMigration) throws MigrationException {
		Set<String> languagesBeforeMigration =
				AnalysisProfileMigrationUtils.getLanguagesInUseJson(versionBeforeFaultyMigration);
		// Matches the bug: the check was migrated into C but only kept when a C++-style language
		// was also present.
		return languagesBeforeMigration.contains("C") && (languagesBeforeMigration.contains("CPP") ||
				languagesBeforeMigration.contains("OBJECTIVE_CPP") || languagesBeforeMigration.contains("CPP_MS_CLI") ||
				languagesBeforeMigration.contains("OPEN_CL"));
	}

	private static boolean checkCanBeRestored(String currentJson) throws MigrationException {
		Set<String> currentLanguages =
				AnalysisProfileMigrationUtils.getLanguagesInUseJson(currentJson);
		// We only want to enable the check in C profiles, if it was disabled there automatically
		return currentLanguages.contains("C") || currentLanguages.contains("OBJECTIVE_C");
	}

	private static PairList<String, String> getOriginalOptionValues(String versionBeforeFaultyMigration) throws MigrationException {
		PairList<String, String> pairs = new PairList<>();
		String originalEnablement = AnalysisProfileMigrationUtils.getOptionValue(
				versionBeforeFaultyMigration, ANALYSIS_GROUP_NAME, CHECK_ID);
		// The enablement must stay first: checkWasNotEnabledOrCorrectlyDisabledDuringMigration204
		// reads index 0.
		pairs.add(CHECK_ID, originalEnablement);
		String originalOptionValue = AnalysisProfileMigrationUtils.getOptionValue(
				versionBeforeFaultyMigration, ANALYSIS_GROUP_NAME, CHECK_OPTION);
		// May be null if the option was never set; it is still added so that restoring writes the
		// same pair structure.
		pairs.add(CHECK_OPTION, originalOptionValue);
		return pairs;
	}

	private static @Nullable String findVersionBeforeFaultyMigration(List<String> history) throws JsonSerializationException {
		String versionBeforeFaultyMigration = null;
		for (String json : history) {
			Optional<EAnalysisProfileVersion> profileVersion = MelnevoVersionContainer.extractVersion(json, EAnalysisProfileVersion.class);
			// Ordinals are compared, so the enum constants must be declared in version order;
			// entries with no readable version are skipped.
			if (profileVersion.isPresent() && profileVersion.get().ordinal() < FAULTY_MIGRATION.ordinal()) {
				// Keeps the last history entry older than ANALYSIS_PROFILE_VERSION_204.
				// This assumes that the order of the history is
				// from oldest to newest version.
				versionBeforeFaultyMigration = json;
			}
		}
		return versionBeforeFaultyMigration;
	}

	private static String restoreCheckEnablement(@Language("JSON") String currentJson,
			PairList<String, String> optionsAndValues) throws JsonSerializationException {
		ObjectNode analysisProfile = JsonUtils.deserializeFromJson(currentJson, ObjectNode.class);
		ObjectNode analysisGroup = AnalysisProfileMigrationUtils.getAnalysisGroup(analysisProfile, ANALYSIS_GROUP_NAME);
		// If the group is missing, the profile is returned unchanged instead of creating the
		// group.
		if (analysisGroup == null) {
			return currentJson;
		}

		ObjectNode options = CCSMAssert.checkedCast(analysisGroup.get("options"), ObjectNode.class);
		if (options == null) {
			// The group may have no options object yet, so create one.
			options = new JsonMapper().createObjectNode();
			analysisGroup.set("options", options);
		}

		for (Pair<String, String> pair : optionsAndValues) {
			// A null original option value is written as an explicit JSON null, not skipped.
			options.put(pair.getFirst(), pair.getSecond());
		}
		// Re-serializes the whole profile so that only the restored options differ from the input.
		return JsonUtils.serializeToJSON(analysisProfile);
	}

}
