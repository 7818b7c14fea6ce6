package com.melnevo.index.notifications.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.index.model.EMetricSchemaSource;
import com.melnevo.core.analysis.configuration.index.model.EThresholdEvaluationOption;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfigurationException;
import com.melnevo.core.user.User;
import com.melnevo.index.notifications.ENotificationThresholdType;
import com.melnevo.index.notifications.INotificationRule;
import com.melnevo.index.notifications.InvalidNotificationRuleException;
import com.melnevo.index.notifications.NotificationContext;
import com.melnevo.index.notifications.NotificationThresholdViolationChecker;
import com.melnevo.index.notifications.NotificationThresholdViolationInfo;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.ProjectIdBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * A notification rule based on the metrics of a project.
 */
@IndexValueClass(containedInBackup = true)
public class ProjectNotificationRule implements INotificationRule, Serializable {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final long serialVersionUID = 1L;

	/**
	 * The serialized name of the rule name.
	 */
	protected static final String RULE_NAME_PROPERTY = "ruleName";

	/**
	 * The serialized name of the project names.
	 */
	protected static final String PROJECT_NAMES_PROPERTY = "projectNames";

	/**
	 * The serialized name of the metric display name.
	 */
	protected static final String METRIC_DISPLAY_NAME_PROPERTY = "metricDisplayName";

	/**
	 * The serialized name of the threshold value.
	 */
	protected static final String THRESHOLD_VALUE_PROPERTY = "thresholdValue";

	/**
	 * The serialized name of the rule type.
	 */
	protected static final String TYPE_PROPERTY = "type";

	/**
	 * The serialized name of the recipient users.
	 */
	protected static final String RECIPIENT_USERS_PROPERTY = "recipientUsers";

	/**
	 * The serialized name of the recipient groups.
	 */
	protected static final String RECIPIENT_GROUPS_PROPERTY = "recipientGroups";

	/**
	 * The serialized name of the creator of the rule.
	 */
	protected static final String CURRENT_USER_PROPERTY = "currentUser";

	/**
	 * The name of this rule.
	 */
	@JsonProperty
	private final String ruleName;

	/**
	 * The name of the project this rule applies to. If this list is empty all projects will be included.
	 */
	@JsonProperty
	private final Set<String> projectNames;

	/**
	 * The display name of the metric this rule applies to.
	 */
	@JsonProperty
	private final String metricDisplayName;

	/**
	 * The threshold value.
	 */
	@JsonProperty
	private final Double thresholdValue;

	/**
	 * The type of this rule.
	 */
	@JsonProperty
	private final ENotificationThresholdType type;

	/**
	 * A list of users to be notified if this rule is violated.
	 */
	@JsonProperty
	private final List<String> recipientUsers;

	/**
	 * A list of groups to be notified if this rule is violated.
	 */
	@JsonProperty
	private final List<String> recipientGroups;

	/**
	 * The creator of this rule. The rule will only apply to data of projects visible to the user with permissions to
	 * this projects.
	 */
	@JsonProperty
	protected final User currentUser;

	/** The source of the metric a rules applies to. */
	@JsonProperty
	private final EMetricSchemaSource metricSource;

	@JsonCreator
	protected ProjectNotificationRule(@JsonProperty String ruleName,
									  @JsonProperty Set<String> projectNames,
									  @JsonProperty String metricDisplayName,
									  @JsonProperty Double thresholdValue,
									  @JsonProperty ENotificationThresholdType type,
									  @JsonProperty List<String> recipientUsers,
									  @JsonProperty List<String> recipientGroups,
									  @JsonProperty User currentUser,
									  @JsonProperty EMetricSchemaSource metricSource) {
		this.ruleName = ruleName;
		this.projectNames = projectNames;
		this.metricDisplayName = metricDisplayName;
		this.thresholdValue = thresholdValue;
		this.type = type;
		this.recipientUsers = recipientUsers;
		this.recipientGroups = recipientGroups;
		this.currentUser = currentUser;
		this.metricSource = metricSource;
	}

	public NotificationThresholdViolationInfo matches(NotificationContext notificationContext)
			throws StorageException, InvalidNotificationRuleException, MetricThresholdConfigurationException {
		// Rules that do not apply to the project return a no-match result instead of a violation
		// check, so no metric data is loaded for them.
		if (!matchesProject(notificationContext)) {
			LOGGER.debug("The project {} does not match rule {}",
					notificationContext.getInternalId(), this.ruleName);
			return NotificationThresholdViolationInfo.createNoMatchInfo();
		}

		return doesViolateThreshold(notificationContext);
	}

	/**
	 * Checks whether the given notification context violates the metric threshold of this rule.
	 */
	protected NotificationThresholdViolationInfo doesViolateThreshold(NotificationContext notificationContext)
			throws StorageException, InvalidNotificationRuleException, MetricThresholdConfigurationException {
		// The source decides the path prefix the metric is read from. Subclasses that pass a null
		// source must override this method, because getPathPrefix would otherwise be called on
		// null.
		EMetricSchemaSource source = getMetricSource();
		String subPath = source.getPathPrefix();
		NotificationThresholdViolationChecker checker = createNotificationThresholdViolationChecker(
				getMetricDisplayName(), subPath, notificationContext, new HashSet<>(), currentUser);
		// The unboxing of thresholdValue depends on the checker. checkValidity only requires a
		// value for the VALUE type.
		return checker.doesViolateConstantThreshold(thresholdValue, type);
	}

	/**
	 * Returns a {@link NotificationThresholdViolationChecker} to check for rule violations.
	 */
	protected NotificationThresholdViolationChecker createNotificationThresholdViolationChecker(
		String metricName, String subPath, NotificationContext notificationContext,
		Set<EThresholdEvaluationOption> evaluationOptions, User currentUser)
			throws StorageException, MetricThresholdConfigurationException {
		return new NotificationThresholdViolationChecker(metricName, subPath, notificationContext,
				evaluationOptions, currentUser);
	}

	/**
	 * Returns true if the rule matches the given notification context concerning the project ids.
	 */
	protected boolean matchesProject(NotificationContext notificationContext) {
		// An empty project set matches every project. Otherwise any public id of the context,
		// compared as a string, must be among the configured names.
		return getProjectNames().isEmpty() || !CollectionUtils
				.intersectionSet(CollectionUtils.map(notificationContext.getPublicIds(), ProjectIdBase::toString), getProjectNames())
				.isEmpty();
	}

	/**
	 * Checks whether the rule is well configured and can be used during evaluation.
	 */
	public void checkValidity() throws InvalidNotificationRuleException {
		// Only null is rejected, despite the message. An empty name passes.
		if (getMetricDisplayName() == null) {
			throw new InvalidNotificationRuleException(this, "The metric name must not be empty.");
		}

		// Rule types other than VALUE may omit the constant threshold.
		if (getType() == ENotificationThresholdType.VALUE && getThresholdValue() == null) {
			throw new InvalidNotificationRuleException(this,
					"The rule must provide a threshold value or an assessment color.");
		}

		// Empty recipient lists are allowed. Only null lists are rejected.
		if (getRecipientGroups() == null || getRecipientUsers() == null) {
			throw new InvalidNotificationRuleException(this, "The recipients lists must at least be initialized.");
		}
	}

	/** Returns all project names. */
	public UnmodifiableSet<String> getProjectNames() {
		// Throws if projectNames was deserialized as null, which affects matchesProject as well.
		return CollectionUtils.asUnmodifiable(projectNames);
	}

	/** Returns the metric. */
	public String getMetricDisplayName() {
		return metricDisplayName;
	}

	/** Returns the threshold for the metric. */
	public Double getThresholdValue() {
		return thresholdValue;
	}

	/** Returns the recipient users of this rule. */
	public List<String> getRecipientUsers() {
		return recipientUsers;
	}

	/** Returns the recipient groups of this rule. */
	public List<String> getRecipientGroups() {
		return recipientGroups;
	}

	/** Returns the type of this rule. */
	public ENotificationThresholdType getType() {
		return type;
	}

	/** Returns the current user. */
	@VisibleForTesting
	public User getCurrentUser() {
		return currentUser;
	}

	/** Returns the source of the metric a rules applies to. */
	public EMetricSchemaSource getMetricSource() {
		return metricSource;
	}

	@Override
	public String getRuleName() {
		return ruleName;
	}

}
