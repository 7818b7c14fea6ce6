/*
 * Converts older system-variable settings of an analysis profile into lists of system methods. For
 * each of two rule areas, usage and control flow, doMigrateJson reads a system-field option and a
 * context-method option, normalises both to uppercase sets, derives the method list in
 * mappedConfig and writes it back under a new option name.
 */
package com.melnevo.migration.impl.analysis_profile.v216;

import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionMigrationBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.JsonNodeFactory;
import tools.jackson.databind.node.ObjectNode;

public class V216ConsiderPreviousSystemVariableConfig extends ConfigurationOptionMigrationBase {

	/** Maps previously configured system fields to the corresponding system methods. */
	private static final Map<String, String> CONFIG_MAPPING = Map.of(
			"MANDT", "GET_CLIENT",
			"HOST", "GET_HOST_NAME",
			"SYSID", "GET_INSTANCE_NAME",
			"UNAME", "GET_USER_NAME"
	);

	public V216ConsiderPreviousSystemVariableConfig() {
		super("Usage of system variables - relevant system variables", "Usage of System Fields");
	}

	@Override
	protected void doMigrateJson(ObjectNode analysisProfile) {
		// Uppercasing makes the lookups case-insensitive, so a stored value of host still matches
		// the HOST key of CONFIG_MAPPING.
		Set<String> prevUsageSystemFieldConfig = asUppercaseSet(options.get("Usage of system variables - relevant system variables"));
		Set<String> prevUsageContextMethodConfig = asUppercaseSet(options.get("Usage of system variables - relevant context info methods"));
		List<String> newUsageSystemMethodConfig = mappedConfig(prevUsageSystemFieldConfig, prevUsageContextMethodConfig);

		Set<String> prevControlSystemFieldConfig = asUppercaseSet(options.get("Control flow depending on system variables - relevant system variables"));
		Set<String> prevControlContextMethodConfig = asUppercaseSet(options.get("Control flow depending on system variables - relevant context info methods"));
		List<String> newControlSystemMethodConfig = mappedConfig(prevControlSystemFieldConfig, prevControlContextMethodConfig);

		JsonNodeFactory factory = JsonNodeFactory.instance;
		// Each list is joined into one text value with the same multi-value delimiter that
		// asUppercaseSet splits the old options on, escaping entries as the helper requires.
		options.set("Usage of system variables - relevant system methods", factory.textNode(StringUtils.concatWithEscapeCharacter(newUsageSystemMethodConfig, CollectionUtils.MULTI_VALUE_DELIMITER)));
		options.set("Control flow depending on system variables - relevant system methods", factory.textNode(StringUtils.concatWithEscapeCharacter(newControlSystemMethodConfig, CollectionUtils.MULTI_VALUE_DELIMITER)));
	}

	private static Set<String> asUppercaseSet(JsonNode configNode) {
		// A missing option becomes a one-entry set that matches no mapping key and no GET_USER_
		// prefix, so it adds nothing to the result.
		if (configNode == null) {
			return Set.of("");
		}
		String config = configNode.asString();
		return CollectionUtils.parseMultiValueStringToList(config, true).stream()
				.map(String::toUpperCase)
				.collect(Collectors.toSet());
	}

	private static List<String> mappedConfig(Set<String> prevSystemFieldConfig, Set<String> prevContextMethodConfig) {
		List<String> newConfig = CONFIG_MAPPING.keySet().stream()
				.filter(prevSystemFieldConfig::contains)
				.map(CONFIG_MAPPING::get)
				.collect(Collectors.toCollection(ArrayList::new));
		// Beyond the direct mapping, extra methods are added: fields HOST and UNAME with method
		// GET_USER_ALIAS give GET_HOST_NAME and GET_USER_NAME from the map, then GET_ALIAS_USER,
		// GET_INSTANCE_NAME and a second GET_USER_NAME, which distinct drops, ending sorted as
		// GET_ALIAS_USER, GET_HOST_NAME, GET_INSTANCE_NAME, GET_USER_NAME.
		if (prevContextMethodConfig.contains("GET_USER_ALIAS")) {
			newConfig.add("GET_ALIAS_USER");
		}
		if (prevSystemFieldConfig.contains("HOST")) {
			newConfig.add("GET_INSTANCE_NAME");
		}
		if (prevContextMethodConfig.stream().anyMatch(s -> s.startsWith("GET_USER_"))) {
			newConfig.add("GET_USER_NAME");
		}
		return newConfig.stream().distinct().sorted().toList();
	}
}
