package com.melnevo.migration.analysis_profile.finding;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.migration.analysis_profile.AnalysisProfileMigrationUtils;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.JsonNodeFactory;
import tools.jackson.databind.node.ObjectNode;

/**
 * Renames an option of the analysis groups of a given name and/or moves it to the analysis group of another name. A
 * missing target group is created in the quality indicator of the source group.
 */
public class ConfigurationOptionReplacement extends ConfigurationOptionMigrationBase {

	/** Whether the option is removed from its old place (else it is copied). */
	public final boolean removeOldOption;

	/** The new name of the option. */
	private final String newOptionName;

	/** The name of the analysis group the option is moved to. */
	private final String newGroupName;

	/** How to handle a target option that already has another value. */
	private final EConflictResolutionStrategy conflictResolutionStrategy;

	/** Renames the option within the analysis groups of the given name. */
	public ConfigurationOptionReplacement(String oldOptionName, String newOptionName, String groupName) {
		this(oldOptionName, groupName, newOptionName, groupName);
	}

	/** Moves the option to the given group under the given name. */
	public ConfigurationOptionReplacement(String oldOptionName, String oldGroupName, String newOptionName,
			String newGroupName) {
		this(oldOptionName, oldGroupName, newOptionName, newGroupName, true);
	}

	/** Moves (or, if removeOldOption is not set, copies) the option to the given group under the given name. */
	public ConfigurationOptionReplacement(String oldOptionName, String oldGroupName, String newOptionName,
			String newGroupName, boolean removeOldOption) {
		this(oldOptionName, oldGroupName, newOptionName, newGroupName, removeOldOption,
				EConflictResolutionStrategy.FAIL);
	}

	/** Moves the option to the given group under the given name, resolving conflicts by the given strategy. */
	public ConfigurationOptionReplacement(String oldOptionName, String oldGroupName, String newOptionName,
			String newGroupName, EConflictResolutionStrategy conflictResolutionStrategy) {
		this(oldOptionName, oldGroupName, newOptionName, newGroupName, true, conflictResolutionStrategy);
	}

	private ConfigurationOptionReplacement(String oldOptionName, String oldGroupName, String newOptionName,
			String newGroupName, boolean removeOldOption, EConflictResolutionStrategy conflictResolutionStrategy) {
		super(oldOptionName, oldGroupName);
		this.newOptionName = newOptionName;
		this.newGroupName = newGroupName;
		this.removeOldOption = removeOldOption;
		this.conflictResolutionStrategy = conflictResolutionStrategy;
	}

	/** Returns the new name of the option. */
	public String getNewOptionName() {
		return newOptionName;
	}

	/** Returns the name of the analysis group the option is moved to. */
	public String getNewGroupName() {
		return newGroupName;
	}

	@Override
	protected void doMigrateJson(ObjectNode analysisProfile) throws MigrationException {
		ObjectNode sourceOptions = Objects.requireNonNull(options);
		JsonNode value = sourceOptions.get(oldOptionName);
		ObjectNode targetOptions = sourceOptions;
		if (!newGroupName.equals(oldGroupName)) {
			targetOptions = getOrCreateOptionsOfTargetGroup();
		}

		JsonNode existingValue = targetOptions.get(newOptionName);
		boolean sameOption = targetOptions == sourceOptions && newOptionName.equals(oldOptionName);
		if (!sameOption && existingValue != null && !existingValue.equals(value)
				&& conflictResolutionStrategy == EConflictResolutionStrategy.FAIL) {
			throw new MigrationException("Can't move option '" + oldOptionName + "' of group '" + oldGroupName
					+ "' to '" + newOptionName + "' of group '" + newGroupName + "', which already has another value.");
		}
		targetOptions.set(newOptionName, value.deepCopy());
		if (removeOldOption && !sameOption) {
			removeOption(oldOptionName);
		}
	}

	/** Returns the options of the target group, creating the group in the current quality indicator if needed. */
	private ObjectNode getOrCreateOptionsOfTargetGroup() {
		ObjectNode targetGroup = getTargetGroupOfQualityIndicator();
		if (targetGroup == null) {
			targetGroup = Objects.requireNonNull(qualityIndicator)
					.withArrayProperty(AnalysisProfileMigrationUtils.GROUPS_PROPERTY).addObject();
			targetGroup.put(AnalysisProfileMigrationUtils.NAME_PROPERTY, newGroupName);
		}
		if (!(targetGroup.get(AnalysisProfileMigrationUtils.OPTIONS_PROPERTY) instanceof ObjectNode)) {
			targetGroup.set(AnalysisProfileMigrationUtils.OPTIONS_PROPERTY, JsonNodeFactory.instance.objectNode());
		}
		return (ObjectNode) targetGroup.get(AnalysisProfileMigrationUtils.OPTIONS_PROPERTY);
	}

	/** Returns the target group within the current quality indicator, or null if there is none. */
	private @Nullable ObjectNode getTargetGroupOfQualityIndicator() {
		JsonNode groups = Objects.requireNonNull(qualityIndicator).path(AnalysisProfileMigrationUtils.GROUPS_PROPERTY);
		for (JsonNode group : groups) {
			JsonNode name = group.path(AnalysisProfileMigrationUtils.NAME_PROPERTY);
			if (group instanceof ObjectNode groupObject && name.isString() && newGroupName.equals(name.asString())) {
				return groupObject;
			}
		}
		return null;
	}
}
