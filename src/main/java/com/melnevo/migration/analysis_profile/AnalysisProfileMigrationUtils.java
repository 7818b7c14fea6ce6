package com.melnevo.migration.analysis_profile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.util.JsonUtils;

import com.melnevo.core.migration.IJsonMigrator;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.core.migration.MigrationException;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonParser;
import tools.jackson.core.JsonToken;
import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.JsonNodeFactory;
import tools.jackson.databind.node.ObjectNode;

/**
 * Reads and changes analysis profiles in their JSON form (as stored, before they are migrated to the current
 * version): the profile has a name, "languages", "tools" and "options"; its "qualityIndicators" have "options" and
 * "groups" (analysis groups) with "options" again.
 */
public final class AnalysisProfileMigrationUtils {

	/** The property of the option values (by option name) of a profile, quality indicator or analysis group. */
	public static final String OPTIONS_PROPERTY = "options";

	/** The property of the quality indicators of a profile. */
	public static final String QUALITY_INDICATORS_PROPERTY = "qualityIndicators";

	/** The property of the analysis groups of a quality indicator. */
	public static final String GROUPS_PROPERTY = "groups";

	/** The property of the name of a profile, quality indicator or analysis group. */
	public static final String NAME_PROPERTY = "name";

	/** The (legacy) property whose duplicates {@link #mergeDuplicateCodeClonesGroups(String)} merges. */
	private static final String CODE_CLONES_GROUPS_PROPERTY = "code_clones_groups";

	private AnalysisProfileMigrationUtils() {
		// utility class
	}

	/** Parses the JSON of an analysis profile. */
	public static ObjectNode getAnalysisProfileObjectNode(String json) throws MigrationException {
		JsonNode node;
		try {
			node = JsonUtils.getJsonMapper().readTree(json);
		} catch (JacksonException e) {
			throw new MigrationException("Could not parse the analysis profile: " + e.getMessage(), e);
		}
		if (!(node instanceof ObjectNode profile)) {
			throw new MigrationException("The analysis profile is no JSON object.");
		}
		return profile;
	}

	/** Returns the name of the analysis profile of the given JSON (plain, or the payload of a versioned container). */
	public static String getAnalysisProfileName(String json) throws MigrationException {
		ObjectNode profile = getAnalysisProfileObjectNode(json);
		JsonNode payload = profile.path("payload");
		return (payload.isObject() ? payload : profile).path(NAME_PROPERTY).asString();
	}

	/** Returns the names of the languages the analysis profile of the given JSON uses. */
	public static Set<String> getLanguagesInUseJson(String json) throws MigrationException {
		return getPropertiesFromProfile(getAnalysisProfileObjectNode(json), "languages");
	}

	/** Returns the names of the tools the analysis profile of the given JSON uses. */
	public static Set<String> getToolsInUseJson(String json) throws MigrationException {
		return getPropertiesFromProfile(getAnalysisProfileObjectNode(json), "tools");
	}

	/** Returns the values of the given array property of the profile (empty if it has none). */
	public static Set<String> getPropertiesFromProfile(ObjectNode analysisProfile, String property) {
		Set<String> values = new LinkedHashSet<>();
		for (JsonNode value : analysisProfile.path(property)) {
			values.add(value.asString());
		}
		return values;
	}

	/** Returns the quality indicators of the profile, or null if it has none. */
	public static @Nullable ArrayNode getQualityIndicators(ObjectNode analysisProfile) {
		if (analysisProfile.get(QUALITY_INDICATORS_PROPERTY) instanceof ArrayNode qualityIndicators) {
			return qualityIndicators;
		}
		return null;
	}

	/** Returns the analysis groups of all quality indicators of the profile. */
	public static List<ObjectNode> getAnalysisGroups(ObjectNode analysisProfile) {
		List<ObjectNode> groups = new ArrayList<>();
		ArrayNode qualityIndicators = getQualityIndicators(analysisProfile);
		if (qualityIndicators == null) {
			return groups;
		}
		for (JsonNode qualityIndicator : qualityIndicators) {
			for (JsonNode group : qualityIndicator.path(GROUPS_PROPERTY)) {
				if (group instanceof ObjectNode groupObject) {
					groups.add(groupObject);
				}
			}
		}
		return groups;
	}

	/** Returns the analysis groups of the given name (of all quality indicators) of the profile. */
	public static List<ObjectNode> getAnalysisGroups(ObjectNode analysisProfile, String groupName) {
		return getAnalysisGroups(analysisProfile).stream()
				.filter(group -> groupName.equals(group.path(NAME_PROPERTY).asString())).toList();
	}

	/** Returns the analysis groups of the profile by name; of several groups of the same name the first one. */
	public static Map<String, ObjectNode> getAnalysisGroupsByName(ObjectNode analysisProfile) {
		Map<String, ObjectNode> groupsByName = new LinkedHashMap<>();
		for (ObjectNode group : getAnalysisGroups(analysisProfile)) {
			groupsByName.putIfAbsent(group.path(NAME_PROPERTY).asString(), group);
		}
		return groupsByName;
	}

	/** Returns the first analysis group of the given name of the profile, or null if it has none. */
	public static @Nullable ObjectNode getAnalysisGroup(ObjectNode analysisProfile, String groupName) {
		List<ObjectNode> groups = getAnalysisGroups(analysisProfile, groupName);
		if (groups.isEmpty()) {
			return null;
		}
		return groups.getFirst();
	}

	/**
	 * Returns a (modifiable) copy of the option values by option name of the given profile, quality indicator or
	 * analysis group.
	 */
	public static Map<String, String> getOptionsInUse(ObjectNode configurableObject) {
		Map<String, String> options = new LinkedHashMap<>();
		for (Map.Entry<String, JsonNode> option : configurableObject.path(OPTIONS_PROPERTY).properties()) {
			options.put(option.getKey(), option.getValue().asString());
		}
		return options;
	}

	/** Returns the value of the option in the analysis group of the given name, or null if it is not set. */
	public static @Nullable String getOptionValue(String json, String groupName, String optionName)
			throws MigrationException {
		ObjectNode group = getAnalysisGroup(getAnalysisProfileObjectNode(json), groupName);
		if (group == null) {
			return null;
		}
		return getOptionsInUse(group).get(optionName);
	}

	/**
	 * Returns a migrator that removes the given tool from the tools of the profile of the given JSON, or one that
	 * changes nothing if the profile doesn't use the tool.
	 */
	public static IJsonMigrator createToolRemovingMigrator(String json, String toolName) throws MigrationException {
		if (!getToolsInUseJson(json).contains(toolName)) {
			return JsonMigrator.NO_OP_MIGRATOR;
		}
		return new JsonMigrator(profile -> {
			ArrayNode remainingTools = JsonNodeFactory.instance.arrayNode();
			for (JsonNode tool : profile.path("tools")) {
				if (!toolName.equals(tool.asString())) {
					remainingTools.add(tool);
				}
			}
			profile.set("tools", remainingTools);
		});
	}

	/**
	 * Merges the entries of duplicate "code_clones_groups" arrays of the same JSON object (which a JSON parser would
	 * otherwise reduce to the last one) into one array and returns the resulting JSON.
	 */
	public static String mergeDuplicateCodeClonesGroups(String json) throws MigrationException {
		try (JsonParser parser = JsonUtils.getJsonMapper().createParser(json)) {
			parser.nextToken();
			JsonNode merged = readMergingCodeClonesGroups(parser);
			return JsonUtils.getJsonMapper().writeValueAsString(merged);
		} catch (JacksonException e) {
			throw new MigrationException("Could not parse the analysis profile: " + e.getMessage(), e);
		}
	}

	/** Reads the value at the current token, merging duplicate "code_clones_groups" arrays of objects. */
	private static JsonNode readMergingCodeClonesGroups(JsonParser parser) {
		if (parser.currentToken() == JsonToken.START_OBJECT) {
			ObjectNode object = JsonNodeFactory.instance.objectNode();
			while (parser.nextToken() == JsonToken.PROPERTY_NAME) {
				String name = parser.currentName();
				parser.nextToken();
				JsonNode value = readMergingCodeClonesGroups(parser);
				if (CODE_CLONES_GROUPS_PROPERTY.equals(name) && object.get(name) instanceof ArrayNode existing
						&& value instanceof ArrayNode additional) {
					existing.addAll(additional);
				} else {
					object.set(name, value);
				}
			}
			return object;
		}
		if (parser.currentToken() == JsonToken.START_ARRAY) {
			ArrayNode array = JsonNodeFactory.instance.arrayNode();
			while (parser.nextToken() != JsonToken.END_ARRAY) {
				array.add(readMergingCodeClonesGroups(parser));
			}
			return array;
		}
		// the value is read in the middle of the document, so the tokens after it are no trailing tokens
		return JsonUtils.getJsonMapper().readerFor(JsonNode.class)
				.without(DeserializationFeature.FAIL_ON_TRAILING_TOKENS).readValue(parser);
	}
}
