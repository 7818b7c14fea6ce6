package com.melnevo.index.metrics.threshold;

import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfiguration;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfigurationException;
import org.solmerio.engine.index.core.IStorageInfo;
import com.melnevo.core.metrics.schema.MetricSchemaRetrieverFactory;
import com.melnevo.index.baseline.BaselineIndex;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.index.thresholds.MetricThresholdConfigurationWithTimeSpecification;
import com.melnevo.index.thresholds.ProjectThresholdConfigurationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Stores a list of {@link DatedMetricThresholdConfiguration}. The list must be sorted to represent a validity
 * constraint. Higher entries in the list must have a valid from date, and these dates must be sorted.
 */
public class DatedMetricThresholdConfigurations {

	/**
	 * Order matters: the first entry may be undated, and each later entry must have a date
	 * strictly after the one before it. addEntry does not enforce this;
	 * validateDatedConfigurations checks it.
	 */
	private final List<DatedMetricThresholdConfiguration> entries = new ArrayList<>();

	/** Fills a list from configurations and date specifications. */
	public static DatedMetricThresholdConfigurations createFromConfigurationsWithTimeSpecification(
			List<MetricThresholdConfigurationWithTimeSpecification> thresholdConfigurationsWithTimeSpecification,
			InternalProjectId projectName, ProjectStorageSystem projectStorageSystem,
			GlobalStorageSystem globalStorageSystem) throws StorageException {
		DatedMetricThresholdConfigurations list = new DatedMetricThresholdConfigurations();
		// Both indexes are opened once and shared by every date evaluation in the loop below.
		BaselineIndex baselineIndex = projectStorageSystem.openProjectIndex(BaselineIndex.class, null);
		RepositoryRevisionIndex revisionIndex = projectStorageSystem.openProjectIndex(RepositoryRevisionIndex.class,
				null);

		for (MetricThresholdConfigurationWithTimeSpecification configurationWithTimeSpecification : thresholdConfigurationsWithTimeSpecification) {
			MetricThresholdConfiguration thresholdConfiguration = ProjectThresholdConfigurationUtils
					.loadThresholdConfiguration(
							configurationWithTimeSpecification.getThresholdConfigurationName(),
							true, projectName,
							projectStorageSystem, globalStorageSystem,
							new MetricSchemaRetrieverFactory(projectStorageSystem));
			// A missing configuration name is reported as a StorageException so callers can handle
			// it together with real storage failures.
			if (thresholdConfiguration == null) {
				throw new StorageException("Threshold configuration with name "
						+ configurationWithTimeSpecification.getThresholdConfigurationName() + " does not exist.");
			}
			// The date must be evaluated before getEvaluatedDate is read for the new entry.
			configurationWithTimeSpecification.evaluateDate(baselineIndex, revisionIndex);
			DatedMetricThresholdConfiguration listEntry = new DatedMetricThresholdConfiguration(thresholdConfiguration,
					configurationWithTimeSpecification.getEvaluatedDate());
			list.addEntry(listEntry);
		}

		return list;
	}

	/**
	 * Checks if the baseline definition and configurations are valid in combination.
	 * <p>
	 * If combination of baseline definition and configurations are valid for the evaluation dates, returns
	 * <code>null</code>. Otherwise, an error message is returned.
	 */
	public static String areConfigurationsWithTimeSpecificationValid(
			List<MetricThresholdConfigurationWithTimeSpecification> thresholdConfigurationsWithTimeSpecification,
			IStorageInfo storageInfo) {
		try {
			// Builds the list only to validate it; the result is thrown away. Only the first
			// failure message is returned.
			createFromConfigurationsWithTimeSpecification(thresholdConfigurationsWithTimeSpecification,
					storageInfo.getInternalId(),
					storageInfo.getProjectStorageSystem(), storageInfo.getGlobalStorageSystem())
					.validateDatedConfigurations();
		} catch (StorageException | MetricThresholdConfigurationException e) {
			return e.getMessage();
		}

		return null;
	}

	public List<DatedMetricThresholdConfiguration> getEntries() {
		return entries;
	}

	/** Adds a dated configuration to the list. */
	public DatedMetricThresholdConfiguration addEntry(MetricThresholdConfiguration configuration, Date date) {
		DatedMetricThresholdConfiguration entry = new DatedMetricThresholdConfiguration(configuration, date);
		this.addEntry(entry);
		return entry;
	}

	/** Adds a dated configuration to the list. */
	public void addEntry(DatedMetricThresholdConfiguration entry) {
		entries.add(entry);
	}

	/**
	 * Validates the entire list of dated configurations.
	 * 
	 * @throws MetricThresholdConfigurationException
	 *             if any part of the list is invalid. Note that only the first invalid entry is reported.
	 */
	public void validateDatedConfigurations() throws MetricThresholdConfigurationException {
		if (this.entries.isEmpty()) {
			return;
		}
		DatedMetricThresholdConfiguration previousEntry = this.entries.get(0);
		for (int i = 1; i < this.entries.size(); i++) {
			DatedMetricThresholdConfiguration currentEntry = this.entries.get(i);
			// Only index 0 may be undated; an undated later entry is rejected before the order
			// check, which would also fail for it.
			if (currentEntry.getStartDate().isEmpty()) {
				throw new MetricThresholdConfigurationException("Entry must have a start date: " + currentEntry);
			}
			// Equal dates fail here because doesValidityStartAfter requires a strictly later date.
			if (!currentEntry.doesValidityStartAfter(previousEntry)) {
				throw new MetricThresholdConfigurationException(
						"Entry start date of " + currentEntry + " must be after " + previousEntry);
			}
			previousEntry = currentEntry;
		}
	}

	/** Returns the {@link MetricThresholdConfigurationInterval} in which the specified date is contained. */
	public MetricThresholdConfigurationInterval getConfigurationInterval(Date date) {
		// With one entry there is one interval; with n > 1 entries there are n - 1 intervals.
		List<MetricThresholdConfigurationInterval> allIntervals = getAllIntervals();
		CCSMAssert.isFalse(allIntervals.isEmpty(), "No intervals exist");
		MetricThresholdConfigurationInterval matchingInterval = null;
		// Relies on the intervals being sorted by start date; the last interval that has started
		// at the date wins. For example, with starts undated, Jan 1 and Mar 1, a date in February
		// picks the second interval.
		for (MetricThresholdConfigurationInterval currentInterval : allIntervals) {
			if (!currentInterval.isValidAfter(date)) {
				break;
			}
			matchingInterval = currentInterval;
		}
		// The first interval always reports isValidAfter as true, so this only fails if the list
		// is empty.
		CCSMAssert.isNotNull(matchingInterval, "the first interval must always match");
		return matchingInterval;
	}

	/**
	 * Returns a list with all {@link MetricThresholdConfigurationInterval}s between consecutive
	 * {@link DatedMetricThresholdConfiguration}s. A single configuration yields a single interval that is both the
	 * first and the last one.
	 */
	public List<MetricThresholdConfigurationInterval> getAllIntervals() {
		if (this.entries.isEmpty()) {
			return Collections.emptyList();
		}
		if (this.entries.size() == 1) {
			// The same entry serves as both ends, so the interval counts as both first and last.
			return List.of(MetricThresholdConfigurationInterval.createFromSingleConfiguration(this.entries.get(0)));
		}

		List<MetricThresholdConfigurationInterval> result = new ArrayList<>();
		// Entries [A, B, C] give intervals (A,B) as first and (B,C) as last; entry C has no
		// interval that begins with it. The last interval therefore also covers dates after C's
		// start.
		for (int i = 1; i < this.entries.size(); i++) {
			DatedMetricThresholdConfiguration previousEntry = this.entries.get(i - 1);
			DatedMetricThresholdConfiguration currentEntry = this.entries.get(i);
			boolean isFirstInterval = (i == 1);
			boolean isLastInterval = (i == this.entries.size() - 1);
			result.add(new MetricThresholdConfigurationInterval(previousEntry, currentEntry, isFirstInterval,
					isLastInterval));
		}

		return result;
	}

}
