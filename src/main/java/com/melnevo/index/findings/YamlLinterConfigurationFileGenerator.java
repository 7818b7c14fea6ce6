package com.melnevo.index.findings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

import com.melnevo.core.utils.YamlUtils;

import eu.galriro.check.framework.core.option.EToolCheckOptionType;
import eu.galriro.check.framework.core.option.ToolCheckOption;

/**
 * Generates the YAML configuration file of a linter that lists its enabled rules in a (possibly nested) section, e.g.
 * the section "linter.rules" of the Dart analyzer:
 *
 * <pre>
 * linter:
 *   rules:
 *     - avoid_print
 *     - camel_case_types
 * </pre>
 *
 * If options are configured for a rule, the section becomes a map from rule name to its options (rules without
 * options map to {@code true}).
 * <p>
 * Options are given as three parallel lists of names, values and types. An option name has the form
 * {@code check#option} (see {@link ToolCheckOption#ID_SEPARATOR}); a prefix of the check separated by "." (e.g.
 * "dart.") is ignored. Types are the type names of {@link EToolCheckOptionType}.
 */
public class YamlLinterConfigurationFileGenerator {

	/** The dot-separated path of the section that holds the rules. */
	private final String sectionPath;

	/** The enabled checks (without tool prefix). */
	private final List<String> enabledChecks;

	/** Option values by check and option name. */
	private final Map<String, Map<String, Object>> optionsByCheck;

	public YamlLinterConfigurationFileGenerator(String sectionPath, List<String> enabledChecks,
			List<String> optionNames, List<String> optionValues, List<String> optionTypes) {
		this.sectionPath = sectionPath;
		this.enabledChecks = enabledChecks;
		this.optionsByCheck = groupOptionsByCheck(optionNames, optionValues, optionTypes);
	}

	/** Returns the YAML configuration. */
	public String generateConfiguration() {
		Object rules;
		if (optionsByCheck.isEmpty()) {
			rules = new ArrayList<>(enabledChecks);
		} else {
			Map<String, Object> rulesMap = new LinkedHashMap<>();
			for (String check : enabledChecks) {
				Map<String, Object> options = optionsByCheck.get(check);
				rulesMap.put(check, options == null ? Boolean.TRUE : options);
			}
			rules = rulesMap;
		}
		Map<String, Object> root = new LinkedHashMap<>();
		Map<String, Object> current = root;
		String[] sections = sectionPath.split("\\.");
		for (int i = 0; i < sections.length - 1; i++) {
			Map<String, Object> child = new LinkedHashMap<>();
			current.put(sections[i], child);
			current = child;
		}
		current.put(sections[sections.length - 1], rules);
		return YamlUtils.write(root);
	}

	/**
	 * Groups the options given as parallel lists by check (without tool prefix) and option name, with values
	 * converted to their types.
	 */
	public static Map<String, Map<String, Object>> groupOptionsByCheck(List<String> optionNames,
			List<String> optionValues, List<String> optionTypes) {
		CCSMAssert.isTrue(optionNames.size() == optionValues.size() && optionNames.size() == optionTypes.size(),
				"Option names, values and types must have the same size.");
		Map<String, Map<String, Object>> optionsByCheck = new LinkedHashMap<>();
		for (int i = 0; i < optionNames.size(); i++) {
			String name = optionNames.get(i);
			String check = stripToolPrefix(StringUtils.getFirstPart(name, ToolCheckOption.ID_SEPARATOR));
			String option = StringUtils.getLastPart(name, ToolCheckOption.ID_SEPARATOR);
			optionsByCheck.computeIfAbsent(check, key -> new LinkedHashMap<>()).put(option,
					convertOptionValue(optionValues.get(i), optionTypes.get(i)));
		}
		return optionsByCheck;
	}

	/** Removes a tool prefix like "dart." from the check id and keeps only the part up to the next ".". */
	private static String stripToolPrefix(String checkId) {
		int dot = checkId.indexOf('.');
		if (dot < 0) {
			return checkId;
		}
		return StringUtils.getFirstPart(checkId.substring(dot + 1), ".");
	}

	/** Converts the string value of an option to the value of its type (type name of {@link EToolCheckOptionType}). */
	public static Object convertOptionValue(String value, String typeName) {
		if (value == null) {
			return "";
		}
		if (EToolCheckOptionType.BOOLEAN.getTypeName().equals(typeName)) {
			return Boolean.valueOf(value.trim());
		}
		if (EToolCheckOptionType.INTEGER.getTypeName().equals(typeName)) {
			try {
				return Integer.valueOf(value.trim());
			} catch (NumberFormatException e) {
				return value;
			}
		}
		if (typeName != null && typeName.startsWith(EToolCheckOptionType.STRING_LIST.getTypeName() + ":")) {
			// typed lists, e.g. "List:Integer"
			String elementType = typeName.substring(typeName.indexOf(':') + 1);
			List<Object> values = new ArrayList<>();
			for (String item : CollectionUtils.parseMultiValueStringToList(
					StringUtils.stripPrefix(StringUtils.stripSuffix(value.trim(), "]"), "["), true)) {
				values.add(convertOptionValue(item, elementType));
			}
			return values;
		}
		if (EToolCheckOptionType.STRING_LIST.getTypeName().equals(typeName)) {
			return CollectionUtils.parseMultiValueStringToList(
					StringUtils.stripPrefix(StringUtils.stripSuffix(value.trim(), "]"), "["), true);
		}
		if (EToolCheckOptionType.JSON.getTypeName().equals(typeName)) {
			try {
				return YamlUtils.readMap(value);
			} catch (RuntimeException e) {
				return value;
			}
		}
		return value;
	}
}
