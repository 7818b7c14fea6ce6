package com.melnevo.index.findings.abaplint;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import eu.galriro.check.framework.core.option.EToolCheckOptionType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Utility class for internal representation of an abaplint configuration file.
 */
public class ABAPLintConfigurationFile {

	/** ABAPLint option exclude */
	public static final String DEFAULT_OPTION_EXCLUDE_FIELD = "exclude";
	/** ABAPLint option severity */
	public static final String DEFAULT_OPTION_SEVERITY_FIELD = "severity";

	/** Key of language version field at 'syntax' -> 'version'. */
	private static final String LANGUAGE_VERSION_FIELD = "version";

	/** Global abapLint settings */
	@JsonProperty
	private Map<String, Object> global;

	/** abapLint dependencies */
	@JsonProperty
	private List<Dependency> dependencies;

	/**
	 * Syntax settings: Holds the key 'version' (Key of the syntax tree version compatible with the configuration) and its
	 * value
	 */
	@JsonProperty
	private Map<String, Object> syntax;

	/** Map of enabled rules in the configuration file */
	@JsonProperty
	private Map<String, LinkedHashMap<String, Object>> rules;

	/**
	 * Constructor.
	 */
	@JsonCreator
	public ABAPLintConfigurationFile(@JsonProperty Map<String, Object> global,
			@JsonProperty List<Dependency> dependencies, @JsonProperty Map<String, Object> syntax,
			@JsonProperty Map<String, LinkedHashMap<String, Object>> rules) {
		this.global = global;
		// dependencies is never null after construction, so addDependencyFolder can always append.
		this.dependencies = dependencies == null ? new ArrayList<>() : dependencies;
		// syntax and rules are kept as given and may be null when missing from the JSON, in which
		// case the accessors using them throw.
		this.syntax = syntax;
		this.rules = rules;
	}

	/** Get rules. */
	public Map<String, LinkedHashMap<String, Object>> getRules() {
		return rules;
	}

	/** Is true if prop (language version) is present. */
	public boolean hasLanguageVersion() {
		// Only the key is checked, so a present key with a null value makes getLanguageVersion
		// throw.
		return syntax.containsKey(LANGUAGE_VERSION_FIELD);
	}

	/**
	 * If true, returns value of language versions property, otherwise empty string.
	 */
	public String getLanguageVersion() {
		if (hasLanguageVersion()) {
			return syntax.get(LANGUAGE_VERSION_FIELD).toString();
		}
		return "";
	}

	/** Checks if check is enabled (i.e. declared in the configuration). */
	public boolean hasCheck(String rule) {
		return rules.containsKey(rule);
	}

	/** Returns all defined options for a rule. Is empty if none are defined. */
	public Map<String, Object> getRuleOptions(String rule) {
		if (hasCheck(rule)) {
			// Returns the stored map itself, so callers that modify it change the configuration.
			return rules.get(rule);
		}
		// A fresh empty map for unknown rules; writes to it are not kept.
		return new LinkedHashMap<>();
	}

	/** Returns the value of a specific rule option. */
	@Nullable
	public String getOptionValueAsString(String rule, String optionName, String optionTypeName) {
		// Null is returned both for an unknown rule and for an option that is missing or set to
		// null.
		if (hasCheck(rule) && getRuleOptions(rule).get(optionName) != null) {
			if (optionTypeName.equals(EToolCheckOptionType.JSON.getTypeName())) {
				// JSON-typed options are serialized back to JSON text rather than using toString.
				return JsonUtils.serializeToJSON(getRuleOptions(rule).get(optionName));
			} else {
				return getRuleOptions(rule).get(optionName).toString();
			}
		}
		return null;
	}

	/**
	 * Sets the version field at 'syntax' -> 'version' in abapLint configuration
	 */
	public void setLanguageVersion(String languageVersion) {
		// Fails if the file had no syntax section, since syntax is then null.
		syntax.put(LANGUAGE_VERSION_FIELD, languageVersion);
	}

	/**
	 * Adds a root folder path to the dependencies field.
	 */
	public void addDependencyFolder(String folder) {
		// Only the folder is set; url and files are null.
		dependencies.add(new Dependency(null, folder, null));
	}

	/**
	 * Adds a new rule with default options to the abaplint configuration.
	 */
	public void addRuleWithDefaultOptions(String checkId) {
		LinkedHashMap<String, Object> defaultOptions = new LinkedHashMap<>();
		defaultOptions.put(DEFAULT_OPTION_EXCLUDE_FIELD, CollectionUtils.emptyList());
		defaultOptions.put(DEFAULT_OPTION_SEVERITY_FIELD, "Error");
		// Replaces any existing options of the same rule.
		rules.put(checkId, defaultOptions);
	}

	/**
	 * Adds a check option to an existing abapLint rule of the configuration file.
	 *
	 * @param checkId id of the check on the abapLint side
	 * @param optionId key of the check option
	 * @param optionTypeAsString type of the check option
	 * @param optionValueAsString value of the check option
	 * @throws JsonSerializationException if parsing a JSON option value fails
	 */
	public void addCheckOption(String checkId, String optionId, String optionTypeAsString, String optionValueAsString)
			throws JsonSerializationException {
		// Options can only be added after the rule itself, e.g. via addRuleWithDefaultOptions.
		CCSMAssert.isTrue(rules.containsKey(checkId), "No abapLint rule found for option " + optionId);
		rules.get(checkId).put(optionId, parseOptionValue(optionTypeAsString, optionValueAsString));
	}

	/**
	 * Parses a stringified option value into a Boolean, Integer, list, JSON node or String, depending on the specified
	 * type.
	 */
	private static Object parseOptionValue(String optionType, String optionValueAsString)
			throws JsonSerializationException {
		Object value;
		switch (optionType) {
		case "Boolean":
			value = Boolean.valueOf(optionValueAsString);
			break;
		case "Integer":
			// Throws NumberFormatException for non-numeric text.
			value = Integer.valueOf(optionValueAsString);
			break;
		case "List":
			// Surrounding brackets are stripped before splitting, so "[a, b]" and "a, b" give the
			// same list; String.valueOf turns null into "null".
			value = CollectionUtils.parseMultiValueStringToList(
					StringUtils.stripPrefix(StringUtils.stripSuffix(String.valueOf(optionValueAsString), "]"), "["), true);
			break;
		case "JsonNode":
			value = JsonUtils.deserializeFromJson(optionValueAsString);
			break;
		default:
			// Unknown types keep the raw string; null becomes "".
			value = optionValueAsString == null ? "" : optionValueAsString;
		}
		return value;
	}

	/** abapLint dependency, given by a URL, a folder and/or files */
	private record Dependency(@JsonProperty String url, @JsonProperty String folder,
							  @JsonProperty String files) {
		/**
		 * Constructor.
		 */
		@JsonCreator
		private Dependency(@JsonProperty String url, @JsonProperty String folder,
				@JsonProperty String files) {
			this.url = url;
			this.folder = folder;
			this.files = files;
		}

		/** Getter for url */
		@JsonProperty
		public String url() {return url;}

		/** Getter for folder */
		@JsonProperty
		public String folder() {return folder;}

		/** Getter for files */
		@JsonProperty
		public String files() {return files;}
	}
}
