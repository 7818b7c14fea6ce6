package com.melnevo.index.notifications;

import java.util.Date;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

import com.melnevo.core.analysis.configuration.index.model.EAssessmentSpecification;
import com.melnevo.core.analysis.configuration.index.model.EThresholdEvaluationOption;
import com.melnevo.core.analysis.configuration.index.model.EvaluatedMetricThreshold;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfiguration;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfigurationException;
import com.melnevo.core.user.User;
import com.melnevo.index.metrics.threshold.MetricThresholdConfigurationInterval;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.index.resource.retrieval_strategy.MetricRetrievalStrategyFactory;

/**
 * Reads one metric of one path at the commit of a {@link NotificationContext} and checks it against a threshold.
 * Numeric metrics are compared by their value; assessment metrics by the share (in percent) of the color the
 * threshold type names ({@link ENotificationThresholdType#VALUE} counts red).
 */
public class NotificationThresholdViolationChecker {

	private final String metricName;

	private final String uniformPath;

	private final NotificationContext notificationContext;

	private final Set<EThresholdEvaluationOption> evaluationOptions;

	private final User currentUser;

	/** Whether high or low values violate the thresholds. */
	private EAssessmentSpecification assessmentSpecification = EAssessmentSpecification.HIGHER_IS_WORSE;

	/**
	 * Constructor.
	 *
	 * @param uniformPath the path to read the metric for; <code>null</code> or empty for the code root.
	 * @param currentUser the user whose view on the metrics is used.
	 */
	public NotificationThresholdViolationChecker(String metricName, @Nullable String uniformPath,
			NotificationContext notificationContext, Set<EThresholdEvaluationOption> evaluationOptions,
			User currentUser) {
		this.metricName = metricName;
		this.uniformPath = StringUtils.emptyIfNull(uniformPath);
		this.notificationContext = notificationContext;
		this.evaluationOptions = evaluationOptions;
		this.currentUser = currentUser;
	}

	/** Sets whether high or low values violate the thresholds. */
	public void setAssessmentSpecification(EAssessmentSpecification assessmentSpecification) {
		this.assessmentSpecification = assessmentSpecification;
	}

	/**
	 * Checks the metric against a constant threshold. Without threshold, any value above zero (for assessment
	 * metrics: any element of the color) violates it.
	 */
	public NotificationThresholdViolationInfo doesViolateConstantThreshold(@Nullable Double threshold,
			ENotificationThresholdType type) throws StorageException {
		Object value = readMetricValue();
		if (value == null) {
			return NotificationThresholdViolationInfo.createNoMatchInfo();
		}
		double measured = measure(value, type);
		double limit = threshold == null ? 0 : threshold;
		return new NotificationThresholdViolationInfo(violates(measured, limit), metricName, uniformPath, measured,
				threshold, type);
	}

	/**
	 * Checks the metric against the threshold of the given group and display name of the configuration, as it holds
	 * at the time of the notified commit: {@link ENotificationThresholdType#YELLOW} is violated by a yellow or red
	 * rating, the other types by a red rating.
	 */
	public NotificationThresholdViolationInfo doesViolateTimeDependentThreshold(
			MetricThresholdConfiguration configuration, String thresholdDisplayName, String groupName,
			ENotificationThresholdType type) throws StorageException, MetricThresholdConfigurationException {
		Date commitDate = new Date(notificationContext.getCommit().getTimestamp());
		Optional<EvaluatedMetricThreshold> evaluatedThreshold = MetricThresholdConfigurationInterval
				.createFromSingleConfiguration(configuration, commitDate)
				.evaluateThresholdWithDefaultLogic(thresholdDisplayName, groupName, commitDate);
		Object value = readMetricValue();
		if (evaluatedThreshold.isEmpty() || evaluatedThreshold.get().isUnrated() || value == null) {
			return NotificationThresholdViolationInfo.createNoMatchInfo();
		}

		Double red = evaluatedThreshold.get().getThresholdRed();
		double redValue = measure(value, ENotificationThresholdType.RED);
		if (red != null && violates(redValue, red)) {
			return new NotificationThresholdViolationInfo(true, metricName, uniformPath, redValue, red,
					ENotificationThresholdType.RED);
		}
		Double yellow = evaluatedThreshold.get().getThresholdYellow();
		double yellowValue = measure(value, ENotificationThresholdType.YELLOW);
		boolean yellowViolated = yellow != null && violates(yellowValue, yellow);
		return new NotificationThresholdViolationInfo(yellowViolated && type == ENotificationThresholdType.YELLOW,
				metricName, uniformPath, yellowValue, yellow, ENotificationThresholdType.YELLOW);
	}

	/** Returns the value of the metric at the notified commit, or <code>null</code> if there is none. */
	private @Nullable Object readMetricValue() throws StorageException {
		UniformPath path = UniformPathCompatibilityUtil.convert(uniformPath);
		IMetricRetrievalStrategy strategy = MetricRetrievalStrategyFactory.getStrategy(path.getType(),
				notificationContext.getProjectStorageSystem(), notificationContext.getGlobalStorageSystem(),
				currentUser, notificationContext.getSchemaRetrieverFactory());
		HistoryAccessOption access = HistoryAccessOption.readCommit(notificationContext.getCommit());
		MetricDirectorySchema schema = strategy.getMetricDirectorySchema(access);
		int position = schema.getValuePosition(metricName);
		MetricDirectoryEntry entry = strategy.getMetricDirectoryEntry(path, access);
		if (position < 0 || entry == null) {
			return null;
		}
		return entry.getValueWithoutNullAssert(position);
	}

	/** Returns the value compared with the threshold of the given type. */
	private double measure(Object value, ENotificationThresholdType type) {
		if (value instanceof Assessment assessment) {
			if (assessment.getSize() == 0) {
				return 0;
			}
			if (type != ENotificationThresholdType.YELLOW
					&& evaluationOptions.contains(EThresholdEvaluationOption.ASSESSMENT_METRIC_RED_IF_ANY_THRESHOLD_VIOLATED)
					&& assessment.getColorFrequency(ETrafficLightColor.RED) > 0) {
				return 100;
			}
			ETrafficLightColor color = type == ENotificationThresholdType.YELLOW ? ETrafficLightColor.YELLOW
					: ETrafficLightColor.RED;
			return 100 * assessment.getRelativeColorFrequency(color);
		}
		if (value instanceof Number number) {
			return number.doubleValue();
		}
		return 0;
	}

	private boolean violates(double value, double threshold) {
		if (assessmentSpecification == EAssessmentSpecification.LOWER_IS_WORSE) {
			return value < threshold;
		}
		return value > threshold;
	}
}
