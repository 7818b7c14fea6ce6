/*
 * Evaluates a project notification rule whose threshold comes from a named metric threshold
 * configuration rather than a constant. The superclass matches method applies the project filter
 * and then calls the overridden doesViolateThreshold. That method loads the configuration from
 * global storage and finds the threshold by group and metric display name. It then builds a
 * checker from that threshold's metric name, sub path and evaluation options, and asks it for a
 * time-dependent violation. checkValidity adds checks for the two configuration names to the
 * superclass checks.
 */
package com.melnevo.index.notifications.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.index.MetricThresholdConfigurationIndex;
import com.melnevo.core.analysis.configuration.index.model.MetricThreshold;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfiguration;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfigurationException;
import com.melnevo.core.user.User;
import com.melnevo.index.notifications.ENotificationThresholdType;
import com.melnevo.index.notifications.InvalidNotificationRuleException;
import com.melnevo.index.notifications.NotificationContext;
import com.melnevo.index.notifications.NotificationThresholdViolationChecker;
import com.melnevo.index.notifications.NotificationThresholdViolationInfo;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A rule comparing the metric with a threshold taken from a configuration for each commit.
 */
@IndexValueClass(containedInBackup = true)
public class ProjectNotificationRuleWithConfiguration extends ProjectNotificationRule {

	private static final long serialVersionUID = 1L;

	/**
	 * The name of the configuration from which the threshold value is taken.
	 */
	@JsonProperty
	private final String thresholdConfigurationName;

	/**
	 * The name of the group of thresholds.
	 */
	@JsonProperty
	private final String groupName;

	@JsonCreator
	protected ProjectNotificationRuleWithConfiguration(@JsonProperty String ruleName,
													   @JsonProperty Set<String> projectNames,
													   @JsonProperty String thresholdConfigurationName,
													   @JsonProperty String groupName,
													   @JsonProperty String metricDisplayName,
													   @JsonProperty ENotificationThresholdType type,
													   @JsonProperty Double thresholdValue,
													   @JsonProperty List<String> recipientUsers,
													   @JsonProperty List<String> recipientGroups,
													   @JsonProperty User currentUser) {
		// The metric source passed up is null. The overridden doesViolateThreshold takes its sub
		// path from the threshold and never calls getMetricSource.
		super(ruleName, projectNames, metricDisplayName, thresholdValue, type, recipientUsers,
				recipientGroups, currentUser, null);
		this.thresholdConfigurationName = thresholdConfigurationName;
		this.groupName = groupName;
	}

	/**
	 * Checks whether the given notification context violates the threshold taken from the configuration.
	 */
	@Override
	protected NotificationThresholdViolationInfo doesViolateThreshold(NotificationContext notificationContext)
			throws StorageException, InvalidNotificationRuleException {
		// This lookup runs outside the try block, so a missing configuration surfaces as the
		// unwrapped InvalidNotificationRuleException from retrieveMetricThresholdConfiguration.
		MetricThresholdConfiguration configuration = retrieveMetricThresholdConfiguration(notificationContext);

		try {
			// A group without this metric raises InvalidNotificationRuleException directly. Only
			// MetricThresholdConfigurationException is caught below and wrapped.
			MetricThreshold threshold = configuration.findThreshold(groupName, getMetricDisplayName())
					.orElseThrow(() -> new InvalidNotificationRuleException(this,
							"The configuration group '" + groupName + "' does not contain the metric '"
									+ getMetricDisplayName() + "'."));

			String metricName = threshold.getMetricName();
			String subPath = threshold.getSubPath();
			// A null sub path from the threshold reaches the checker as an empty string. The
			// metric name used is the threshold's, not the rule's display name, and currentUser is
			// the inherited protected field.
			NotificationThresholdViolationChecker checker = createNotificationThresholdViolationChecker(
					metricName, StringUtils.emptyIfNull(subPath), notificationContext,
					threshold.getEvaluationOptions(), currentUser);
			// The assessment specification must be set on the checker before the time-dependent
			// check below, so that the check uses this threshold's specification.
			checker.setAssessmentSpecification(threshold.getAssessmentSpecification());
			// The configuration, the threshold's display name and the group are passed on together
			// with the rule's type from the superclass.
			return checker.doesViolateTimeDependentThreshold(configuration, threshold.getDisplayName(),
					groupName, getType());
		} catch (MetricThresholdConfigurationException e) {
			throw new InvalidNotificationRuleException(this, "Rule contains invalid threshold configuration.", e);
		}
	}

	/**
	 * Resolves thresholdConfigurationName in the opened index and turns a null result into an
	 * InvalidNotificationRuleException that names the configuration.
	 */
	private MetricThresholdConfiguration retrieveMetricThresholdConfiguration(
			NotificationContext notificationContext) throws StorageException, InvalidNotificationRuleException {
		MetricThresholdConfigurationIndex metricThresholdConfigurationIndex = openMetricThresholdConfigurationIndex(
				notificationContext);

		MetricThresholdConfiguration configuration = metricThresholdConfigurationIndex
				.getConfiguration(thresholdConfigurationName);
		if (configuration == null) {
			throw new InvalidNotificationRuleException(this,
					"Threshold configuration '" + thresholdConfigurationName + "' could not be found.");
		}

		return configuration;
	}

	/**
	 * Opens the {@linkplain MetricThresholdConfigurationIndex}.
	 */
	protected MetricThresholdConfigurationIndex openMetricThresholdConfigurationIndex(
			NotificationContext notificationContext) throws StorageException {
		// The method is protected, so a subclass can supply the index another way. Here it always
		// opens the global index from the context's global storage system.
		return notificationContext.getGlobalStorageSystem()
				.openGlobalIndex(MetricThresholdConfigurationIndex.class);
	}

	@Override
	public void checkValidity() throws InvalidNotificationRuleException {
		// The superclass checks run first, so a rule without a metric display name fails on that
		// before the configuration names are examined. The checks below reject only null; empty
		// names pass.
		super.checkValidity();

		if (thresholdConfigurationName == null) {
			throw new InvalidNotificationRuleException(this,
					"The rule must provide the name of the threshold configuration.");
		}

		if (groupName == null) {
			throw new InvalidNotificationRuleException(this,
					"The rule must provide the name of the threshold configuration group.");
		}
	}
}
