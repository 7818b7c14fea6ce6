package com.melnevo.index.configuration.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.MelnevoVersionContainer;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NonNull;

/**
 * Enumerates the different versions of threshold configurations. Each constant defines its own migration
 *
 * @see JsonMigrator
 * @see IJsonFileVersion
 */
@IndexValueClass
public enum EMetricThresholdConfigurationVersion implements IJsonFileVersion<Void>, MetaIndex.IMetaIndexEntry {

	/** The base configuration was still referenced in the threshold configuration */
	THRESHOLD_CONFIGURATION_VERSION_8 {
		// Version 8 has no migrator; reaching it is unsupported, and configurations still in
		// version 8 are handled by removeBaseConfigurationNameProperty instead.
		@Override
		public @NonNull JsonMigrator getMigrator(String json, Void args) {
			throw new UnsupportedOperationException();
		}
	},

	/** The base configuration is inlined into the configuration */
	THRESHOLD_CONFIGURATION_VERSION_9;

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The last declared constant is the current version, so a new version must be appended at the
	 * end of the enum.
	 */
	public static final EMetricThresholdConfigurationVersion CURRENT_VERSION = EMetricThresholdConfigurationVersion
			.values()[EMetricThresholdConfigurationVersion.values().length - 1];

	/**
	 * Default for constants without their own body; version 9 gets a migrator that changes
	 * nothing.
	 */
	@Override
	public @NonNull JsonMigrator getMigrator(String json, Void args) {
		return JsonMigrator.NO_OP_MIGRATOR;
	}

	/**
	 * If the given configuration is still in version 8 and references a base configuration, inlines the thresholds of
	 * all transitively referenced base configurations into its metricThresholdGroupList and returns the resulting
	 * JSON. Groups are matched by name; thresholds are matched by custom name (or name) and those of the derived
	 * configuration replace those of its bases. Otherwise the JSON is returned unchanged.
	 */
	public static String removeBaseConfigurationNameProperty(ObjectNode jsonData, String payloadReadableName,
															 Map<String, ObjectNode> jsonDataByThresholdConfigName) throws MigrationException {
		// Serialized once so the version can be read and the unchanged JSON returned without a
		// second conversion.
		String json = jsonData.toString();
		// A configuration without a readable version fails with MigrationException, and the
		// message carries the full JSON.
		EMetricThresholdConfigurationVersion currentVersion = MelnevoVersionContainer
				.extractVersion(json, EMetricThresholdConfigurationVersion.class)
				.orElseThrow(() -> new MigrationException(
						MelnevoVersionContainer.createInvalidVersionErrorMessage(payloadReadableName) + json));
		// Only version 8 configurations that still name a base are rewritten; a version 8
		// configuration without a base is passed through as is.
		if (currentVersion == THRESHOLD_CONFIGURATION_VERSION_8 && jsonData.has("baseConfigurationName")) {
			return inlineBaseConfigurations(jsonData, jsonDataByThresholdConfigName).toString();
		} else {
			return json;
		}
	}

	/**
	 * Mutates and returns the given node. The map is expected to hold the configuration itself
	 * under its own name, because the merge loop looks up every collected name, including the
	 * first.
	 */
	private static ObjectNode inlineBaseConfigurations(ObjectNode configuration,
													   Map<String, ObjectNode> jsonDataByThresholdConfigName) {
		// Each name is added at the front, so iteration runs from the root base down to the given
		// configuration. For C with base B and B with base A the order is A, B, C.
		LinkedHashSet<String> configurationNames = new LinkedHashSet<>();
		configurationNames.addFirst(configuration.get("name").asText());
		JsonNode currentBaseConfigurationName = configuration.get("baseConfigurationName");
		while (currentBaseConfigurationName != null) {
			// An unknown base ends the chain; the bases found so far are still merged.
			if (!jsonDataByThresholdConfigName.containsKey(currentBaseConfigurationName.asText())) {
				LOGGER.warn("Base configuration " + currentBaseConfigurationName.asText() + " not found.");
				break;
			}
			// A repeated name means a cycle; stopping here keeps the loop from running forever.
			if (configurationNames.contains(currentBaseConfigurationName.asText())) {
				LOGGER.warn("Loop found in the base configuration hierarchy when retrieving base configuration of " +
						currentBaseConfigurationName.asText() + ".");
				break;
			}
			configurationNames.addFirst(currentBaseConfigurationName.asText());
			currentBaseConfigurationName = jsonDataByThresholdConfigName.get(currentBaseConfigurationName.asText())
					.get("baseConfigurationName");
		}

		// group name -> (threshold name -> threshold)
		LinkedHashMap<String, LinkedHashMap<String, JsonNode>> groupNameToThresholdNameMap = new LinkedHashMap<>();

		// Bases come first, so a later put with the same threshold key lets the derived
		// configuration override its base. Group and threshold order follow first insertion.
		for (String configurationName : configurationNames) {
			ObjectNode baseConfiguration = jsonDataByThresholdConfigName.get(configurationName);
			// Every configuration in the chain must have a metricThresholdGroupList, and each
			// group must have a name and a metricThresholdList; otherwise a NullPointerException
			// is thrown.
			for (JsonNode thresholdGroup : baseConfiguration.get("metricThresholdGroupList")) {
				LinkedHashMap<String, JsonNode> group = groupNameToThresholdNameMap
						.computeIfAbsent(thresholdGroup.get("name").asText(), name -> new LinkedHashMap<>());
				// Thresholds with equal keys in one group collapse to the last one read.
				for (JsonNode threshold : thresholdGroup.get("metricThresholdList")) {
					// if we don't have a custom name, just use the name
					group.put(
							(threshold.has("customName") ? threshold.get("customName") : threshold.get("name")).asText(),
							threshold);
				}
			}
		}

		// Groups are rebuilt holding only name and metricThresholdList; any other field of the
		// original groups is dropped.
		ArrayNode resolvedGroups = JsonUtils.getObjectMapper().createArrayNode();
		for (Map.Entry<String, LinkedHashMap<String, JsonNode>> groupWithName : groupNameToThresholdNameMap.entrySet()) {
			ObjectNode group = JsonUtils.getObjectMapper().createObjectNode();
			resolvedGroups.add(group);

			group.put("name", groupWithName.getKey());

			ArrayNode metricThresholdList = JsonUtils.getObjectMapper().createArrayNode();
			group.set("metricThresholdList", metricThresholdList);

			for (JsonNode threshold : groupWithName.getValue().values()) {
				metricThresholdList.add(threshold);
			}
		}

		// Replaces the group list and drops baseConfigurationName, as the bases are now inlined.
		configuration.set("metricThresholdGroupList", resolvedGroups);
		configuration.remove("baseConfigurationName");
		return configuration;
	}

}
