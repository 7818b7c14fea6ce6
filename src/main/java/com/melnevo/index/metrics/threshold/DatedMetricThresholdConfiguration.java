package com.melnevo.index.metrics.threshold;

import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfiguration;

import java.util.Date;
import java.util.Optional;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * A {@link MetricThresholdConfiguration} with a potential date beginning from which the configuration is valid. A
 * {@link DatedMetricThresholdConfiguration} without validity does not have a date set. The first configuration of a
 * chain of {@link DatedMetricThresholdConfiguration} must be valid without validity.
 */
public class DatedMetricThresholdConfiguration {

	private final MetricThresholdConfiguration thresholdConfiguration;
	/**
	 * Empty means this is the first entry of a chain; every later entry must carry a date.
	 */
	private final Optional<Date> startDate;

	/** Constructor for the {@link MetricThresholdConfiguration} that must be valid without date. */
	public DatedMetricThresholdConfiguration(MetricThresholdConfiguration thresholdConfiguration) {
		this(thresholdConfiguration, null);
	}

	public DatedMetricThresholdConfiguration(MetricThresholdConfiguration thresholdConfiguration, Date validFrom) {
		CCSMAssert.isNotNull(thresholdConfiguration);
		this.thresholdConfiguration = thresholdConfiguration;
		this.startDate = Optional.ofNullable(validFrom);
	}

	public MetricThresholdConfiguration getThresholdConfiguration() {
		return thresholdConfiguration;
	}

	public Optional<Date> getStartDate() {
		return startDate;
	}

	/**
	 * Validates whether this entry is valid after the otherEntry. This entry is valid after the otherEntry if and only
	 * if the otherEntry has no date, or if both have a date and this date is after the other date.
	 */
	public boolean doesValidityStartAfter(DatedMetricThresholdConfiguration otherEntry) {
		// An undated other entry counts as the start of the chain, so anything begins after it,
		// even another undated entry.
		if (!otherEntry.startDate.isPresent()) {
			return true;
		}
		if (!this.startDate.isPresent()) {
			return false;
		}
		// Strictly after: two entries with the same date do not start after each other.
		return this.startDate.get().compareTo(otherEntry.startDate.get()) > 0;
	}

	/**
	 * Inclusive at the start date: a date equal to the start date is valid.
	 */
	public boolean isValidAfter(Date date) {
		if (isFirstInList()) {
			return true;
		}
		// Never throws here for a dated entry, because isFirstInterval returned early for the
		// undated one.
		return !date.before(this.startDate.get());
	}

	private boolean isFirstInList() {
		return !startDate.isPresent();
	}

	@Override
	public String toString() {
		return "DatedMetricThresholdConfiguration [thresholdConfigurationName=" + thresholdConfiguration.getName()
				+ ", validFrom=" + startDate + "]";
	}

}
