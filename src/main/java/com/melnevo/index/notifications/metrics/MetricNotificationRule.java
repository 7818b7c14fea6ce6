package com.melnevo.index.notifications.metrics;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.index.shared.EMetricValueType;
import com.melnevo.core.user.User;
import com.melnevo.index.notifications.ENotificationThresholdType;
import com.melnevo.index.notifications.INotificationRule;
import com.melnevo.index.notifications.InvalidNotificationRuleException;
import com.melnevo.index.notifications.NotificationContext;
import com.melnevo.index.notifications.NotificationThresholdViolationChecker;
import com.melnevo.index.notifications.NotificationThresholdViolationInfo;
import com.melnevo.index.resource.retrieval_strategy.MetricRetrievalStrategyFactory;

import java.io.Serializable;
import java.util.HashSet;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * A notification rule based on the values of a metric.
 */
@IndexValueClass(containedInBackup = true)
public class MetricNotificationRule implements INotificationRule, Serializable {

	private static final long serialVersionUID = 1L;

	/** The name of the rule. */
	@JsonProperty
	private final String ruleName;

	/** The name of the Melnevo project. */
	@JsonProperty
	private final String projectName;

	/** The short name of the metric as used in the universal file path. */
	@JsonProperty
	private final String metricName;

	/**
	 * The threshold of the metric.
	 * <p>
	 * For metrics of value type {@link EMetricValueType#ASSESSMENT} it has to be of the form "(yellow threshold, red
	 * threshold)".
	 * <p>
	 * For metrics of value type {@link EMetricValueType#NUMERIC} it is of the form "value".
	 */
	@JsonProperty
	private final String thresholdValue;

	/** The short name of the file path for which the metric filter should be applied. */
	@JsonProperty
	private final @Nullable String uniformPath;

	/** The user that set up this rule. */
	@JsonProperty
	private final User currentUser;

	@JsonCreator
	protected MetricNotificationRule(@JsonProperty String ruleName, @JsonProperty String projectName,
			@JsonProperty String metricName, @JsonProperty String thresholdValue, @JsonProperty String uniformPath,
			@JsonProperty User currentUser) {
		this.ruleName = ruleName;
		this.projectName = projectName;
		this.metricName = metricName;
		this.thresholdValue = thresholdValue;
		this.uniformPath = uniformPath;
		this.currentUser = currentUser;
	}

	/** Checks whether this rule is violated in the given notification context. */
	public NotificationThresholdViolationInfo matches(NotificationContext notificationContext)
			throws StorageException, InvalidNotificationRuleException {
		// The uniform path decides which retrieval strategy supplies the schema, so the metric
		// must exist in the schema of that path type, not just anywhere in the project.
		MetricDirectorySchema schema = MetricRetrievalStrategyFactory.getStrategy(
						UniformPathCompatibilityUtil.convert(uniformPath).getType(),
						notificationContext.getProjectStorageSystem(), notificationContext.getGlobalStorageSystem(),
						currentUser, notificationContext.getSchemaRetrieverFactory())
				.getMetricDirectorySchema();

		int entryValuePosition = schema.getValuePosition(metricName);

		// A negative position means the schema has no such metric. Failing here keeps the
		// value-type dispatch below from reading a missing entry.
		if (entryValuePosition < 0) {
			throw new InvalidNotificationRuleException(this,
					"Could not find the metric '" + metricName + "' on the path '" + uniformPath + "'.");
		}

		MetricDirectorySchemaEntry schemaEntry = schema.getEntry(entryValuePosition);

		EMetricValueType valueType = schemaEntry.getValueType();
		// Only assessment and numeric metrics can be checked. The threshold string must match the
		// form documented on thresholdValue for the type found here, which is only known at
		// evaluation time.
		if (valueType == EMetricValueType.ASSESSMENT) {
			return matchesAssessment(notificationContext);

		} else if (valueType == EMetricValueType.NUMERIC) {
			return matchesNumeric(notificationContext);

		}

		// Any other value type, for example a string metric, is rejected as a rule error rather
		// than treated as not violated.
		throw new InvalidNotificationRuleException(this,
				"Rule contains unsupported value type: '" + valueType + "'.");
	}

	/** Checks the metric value against the constant numeric threshold. */
	private NotificationThresholdViolationInfo matchesNumeric(NotificationContext notificationContext)
			throws StorageException {
		// An empty option set is passed, so numeric rules never use threshold evaluation options.
		NotificationThresholdViolationChecker valueChecker = new NotificationThresholdViolationChecker(metricName,
				uniformPath, notificationContext, new HashSet<>(), currentUser);
		return valueChecker.doesViolateConstantThreshold(getThresholdAsDouble(),
				ENotificationThresholdType.VALUE);
	}

	/**
	 * Checks the metric value against the red threshold and, if that one is not violated, against the yellow
	 * threshold.
	 *
	 * @throws InvalidNotificationRuleException if the rule parameterization is incorrect.
	 */
	private NotificationThresholdViolationInfo matchesAssessment(NotificationContext notificationContext)
			throws StorageException, InvalidNotificationRuleException {
		NotificationThresholdViolationChecker checker = new NotificationThresholdViolationChecker(metricName,
				uniformPath, notificationContext, new HashSet<>(), currentUser);

		// Red is checked first and wins when violated, so one evaluation reports at most one
		// color, and red takes priority over yellow.
		NotificationThresholdViolationInfo redInfo =
				checker.doesViolateConstantThreshold(extractRedThreshold(), ENotificationThresholdType.RED);
		if (redInfo.isViolated()) {
			return redInfo;
		}
		return checker.doesViolateConstantThreshold(extractYellowThreshold(), ENotificationThresholdType.YELLOW);
	}

	/**
	 * A malformed or assessment-style value such as "(1, 2)" makes Double.parseDouble throw
	 * NumberFormatException. That is unchecked and is not wrapped in
	 * InvalidNotificationRuleException.
	 */
	private Double getThresholdAsDouble() {
		return Double.parseDouble(thresholdValue.trim());
	}

	private Double extractRedThreshold() throws InvalidNotificationRuleException {
		return extractThresholdValue(ENotificationThresholdType.RED);
	}

	private Double extractYellowThreshold() throws InvalidNotificationRuleException {
		return extractThresholdValue(ENotificationThresholdType.YELLOW);
	}

	private double extractThresholdValue(ENotificationThresholdType thresholdType)
			throws InvalidNotificationRuleException {
		// For "(10, 20)" the parts are "10" and " 20", as the parentheses are dropped first.
		String[] splitThreshold = thresholdValue.replace("(", "").replace(")", "").split(",");

		// Only a missing comma is reported as a rule error. Extra parts beyond the second are
		// ignored.
		if (splitThreshold.length < 2) {
			throw new InvalidNotificationRuleException(this, "Threshold value '" + thresholdValue + "' does not " +
					"have the desired format: (<yellow threshold>, <red threshold>)");
		}

		switch (thresholdType) {
			case RED:
				return Double.parseDouble(splitThreshold[1].trim());

			case YELLOW:
				return Double.parseDouble(splitThreshold[0].trim());

			default:
				throw new InvalidNotificationRuleException(this, "Threshold type '" + thresholdType + "' is not " +
						"supported.");
		}
	}

	/**
	 * Returns the file path that has been set.
	 */
	public String getPath() {
		return uniformPath;
	}

	/**
	 * Returns the project name.
	 */
	public String getProjectName() {
		return projectName;
	}

	/**
	 * Returns the metric name.
	 */
	public String getMetricName() {
		return metricName;
	}

	/** Returns the threshold value. */
	public String getThresholdValue() {
		return thresholdValue;
	}

	/** Returns the current user. */
	@VisibleForTesting
	public User getCurrentUser() {
		return currentUser;
	}

	@Override
	public String getRuleName() {
		return ruleName;
	}
}
