package com.melnevo.index.notifications.metrics;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.notifications.INotificationRules;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A list of {@link MetricNotificationRule}.
 */
@IndexValueClass(containedInBackup = true)
public class MetricNotificationRules implements INotificationRules<MetricNotificationRule>, Serializable {

	/**
	 * Changing the serialized form requires updating this UID, because instances are stored in the
	 * index and in backups.
	 */
	private static final long serialVersionUID = 1L;

	/** The metric notification rules. */
	@JsonProperty
	private final List<MetricNotificationRule> rules = new ArrayList<>();

	/**
	 * Adds the given {@link MetricNotificationRule} to this list of rules.
	 */
	/* package */ void addRule(MetricNotificationRule rule) {
		// Duplicates are not filtered. Adding the same rule twice evaluates it twice.
		rules.add(rule);
	}

	/**
	 * Returns all {@link MetricNotificationRule}s.
	 */
	@Override
	public UnmodifiableList<MetricNotificationRule> getRules() {
		// Returns a read-only view, so callers cannot bypass addRule.
		return CollectionUtils.asUnmodifiable(rules);
	}
}
