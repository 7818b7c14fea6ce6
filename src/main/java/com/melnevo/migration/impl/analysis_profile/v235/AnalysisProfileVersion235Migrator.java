/*
 * Builds the version 235 profile migration in two phases. First, getMigrator parses the profile
 * text once to find which old groups exist and which options they hold. It then queues migrations
 * that later act on a profile ObjectNode. A group merge queues three kinds of step: one creates
 * the target group under a named quality indicator, one overwriting replacement is added per
 * option of the old group, and a last step drops the old group once it is empty. Other queued
 * steps replace or delete single check options and drop an empty NOT_CLASSIFIED quality indicator.
 */
package com.melnevo.migration.impl.analysis_profile.v235;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.migration.analysis_profile.AnalysisProfileMigrationUtils;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionDeletion;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionMigrationBase;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionReplacement;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.jspecify.annotations.NonNull;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.JsonNodeFactory;
import tools.jackson.databind.node.ObjectNode;

public class AnalysisProfileVersion235Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	private static final String NAME_PROPERTY = "name";
	private static final String GROUPS_PROPERTY = "groups";
	private static final String OPTIONS_PROPERTY = "options";

	private static final String METHOD_LENGTH_GROUP = "Method Length";
	private static final String STRUCTURE_QUALITY_INDICATOR = "Structure";
	private static final String RUNTIME_PERFORMANCE_GROUP = "Runtime Performance";
	private static final String EFFICIENCY_QUALITY_INDICATOR = "Efficiency";
	private static final String CORRECTNESS_QUALITY_INDICATOR = "Correctness";

	/**
	 * Each id gets a replacement that uses the same id in both id positions and changes only the
	 * group argument.
	 */
	private static final List<String> CODE_DUPLICATION_CHECK_IDS = List.of("java:S4144", "kotlin:S4144",
			"php:S4144", "S4144");
	/**
	 * Used both as the group argument of the coverage check deletions and as the quality indicator
	 * name that removeEmptyNotClassifiedQualityIndicator matches.
	 */
	private static final String NOT_CLASSIFIED = "NOT_CLASSIFIED";
	private static final List<String> CODE_PAL_COVERAGE_CHECK_IDS = List.of("Y_CHECK_BRANCH_COVERAGE",
			"Y_CHECK_PROCEDURE_COVERAGE", "Y_CHECK_STATEMENT_COVERAGE");

	private static final String ERROR_PRONE_PRACTICE_GROUP = "Error-prone Practice";
	private static final String ERROR_PRONE_PRACTICES_GROUP = "Error-prone Practices";
	private static final String ANGULAR_BUTTON_HAS_TYPE_CHECK_ID = "@angular-eslint/template/button-has-type";
	private static final String MONITOR_STYLE_WAIT_CHECK_ID = "Using monitor style wait methods on util.concurrent abstraction";

	@Override
	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_235;
	}

	@Override
	public @NonNull JsonMigrator getMigrator(String profileContent, EAnalysisProfileVersion.Context context)
			throws MigrationException {
		// This parsed copy is only read, to plan the group merges; the queued migrations work on
		// whatever profile they are later given.
		ObjectNode analysisProfile = AnalysisProfileMigrationUtils.getAnalysisProfileObjectNode(profileContent);

		List<IJsonMigration> migrations = new ArrayList<>();
		addGroupMerge(migrations, analysisProfile, "Function Length", METHOD_LENGTH_GROUP, STRUCTURE_QUALITY_INDICATOR);
		addGroupMerge(migrations, analysisProfile, "Method/Function Length", METHOD_LENGTH_GROUP, STRUCTURE_QUALITY_INDICATOR);
		addGroupMerge(migrations, analysisProfile, "Performance", RUNTIME_PERFORMANCE_GROUP, EFFICIENCY_QUALITY_INDICATOR);

		migrations.add(new ConfigurationOptionReplacement("cqse.hism.himl_0004", "Finding Suppression",
				"cqse.hism.himl_0004", "Explicit Findings Management"));

		CODE_DUPLICATION_CHECK_IDS.forEach(checkId -> migrations.add(new ConfigurationOptionReplacement(checkId,
				"Code Duplication/Clones", checkId, "Code Clones")));
		CODE_PAL_COVERAGE_CHECK_IDS.forEach(checkId -> migrations.add(new ConfigurationOptionDeletion(checkId,
				NOT_CLASSIFIED)));
		// Placed after the coverage deletions in the list, so that the indicator check comes after
		// the steps that may empty it.
		migrations.add(AnalysisProfileVersion235Migrator::removeEmptyNotClassifiedQualityIndicator);

		addGroupMerge(migrations, analysisProfile, ERROR_PRONE_PRACTICE_GROUP, ERROR_PRONE_PRACTICES_GROUP, CORRECTNESS_QUALITY_INDICATOR);
		migrations.add(new ConfigurationOptionReplacement(ANGULAR_BUTTON_HAS_TYPE_CHECK_ID, "Possible Bug",
				ANGULAR_BUTTON_HAS_TYPE_CHECK_ID, "Possible Bugs"));
		migrations.add(new ConfigurationOptionReplacement(MONITOR_STYLE_WAIT_CHECK_ID,
				"Xcon", MONITOR_STYLE_WAIT_CHECK_ID, "Concurrency"));

		return new JsonMigrator(migrations);
	}

	/**
	 * Adds nothing when the parsed profile has no group of the old name. Otherwise it appends
	 * three kinds of step in order. First, a step creates the target group. Next comes one
	 * replacement, with OVERWRITE as the conflict strategy, for each option name of every old
	 * group. Last, a step removes old groups left without options. Option names come from the
	 * parse in getMigrator, so an option that appears only at migration time gets no replacement.
	 */
	private static void addGroupMerge(List<IJsonMigration> migrations, ObjectNode analysisProfile,
									  String oldGroupName, String newGroupName, String qualityIndicatorName) {
		List<ObjectNode> oldGroups = AnalysisProfileMigrationUtils.getAnalysisGroups(analysisProfile, oldGroupName);
		if (oldGroups.isEmpty()) {
			return;
		}

		migrations.add(profile -> ensureGroupExists(profile, newGroupName, qualityIndicatorName));
		for (ObjectNode oldGroup : oldGroups) {
			// path yields a missing node for a group without options. Its propertyNames is empty,
			// so such a group adds no replacement.
			for (String option : oldGroup.path(OPTIONS_PROPERTY).propertyNames()) {
				migrations.add(new ConfigurationOptionReplacement(option, oldGroupName, option, newGroupName,
						ConfigurationOptionMigrationBase.EConflictResolutionStrategy.OVERWRITE));
			}
		}
		migrations.add(profile -> removeEmptyGroups(profile, oldGroupName));
	}

	/**
	 * Does nothing if the profile has no quality indicators array or if getAnalysisGroup already
	 * finds the group, so several merges into one target create it only once. Otherwise the group
	 * is appended with an empty options object. It goes into the groups of the quality indicator
	 * with that name, which is created first if missing.
	 */
	private static void ensureGroupExists(ObjectNode analysisProfile, String groupName, String qualityIndicatorName) {
		ArrayNode qualityIndicators = AnalysisProfileMigrationUtils.getQualityIndicators(analysisProfile);
		if (qualityIndicators == null
				|| AnalysisProfileMigrationUtils.getAnalysisGroup(analysisProfile, groupName) != null) {
			return;
		}

		ObjectNode newGroup = getOrCreateGroups(getOrCreateQualityIndicator(qualityIndicators, qualityIndicatorName)).addObject();
		newGroup.put(NAME_PROPERTY, groupName);
		newGroup.putObject(OPTIONS_PROPERTY);
	}

	/**
	 * In every quality indicator, removes each group with this name whose options are empty or
	 * absent; a group that still holds options stays.
	 */
	private static void removeEmptyGroups(ObjectNode analysisProfile, String groupName) {
		ArrayNode qualityIndicators = AnalysisProfileMigrationUtils.getQualityIndicators(analysisProfile);
		if (qualityIndicators == null) {
			return;
		}

		for (JsonNode qualityIndicator : qualityIndicators) {
			getGroups(qualityIndicator).removeIf(group -> groupName.equals(group.path(NAME_PROPERTY).asString())
					&& group.path(OPTIONS_PROPERTY).isEmpty());
		}
	}

	/**
	 * The first indicator with a matching name wins. A new indicator gets the name and an empty
	 * options object, but no groups array.
	 */
	private static ObjectNode getOrCreateQualityIndicator(ArrayNode qualityIndicators, String name) {
		for (JsonNode qualityIndicator : qualityIndicators) {
			if (name.equals(qualityIndicator.path(NAME_PROPERTY).asString())) {
				return CCSMAssert.checkedCast(qualityIndicator, ObjectNode.class);
			}
		}

		ObjectNode newQualityIndicator = qualityIndicators.addObject();
		newQualityIndicator.put(NAME_PROPERTY, name);
		newQualityIndicator.putObject(OPTIONS_PROPERTY);
		return newQualityIndicator;
	}

	/**
	 * Returns a fresh, detached array when the indicator has no groups. Callers can then iterate
	 * or call removeIf without a null check and without adding anything to the profile.
	 */
	private static ArrayNode getGroups(JsonNode qualityIndicator) {
		if (qualityIndicator.has(GROUPS_PROPERTY)) {
			return CCSMAssert.checkedCast(qualityIndicator.get(GROUPS_PROPERTY), ArrayNode.class);
		}

		return JsonNodeFactory.instance.arrayNode();
	}

	private static ArrayNode getOrCreateGroups(ObjectNode qualityIndicator) {
		if (qualityIndicator.has(GROUPS_PROPERTY)) {
			return CCSMAssert.checkedCast(qualityIndicator.get(GROUPS_PROPERTY), ArrayNode.class);
		}

		return qualityIndicator.putArray(GROUPS_PROPERTY);
	}

	/**
	 * Removes at most the first NOT_CLASSIFIED indicator whose groups are empty or absent.
	 * Returning right after remove means the loop never walks the shifted indices.
	 */
	private static void removeEmptyNotClassifiedQualityIndicator(ObjectNode analysisProfile) {
		ArrayNode qualityIndicators = AnalysisProfileMigrationUtils.getQualityIndicators(analysisProfile);
		if (qualityIndicators == null) {
			return;
		}

		for (int i = 0; i < qualityIndicators.size(); i++) {
			if (NOT_CLASSIFIED.equals(qualityIndicators.get(i).path(NAME_PROPERTY).asString())
					&& qualityIndicators.get(i).path(GROUPS_PROPERTY).isEmpty()) {
				qualityIndicators.remove(i);
				return;
			}
		}
	}

}
