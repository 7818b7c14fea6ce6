/*
 * Holds project notification rules in two lists: those whose threshold comes from a configuration
 * and those with a constant one. The property constants equal the field names, so the constructor
 * reads the same JSON names the annotated fields are written under. getRules merges both lists
 * into one read-only list for callers that treat all rules alike, and the two typed getters expose
 * each list separately.
 */
package com.melnevo.index.notifications.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.notifications.INotificationRules;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A list of project notification rules.
 */
@IndexValueClass(containedInBackup = true)
public class ProjectNotificationRules implements INotificationRules<ProjectNotificationRule>, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The serialized name of {@link #rulesWithThresholdFromConfiguration}
	 */
	private static final String RULES_WITH_THRESHOLD_FROM_CONFIGURATION_PROPERTY =
			"rulesWithThresholdFromConfiguration";

	/**
	 * The serialized name of {@link #rulesWithConstantThreshold}
	 */
	private static final String RULES_WITH_CONSTANT_THRESHOLD_PROPERTY = "rulesWithConstantThreshold";

	/**
	 * The rules that take the threshold from a configuration.
	 */
	@JsonProperty
	private final List<ProjectNotificationRuleWithConfiguration> rulesWithThresholdFromConfiguration;

	/**
	 * The rules with a constant threshold.
	 */
	@JsonProperty
	private final List<ProjectNotificationRule> rulesWithConstantThreshold;

	/** Constructor. */
	@JsonCreator
	public ProjectNotificationRules(
			@JsonProperty(RULES_WITH_CONSTANT_THRESHOLD_PROPERTY) Collection<ProjectNotificationRule> rulesWithoutConfiguration,
			@JsonProperty(RULES_WITH_THRESHOLD_FROM_CONFIGURATION_PROPERTY) Collection<ProjectNotificationRuleWithConfiguration> rulesWithConfiguration) {
		// Both collections are copied, so later changes to the arguments do not reach this object.
		// A null argument makes the ArrayList constructor throw NullPointerException.
		this.rulesWithConstantThreshold = new ArrayList<>(rulesWithoutConfiguration);
		this.rulesWithThresholdFromConfiguration = new ArrayList<>(rulesWithConfiguration);
	}

	/**
	 * Returns all {@link ProjectNotificationRule}s.
	 */
	@Override
	public UnmodifiableList<ProjectNotificationRule> getRules() {
		// A new list is built on each call, with configuration-based rules first. For example,
		// with two such rules and three constant ones, the result has five entries and the
		// configuration rules are at indexes 0 and 1.
		List<ProjectNotificationRule> rules = new ArrayList<>();
		rules.addAll(rulesWithThresholdFromConfiguration);
		rules.addAll(rulesWithConstantThreshold);
		return CollectionUtils.asUnmodifiable(rules);
	}

	/** Returns all {@linkplain #rulesWithConstantThreshold}. */
	public UnmodifiableList<ProjectNotificationRule> getRulesWithConstantThreshold() {
		return CollectionUtils.asUnmodifiable(rulesWithConstantThreshold);
	}

	/** Returns all {@linkplain #rulesWithThresholdFromConfiguration}. */
	public UnmodifiableList<ProjectNotificationRuleWithConfiguration> getRulesWithThresholdFromConfiguration() {
		return CollectionUtils.asUnmodifiable(rulesWithThresholdFromConfiguration);
	}

}
