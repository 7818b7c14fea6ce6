package com.melnevo.migration.analysis_profile.finding;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import tools.jackson.databind.node.ObjectNode;

/** Replaces values of an option of the analysis groups of a given name by other values. */
public class ConfigurationOptionValueReplacement extends ConfigurationOptionMigrationBase {

	/** The new values by old value (lower case if the values are matched ignoring the case). */
	private final Map<String, String> newValuesByOldValue;

	/** Whether the old values are matched ignoring the case. */
	private final boolean caseInsensitive;

	private ConfigurationOptionValueReplacement(String optionName, String groupName,
			Map<String, String> newValuesByOldValue, boolean caseInsensitive) {
		super(optionName, groupName);
		this.newValuesByOldValue = newValuesByOldValue;
		this.caseInsensitive = caseInsensitive;
	}

	/** Returns the migration replacing the values of the option, matching the old values ignoring the case. */
	public static ConfigurationOptionValueReplacement withCaseInsensitive(String optionName, String groupName,
			Map<String, String> newValuesByOldValue) {
		return new ConfigurationOptionValueReplacement(optionName, groupName, newValuesByOldValue.entrySet().stream()
				.collect(Collectors.toMap(entry -> entry.getKey().toLowerCase(Locale.ROOT), Map.Entry::getValue)),
				true);
	}

	@Override
	protected void doMigrateJson(ObjectNode analysisProfile) {
		ObjectNode groupOptions = Objects.requireNonNull(options);
		String value = groupOptions.get(oldOptionName).asString();
		if (caseInsensitive) {
			value = value.toLowerCase(Locale.ROOT);
		}
		String newValue = newValuesByOldValue.get(value);
		if (newValue != null) {
			groupOptions.put(oldOptionName, newValue);
		}
	}
}
