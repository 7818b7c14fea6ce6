package com.melnevo.migration.impl.analysis_profile.v232;

import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.migration.analysis_profile.AnalysisProfileMigrationUtils;

import eu.galriro.check.framework.core.EFindingEnablement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;

import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.JsonNodeFactory;
import tools.jackson.databind.node.ObjectNode;

/**
 * Replaces all occurrences of the options that are now being merged with the IDs of the new check. If multiple old ids
 * that are being merged map to the same new ID, then we have to decide which option takes precedence.
 */
class CodeInspectorCheckMerge implements IJsonMigration {

	/**
	 * Tab-separated table; column 2 (New Category) is read but never used.
	 */
	private static final String MAP_RESOURCE = "/META-INF/migrations/code-inspector/merge-check-ids.v232.tsv";
	private static final String MAP_HEADER = "Old ID" + '\t' + "New ID" + '\t' + "New Category" + '\t' + "New Group";
	/**
	 * Used whenever merged old options disagree on their enablement.
	 */
	private static final String MERGED_AUTO_ENABLEMENT = EFindingEnablement.AUTO.name();

	/**
	 * Maps the old ID to new ID and the group.
	 */
	private static final Map<String, MergeTarget> OLD_TO_NEW = loadMap();

	/**
	 * Mutable accumulator for the enablements of all old options that are merged into one new ID.
	 */
	private static final class MergedCheck {
		/**
		 * The first source's quality indicator is kept so that a missing group can be created next
		 * to where the old option lived.
		 */
		private final String newId;
		private final String group;
		private final ObjectNode sourceQualityIndicator;
		private String enablement;

		private MergedCheck(String newId, String group, ObjectNode sourceQualityIndicator) {
			this.newId = newId;
			this.group = group;
			this.sourceQualityIndicator = sourceQualityIndicator;
		}

		/**
		 * Equal values compare case-insensitively after stripping; any disagreement gives AUTO,
		 * e.g. "on" and "off" give AUTO, while "ON" and "on" keep "ON".
		 */
		private void mergeEnablement(String messageEnablement) {
			String stripped = messageEnablement.strip();
			if (enablement == null) {
				enablement = stripped;
			} else if (!enablement.equalsIgnoreCase(stripped)) {
				enablement = MERGED_AUTO_ENABLEMENT;
			}
		}
	}

	@Override
	public void migrateJson(ObjectNode analysisProfile) {
		// Profiles without quality indicators have nothing to merge.
		if (!analysisProfile.has("qualityIndicators")) {
			return;
		}

		ArrayNode qualityIndicators = (ArrayNode) analysisProfile.get("qualityIndicators");

		// gather enablement information for each old -> new ID mapping
		Map<String, MergedCheck> mergedChecks = collectAndRemoveOldOptions(qualityIndicators);

		// Returning here means empty groups that were already in the profile are left alone.
		if (mergedChecks.isEmpty()) {
			// no options to migrate
			return;
		}

		// now add the new ID to the determined group
		for (MergedCheck mergedCheck : mergedChecks.values()) {
			// An existing group with this name is reused, in any quality indicator, before a new
			// one is created.
			ObjectNode group = getOrCreateGroup(analysisProfile, mergedCheck);
			((ObjectNode) group.get("options")).put(mergedCheck.newId, mergedCheck.enablement);
		}

		// Runs after the new IDs are added, so groups emptied by removing old options but refilled
		// are kept.
		removeEmptyGroups(qualityIndicators);
	}

	/**
	 * Collects (but does not add yet) information about the old -> new ID mapping in the quality indicators and removes
	 * them from the options. Returns a map from the new ID to a {@link MergedCheck} object.
	 */
	private static Map<String, MergedCheck> collectAndRemoveOldOptions(ArrayNode qualityIndicators) {
		// Keyed by new ID; the insertion order keeps the order of added options stable across
		// runs.
		Map<String, MergedCheck> mergedChecks = new LinkedHashMap<>();
		for (int i = 0; i < qualityIndicators.size(); i++) {
			ObjectNode qualityIndicator = (ObjectNode) qualityIndicators.get(i);
			if (!qualityIndicator.has("groups")) {
				continue;
			}

			ArrayNode groups = (ArrayNode) qualityIndicator.get("groups");
			for (int j = 0; j < groups.size(); j++) {
				// Every group is expected to have an "options" object.
				var options = (ObjectNode) groups.get(j).get("options");
				collectAndRemoveOldOptionsFromGroup(qualityIndicator, options, mergedChecks);
			}
		}
		return mergedChecks;
	}

	private static void collectAndRemoveOldOptionsFromGroup(
			ObjectNode qualityIndicator,
			ObjectNode options,
			Map<String, MergedCheck> mergedChecks) {
		// need to copy the property name list first, to not modify during iteration
		for (String optionName : new ArrayList<>(options.propertyNames())) {
			MergeTarget target = OLD_TO_NEW.get(optionName);
			if (target == null) {
				continue;
			}

			// The first occurrence decides the group and source indicator of the new ID; later
			// occurrences only merge their enablement.
			MergedCheck mergedCheck = mergedChecks.computeIfAbsent(target.newId(),
					id -> new MergedCheck(id, target.group(), qualityIndicator));
			mergedCheck.mergeEnablement(options.get(optionName).asText());

			options.remove(optionName);
		}
	}

	/**
	 * Returns the existing group with the name {@code mergedCheck.group}, or creates a new group with that name.
	 */
	private static ObjectNode getOrCreateGroup(ObjectNode analysisProfile, MergedCheck mergedCheck) {
		var existingGroup = AnalysisProfileMigrationUtils.getAnalysisGroup(analysisProfile, mergedCheck.group);
		if (existingGroup != null) {
			return existingGroup;
		}

		return createGroup(mergedCheck.sourceQualityIndicator, mergedCheck.group);
	}

	/**
	 * Creates a new group with the specified name in the given quality indicator.
	 */
	private static ObjectNode createGroup(ObjectNode qualityIndicator, String groupName) {
		// A quality indicator whose groups were all absent gets a fresh groups array.
		if (!qualityIndicator.has("groups")) {
			qualityIndicator.set("groups", JsonNodeFactory.instance.arrayNode());
		}

		ObjectNode group = JsonNodeFactory.instance.objectNode();
		group.put("name", groupName);
		group.set("options", JsonNodeFactory.instance.objectNode());
		((ArrayNode) qualityIndicator.get("groups")).add(group);
		return group;
	}

	private static void removeEmptyGroups(ArrayNode qualityIndicators) {
		for (int i = 0; i < qualityIndicators.size(); i++) {
			ObjectNode qualityIndicator = (ObjectNode) qualityIndicators.get(i);
			if (!qualityIndicator.has("groups")) {
				continue;
			}

			ArrayNode groups = (ArrayNode) qualityIndicator.get("groups");
			// Iterates backwards so that removing a group does not shift the indices still to be
			// visited.
			for (int j = groups.size() - 1; j >= 0; j--) {
				var options = groups.get(j).get("options");
				if (!options.isEmpty()) {
					continue;
				}

				groups.remove(j);
			}
		}
	}

	/**
	 * Loads the map of old IDs to their merge targets from the TSV file.
	 */
	private static Map<String, MergeTarget> loadMap() {
		Map<String, MergeTarget> map = new HashMap<>();

		// Loaded once when the class is initialised; a bad header stops class initialisation.
		List<String> lines = Resource.of(CodeInspectorCheckMerge.class, MAP_RESOURCE).getLines();
		CCSMAssert.isTrue(!lines.isEmpty() && lines.get(0).equals(MAP_HEADER),
				"TSV header of " + MAP_RESOURCE + " is not as expected: " + MAP_HEADER);

		for (int i = 1; i < lines.size(); i++) {
			if (StringUtils.isEmpty(lines.get(i))) {
				continue;
			}

			// Each line must have at least four columns, or reading column 4 fails.
			String[] columns = lines.get(i).split("\t");
			// A repeated old ID is mapped by its last line.
			map.put(columns[0].strip(), new MergeTarget(columns[1].strip(), columns[3].strip()));
		}
		return map;
	}

	private record MergeTarget(String newId, String group) {
	}
}
