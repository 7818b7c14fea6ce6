package com.melnevo.index.findings.abaplint;

import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.string.StringUtils;

import eu.galriro.check.framework.core.option.EToolCheckOptionType;
import eu.galriro.check.framework.core.option.ToolCheckOption;
import tools.jackson.databind.JsonNode;

/**
 * Utilities for the options of abaplint rules. In Melnevo, an option of a rule is identified by the rule id and the
 * key of the option in the rule's configuration, joined by {@value #OPTION_SEPARATOR} (e.g. "keyword_case.style"), so
 * that option names are unique across rules.
 */
public final class ABAPLintConfigurationFileUtils {

	/** Separates the rule id and the option key in the ids of options. */
	public static final String OPTION_SEPARATOR = ".";

	private ABAPLintConfigurationFileUtils() {
	}

	/** Returns the id of the option with the key of the rule. */
	public static String prefixCheckOptionId(String checkId, String optionKey) {
		return checkId + OPTION_SEPARATOR + optionKey;
	}

	/**
	 * Returns the key of an option in the configuration of the rule, given its (possibly fully qualified, i.e.
	 * "rule#rule.key") option id.
	 */
	public static String unprefixCheckOptionId(String checkId, String optionId) {
		String id = optionId;
		int separator = id.indexOf(ToolCheckOption.ID_SEPARATOR);
		if (separator >= 0) {
			id = id.substring(separator + ToolCheckOption.ID_SEPARATOR.length());
		}
		return StringUtils.stripPrefix(id, checkId + OPTION_SEPARATOR);
	}

	/** Returns the rule id of an option id ("rule#rule.key" or "rule.key"). */
	public static String getCheckIdOfOption(String optionId) {
		int separator = optionId.indexOf(ToolCheckOption.ID_SEPARATOR);
		if (separator >= 0) {
			return optionId.substring(0, separator);
		}
		return StringUtils.getFirstPart(optionId, OPTION_SEPARATOR);
	}

	/**
	 * Sets the default values of the options: a value given in the overrides (by rule id and option key) takes
	 * precedence over the value in abaplint's default configuration ({@code {"rules": {"<rule>": {"<key>": value}}}}).
	 * JSON values are stored as JSON text, lists as "[a, b]" and other values as their text.
	 */
	public static void setDefaultValuesForCheckOptions(String defaultConfigurationJson, List<ToolCheckOption> options,
			Map<String, Map<String, Object>> overrides) throws JsonSerializationException {
		JsonNode rules = JsonUtils.deserializeFromJson(defaultConfigurationJson).path("rules");
		for (ToolCheckOption option : options) {
			String key = unprefixCheckOptionId(option.checkId, option.optionId);
			Map<String, Object> ruleOverrides = overrides.get(option.checkId);
			if (ruleOverrides != null && ruleOverrides.containsKey(key)) {
				option.setDefaultValue(String.valueOf(ruleOverrides.get(key)));
				continue;
			}
			JsonNode value = rules.path(option.checkId).get(key);
			if (value == null || value.isNull() || value.isMissingNode()) {
				continue;
			}
			option.setDefaultValue(toOptionValue(value, option.type));
		}
	}

	private static String toOptionValue(JsonNode value, EToolCheckOptionType type) {
		if (type == EToolCheckOptionType.JSON) {
			return JsonUtils.serializeToJSON(value);
		}
		if (value.isArray()) {
			StringBuilder list = new StringBuilder("[");
			for (JsonNode item : value) {
				if (list.length() > 1) {
					list.append(", ");
				}
				list.append(item.isValueNode() ? item.asString() : JsonUtils.serializeToJSON(item));
			}
			return list.append(']').toString();
		}
		if (value.isValueNode()) {
			return value.asString();
		}
		return JsonUtils.serializeToJSON(value);
	}
}
