/*
 * Rewrites the in-use options of every analysis group so that any value equal to an
 * EFindingEnablement constant name, ignoring case, is stored in upper case, then returns the
 * edited profile tree as the known result. Each group's options are read as a string map, edited,
 * and written back over its "options" node.
 */
package com.melnevo.migration.impl.analysis_profile.v175;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigrator;
import com.melnevo.core.migration.JsonMigratorWithKnownResult;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.migration.analysis_profile.AnalysisProfileMigrationUtils;
import com.melnevo.migration.version.EAnalysisProfileVersion;
import com.melnevo.migration.version.EAnalysisProfileVersion.Context;

import eu.galriro.check.framework.core.EFindingEnablement;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.util.JsonUtils;
import org.intellij.lang.annotations.Language;
import org.jspecify.annotations.NonNull;

import tools.jackson.databind.node.ObjectNode;

/**
 * Migrates analysis profiles of version 175. Uppercases configuration option
 * values that match the name of a finding enablement, ignoring case.
 *
 */
public class AnalysisProfileVersion175Migrator implements IJsonFileMigrator<Context> {

	public IJsonFileVersion<Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_175;
	}

	@Override
	public @NonNull IJsonMigrator getMigrator(@Language("JSON") String originalJsonString, Context context)
			throws MigrationException {
		ObjectNode rootNode = AnalysisProfileMigrationUtils.getAnalysisProfileObjectNode(originalJsonString);
		List<ObjectNode> analysisGroups = AnalysisProfileMigrationUtils.getAnalysisGroups(rootNode);
		for (ObjectNode analysisGroup : analysisGroups) {
			Map<String, String> options = AnalysisProfileMigrationUtils.getOptionsInUse(analysisGroup);
			// uppercase values that name a finding enablement
			options.forEach((option, optionValue) -> {
				// A null value never matches, because equalsIgnoreCase returns false for null, so
				// it is never uppercased; each put reuses a key from the iteration.
				boolean optionIsFindingEnablement = Arrays.stream(EFindingEnablement.values())
						.anyMatch(enablement -> enablement.name().equalsIgnoreCase(optionValue));
				if (optionIsFindingEnablement) {
					options.put(option, optionValue.toUpperCase());
				} else {
					options.put(option, optionValue);
				}
			});

			// The group's whole "options" object is replaced by the converted map, so afterwards
			// it holds exactly the map's entries.
			analysisGroup.set("options", JsonUtils.getJsonMapper().valueToTree(options));
		}
		// The tree is returned even when no value changed, so this version never yields a no-op
		// migrator.
		return new JsonMigratorWithKnownResult(rootNode);
	}
}
