/*
 * Cleans the "Test identification patterns" option of version 180 analysis profiles. It keeps only
 * the pairs whose second value compiles as a regex with at least one capturing group. The profile
 * is parsed into an ObjectNode and its options are read into a map. The option is rewritten in
 * that map, and the whole map is written back under "options". A migrator carrying that known
 * result is then returned. Profiles without the option get the no-op migrator.
 */
package com.melnevo.migration.impl.analysis_profile.v180;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.StringValuePairListOptionDescriptor;
import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigrator;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.core.migration.JsonMigratorWithKnownResult;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.migration.analysis_profile.AnalysisProfileMigrationUtils;
import com.melnevo.migration.version.EAnalysisProfileVersion;
import com.melnevo.migration.version.EAnalysisProfileVersion.Context;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.intellij.lang.annotations.Language;
import org.jspecify.annotations.NonNull;

import tools.jackson.databind.node.ObjectNode;

public class AnalysisProfileVersion180Migrator implements IJsonFileMigrator<Context> {

	@Override
	public IJsonFileVersion<Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_180;
	}

	@Override
	public @NonNull IJsonMigrator getMigrator(@Language("JSON") String json, Context context)
			throws MigrationException {
		ObjectNode profile = AnalysisProfileMigrationUtils.getAnalysisProfileObjectNode(json);
		Map<String, String> options = AnalysisProfileMigrationUtils.getOptionsInUse(profile);

		String optionName = "Test identification patterns";
		String testIdentificationPatterns = options.get(optionName);
		if (testIdentificationPatterns == null) {
			return JsonMigrator.NO_OP_MIGRATOR;
		}

		try {
			PairList<String, String> patterns = StringValuePairListOptionDescriptor
					.parseFromString(testIdentificationPatterns);
			// Example: pairs (a, "Test(\\w+)") and (b, "Test.*") keep only the first, and (c, "(")
			// is dropped because it does not compile.
			patterns = patterns.stream().filter(pattern -> isValidTestExtractionPattern(pattern.getSecond()))
					.collect(PairList.toPairList());
			options.put(optionName, StringValuePairListOptionDescriptor.getValueAsString(patterns));
		} catch (ProjectConfigurationException e) {
			// if we cannot parse the patterns, we just set the option to empty
			options.put(optionName, "");
		}

		// Replaces the options object with the map's contents, so every other option is written
		// back with the value it was read with.
		profile.set("options", JsonUtils.getJsonMapper().valueToTree(options));
		return new JsonMigratorWithKnownResult(profile);
	}

	/**
	 * Tests if the given pattern has at least one capturing group in it. Also ensures the pattern is valid regex
	 */
	private static boolean isValidTestExtractionPattern(String pattern) {
		try {
			Pattern compiledPattern = Pattern.compile(pattern);
			// groupCount depends only on the pattern, so an empty input is enough. Non-capturing
			// groups such as (?:x) are not counted, so "Test(?:A|B)" is rejected.
			Matcher matcher = compiledPattern.matcher("");
			if (matcher.groupCount() >= 1) {
				return true;
			}
			return false;
		} catch (PatternSyntaxException e) {
			return false;
		}
	}

}
