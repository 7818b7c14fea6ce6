package com.melnevo.index.metrics.threshold;

import com.melnevo.core.analysis.configuration.index.model.EvaluatedMetricThreshold;
import com.melnevo.core.analysis.configuration.index.model.MetricThreshold;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfiguration;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdGroup;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdIdentifier;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * A span between two {@link DatedMetricThresholdConfiguration}.
 */
public class MetricThresholdConfigurationInterval {

	private final DatedMetricThresholdConfiguration currentConfigurationEntry;
	private final DatedMetricThresholdConfiguration nextConfigurationEntry;
	private final boolean isFirstInterval;
	private final boolean isLastInterval;

	/** Stores a map of {@link MetricThresholdIdentifier} to {@link MetricThreshold} for faster lookup. */
	private Map<MetricThresholdIdentifier, MetricThreshold> cachedThresholdMapOfCurrentConfiguration;
	/**
	 * Both maps are filled together inside the synchronized ensureCacheInitialized.
	 */
	private Map<MetricThresholdIdentifier, MetricThreshold> cachedThresholdMapOfNextConfiguration;

	public MetricThresholdConfigurationInterval(DatedMetricThresholdConfiguration currentConfigurationEntry,
												DatedMetricThresholdConfiguration nextConfigurationEntry, boolean isFirstInterval,
												boolean isLastInterval) {
		CCSMAssert.isNotNull(currentConfigurationEntry);
		CCSMAssert.isNotNull(nextConfigurationEntry);
		this.currentConfigurationEntry = currentConfigurationEntry;
		this.nextConfigurationEntry = nextConfigurationEntry;
		this.isFirstInterval = isFirstInterval;
		this.isLastInterval = isLastInterval;
	}

	/**
	 * Creates an interval from just one configuration. The interval is both the first and the last.
	 */
	public static MetricThresholdConfigurationInterval createFromSingleConfiguration(
			DatedMetricThresholdConfiguration datedConfiguration) {
		// Current and next are the same entry here, so a threshold lookup always finds it in both
		// or in neither.
		return new MetricThresholdConfigurationInterval(datedConfiguration, datedConfiguration, true, true);
	}

	/**
	 * Creates this interval from just one configuration. The interval is both the first and the last.
	 */
	public static MetricThresholdConfigurationInterval createFromSingleConfiguration(
			MetricThresholdConfiguration thresholdConfiguration, Date date) {
		return createFromSingleConfiguration(new DatedMetricThresholdConfiguration(thresholdConfiguration, date));
	}

	/**
	 * Gets the {@link MetricThresholdConfiguration} specified for an evaluation date. In the last interval, if the
	 * evaluation date is after the begin of the following configuration, the following configuration is returned. In
	 * all other cases, the current one is returned.
	 */
	public MetricThresholdConfiguration getConfigurationAtDate(Date evaluationDate) {
		MetricThresholdConfiguration currentConfiguration = getCurrentConfigurationEntry().getThresholdConfiguration();
		// A single dated configuration is handled by the last-interval branch below.
		if (isSingleIntervalWithoutDate()) {
			/*
			 * If there is only one configuration without a date, this one is always used.
			 */
			return currentConfiguration;
		}

		if (isLastInterval()) {
			CCSMAssert.isTrue(nextConfigurationEntry.getStartDate().isPresent(),
					"start date of non-first configuration is not set");
			// Strictly after, so on the next start date itself the current configuration is still
			// returned. Because the last interval extends past its end, dates after that switch to
			// the next configuration.
			if (evaluationDate.after(nextConfigurationEntry.getStartDate().get())) {
				return getNextConfigurationEntry().getThresholdConfiguration();
			}
		}

		return currentConfiguration;
	}

	public DatedMetricThresholdConfiguration getCurrentConfigurationEntry() {
		return currentConfigurationEntry;
	}

	public DatedMetricThresholdConfiguration getNextConfigurationEntry() {
		return nextConfigurationEntry;
	}

	public boolean isFirstInterval() {
		return isFirstInterval;
	}

	public boolean isLastInterval() {
		return isLastInterval;
	}

	/** Checks if there was only one {@link DatedMetricThresholdConfiguration}, and it does not have a date attached. */
	public boolean isSingleIntervalWithoutDate() {
		// A single interval whose entry has a date does not count here.
		return this.isFirstInterval() && this.isLastInterval() && getNextConfigurationEntry().getStartDate().isEmpty();
	}

	/**
	 * Synchronized so that concurrent callers never see the current map set while the next map is
	 * still null.
	 */
	private synchronized void ensureCacheInitialized() throws MetricThresholdConfigurationException {
		// Only the current map is tested; the else branch checks that the next map was filled at
		// the same time.
		if (cachedThresholdMapOfCurrentConfiguration == null) {
			cachedThresholdMapOfCurrentConfiguration = createCacheForConfiguration(currentConfigurationEntry);
			cachedThresholdMapOfNextConfiguration = createCacheForConfiguration(nextConfigurationEntry);
		} else {
			CCSMAssert.isNotNull(cachedThresholdMapOfNextConfiguration);
		}
	}

	private static Map<MetricThresholdIdentifier, MetricThreshold> createCacheForConfiguration(
			DatedMetricThresholdConfiguration configurationEntry) throws MetricThresholdConfigurationException {
		List<MetricThresholdGroup> thresholdGroups = configurationEntry.getThresholdConfiguration()
				.getMetricThresholdGroups();
		Map<MetricThresholdIdentifier, MetricThreshold> result = new HashMap<>();
		for (MetricThresholdGroup group : thresholdGroups) {
			for (MetricThreshold threshold : group.getMetricThresholdList()) {
				// Later groups overwrite earlier entries that have the same identifier.
				result.put(new MetricThresholdIdentifier(group, threshold), threshold);
			}
		}
		return result;
	}

	/** Returns the computed threshold with the default logic. */
	public Optional<EvaluatedMetricThreshold> evaluateThresholdWithDefaultLogic(String thresholdDisplayName,
																				String groupName, Date evaluationDate) throws MetricThresholdConfigurationException {
		return evaluateThreshold(thresholdDisplayName, groupName, evaluationDate,
				IThresholdComputationLogic.createDefault());
	}

	/**
	 * Returns the computed threshold for a specified date and ID. The threshold caches are created lazily on first
	 * use.
	 * <ul>
	 * <li>If the threshold is in both adjacent configurations, the value depends on the position of the interval.
	 * <li>If the threshold is only in the current configuration,
	 * {@link IThresholdComputationLogic#createThresholdThatExistsOnlyAtIntervalBegin(MetricThreshold, Date)} is used.
	 * <li>If the threshold is only in the next configuration,
	 * {@link IThresholdComputationLogic#createThresholdThatExistsOnlyAtIntervalEnd(MetricThreshold, Date)} is used.
	 * <li>If the threshold is missing in both adjacent configurations, an empty {@link Optional} is returned.
	 * </ul>
	 */
	public Optional<EvaluatedMetricThreshold> evaluateThreshold(String thresholdDisplayName, String groupName,
																Date evaluationDate, IThresholdComputationLogic thresholdComputationLogic)
			throws MetricThresholdConfigurationException {
		return Optional
				.ofNullable(evaluateThresholdInternal(thresholdDisplayName, groupName, evaluationDate,
						thresholdComputationLogic));
	}

	private EvaluatedMetricThreshold evaluateThresholdInternal(String thresholdDisplayName, String groupName,
															   Date evaluationDate, IThresholdComputationLogic thresholdComputationLogic)
			throws MetricThresholdConfigurationException {
		// Range check runs before cache setup, so a date outside the interval fails without
		// building the maps.
		assertDateInRange(evaluationDate);
		this.ensureCacheInitialized();

		MetricThresholdIdentifier thresholdIdentifier = new MetricThresholdIdentifier(groupName, thresholdDisplayName);
		MetricThreshold thresholdInCurrentConfiguration = cachedThresholdMapOfCurrentConfiguration
				.get(thresholdIdentifier);
		MetricThreshold thresholdInNextConfiguration = cachedThresholdMapOfNextConfiguration.get(thresholdIdentifier);

		return evaluateThresholdInternal(evaluationDate, thresholdComputationLogic, thresholdInCurrentConfiguration,
				thresholdInNextConfiguration);
	}

	/** Selects the correct method for various forms of existence of the threshold. */
	private EvaluatedMetricThreshold evaluateThresholdInternal(Date evaluationDate,
															   IThresholdComputationLogic thresholdComputationLogic, MetricThreshold thresholdInCurrentConfiguration,
															   MetricThreshold thresholdInNextConfiguration) throws AssertionError {
		if (thresholdInCurrentConfiguration == null && thresholdInNextConfiguration == null) {
			return null;
		}
		// A threshold found only in the next configuration is still evaluated, using its own
		// values.
		if (thresholdInCurrentConfiguration == null) {
			return thresholdComputationLogic.createThresholdThatExistsOnlyAtIntervalEnd(thresholdInNextConfiguration,
					evaluationDate);

		}
		if (thresholdInNextConfiguration == null) {
			return thresholdComputationLogic.createThresholdThatExistsOnlyAtIntervalBegin(
					thresholdInCurrentConfiguration, evaluationDate);
		}
		return evaluateThresholdInternalWithBothThresholdsPresent(evaluationDate, thresholdComputationLogic,
				thresholdInCurrentConfiguration, thresholdInNextConfiguration);
	}

	/**
	 * The actual evaluation method, if the threshold exists in both configurations.
	 */
	private EvaluatedMetricThreshold evaluateThresholdInternalWithBothThresholdsPresent(Date evaluationDate,
																						IThresholdComputationLogic thresholdComputationLogic,
																						MetricThreshold thresholdInCurrentConfiguration,
																						MetricThreshold thresholdInNextConfiguration) throws AssertionError {
		// The first interval uses constant values from the current configuration; it is never
		// interpolated, even if the next configuration differs.
		if (isFirstInterval && isLastInterval) {
			return thresholdComputationLogic.createThresholdInOnlyInterval(thresholdInCurrentConfiguration,
					evaluationDate);
		} else if (isFirstInterval) {
			return thresholdComputationLogic.createThresholdInFirstInterval(thresholdInCurrentConfiguration,
					evaluationDate);
		} else {
			// Any interval that is not the first must have dates at both ends, which
			// validateDatedConfigurations ensures for a validated list.
			CCSMAssert.isTrue(currentConfigurationEntry.getStartDate().isPresent(),
					"Start date of current configuration is missing");
			CCSMAssert.isTrue(nextConfigurationEntry.getStartDate().isPresent(),
					"Start date of next configuration is missing");

			Date intervalStartDate = currentConfigurationEntry.getStartDate().get();
			Date intervalEndDate = nextConfigurationEntry.getStartDate().get();

			return thresholdComputationLogic.createThresholdInInterval(thresholdInCurrentConfiguration,
					thresholdInNextConfiguration, isLastInterval, intervalStartDate, intervalEndDate, evaluationDate);
		}
	}

	public boolean isValidAfter(Date date) {
		// The first interval covers all dates before later starts, including dates before its own
		// entry's date.
		if (isFirstInterval) {
			return true;
		}
		return currentConfigurationEntry.isValidAfter(date);
	}

	/**
	 * Asserts the following, unless this is the first interval:
	 * <ul>
	 * <li>The date is not before the start date of the current configuration
	 * <li>The date is not after the start date of the next configuration, except for the last interval.
	 * </ul>
	 */
	private void assertDateInRange(Date date) throws AssertionError {
		// The first-interval check alone already covers the single undated case.
		if (this.isSingleIntervalWithoutDate() || this.isFirstInterval()) {
			return;
		}
		CCSMAssert.isFalse(date.before(currentConfigurationEntry.getStartDate().get()),
				date + " is before the start date of the current configuration");
		CCSMAssert.isTrue(nextConfigurationEntry.getStartDate().isPresent(),
				"Start date of the next configuration is not set and this is not the first interval");
		// The last interval is open-ended, so only its lower bound is checked.
		if (!this.isLastInterval()) {
			CCSMAssert.isFalse(date.after(nextConfigurationEntry.getStartDate().get()),
					date + " is after the start date of the next configuration and this is not the first or last interval");
		}
	}

	@Override
	public String toString() {
		return "MetricThresholdConfigurationInterval [currentConfigurationEntry="
				+ currentConfigurationEntry.getThresholdConfiguration().getName() + ", nextConfigurationEntry="
				+ nextConfigurationEntry.getThresholdConfiguration().getName() + "]";
	}

}
