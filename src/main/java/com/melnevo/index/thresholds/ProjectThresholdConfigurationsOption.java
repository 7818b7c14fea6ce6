/*
 * Checks a project's list of dated threshold configurations. validate first resolves each entry's
 * date from the project's baseline and revision indexes, then sorts the option's own list in place
 * by that date, with the null date first. It then rejects repeated dates and any entry other than
 * the first that has no date, and finally hands the list to DatedMetricThresholdConfigurations.
 * Storage and configuration errors come back as the returned message instead of being thrown.
 * Dates must be evaluated before sorting, because compareTo reads getEvaluatedDate, which fails on
 * an entry that has not been evaluated.
 */
package com.melnevo.index.thresholds;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfigurationException;
import com.melnevo.core.config.InstanceConfiguration;
import org.solmerio.engine.index.core.IStorageInfo;
import com.melnevo.core.option.CustomTypeOption;
import org.solmerio.engine.index.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.index.baseline.BaselineIndex;
import com.melnevo.index.metrics.threshold.DatedMetricThresholdConfigurations;
import com.melnevo.index.repository.RepositoryRevisionIndex;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Project option for setting threshold configurations with time specification.
 */
@Option(id = ProjectThresholdConfigurationsOption.OPTION_ID, name = ProjectThresholdConfigurationsOption.OPTION_NAME, type = EOptionType.PROJECT, category = EOptionCategory.THRESHOLDS)
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public class ProjectThresholdConfigurationsOption implements IOption {

	private static final long serialVersionUID = 1L;

	public static final String OPTION_ID = "threshold.configurations";
	public static final String OPTION_NAME = "Threshold Configuration List";
	/**
	 * Stays null until the list is set, for example from the UI; validate requires it to be set.
	 */
	@Nullable
	@JsonProperty("thresholdConfigurationsWithTimeSpecification")
	@CustomTypeOption
	@OptionFieldDescription(name = "Threshold configuration list")
	public List<MetricThresholdConfigurationWithTimeSpecification> thresholdConfigurationsWithTimeSpecification = null;

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		// A null list throws NullPointerException here, outside the try, so it is not turned into
		// a returned message.
		Preconditions.checkNotNull(thresholdConfigurationsWithTimeSpecification, "Must not be null if set from the UI");
		try {
			evaluateDates(storageInfo);

			// The sort changes the stored list itself. For example, dates [Mar 1, null, Jan 5]
			// become [null, Jan 5, Mar 1], which the later checks rely on.
			Collections.sort(thresholdConfigurationsWithTimeSpecification);
			ensureDatesUnique(thresholdConfigurationsWithTimeSpecification);
			ensureTimeSpecificationsCorrect(thresholdConfigurationsWithTimeSpecification);
		} catch (StorageException | MetricThresholdConfigurationException e) {
			return e.getMessage();
		}

		// Reached only if every local check passed; the shared validator's result is returned
		// unchanged.
		return DatedMetricThresholdConfigurations
				.areConfigurationsWithTimeSpecificationValid(thresholdConfigurationsWithTimeSpecification, storageInfo);
	}

	private void evaluateDates(IStorageInfo storageInfo) throws StorageException {
		BaselineIndex baselineIndex = storageInfo.getProjectStorageSystem().openProjectIndex(BaselineIndex.class, null);
		RepositoryRevisionIndex revisionIndex = storageInfo.getProjectStorageSystem()
				.openProjectIndex(RepositoryRevisionIndex.class, null);
		// An unknown baseline or revision throws StorageException and stops the loop, and validate
		// returns that message.
		for (MetricThresholdConfigurationWithTimeSpecification entry : thresholdConfigurationsWithTimeSpecification) {
			entry.evaluateDate(baselineIndex, revisionIndex);
		}
	}

	private static void ensureDatesUnique(
			List<MetricThresholdConfigurationWithTimeSpecification> thresholdConfigurationsWithTimeSpecification)
			throws MetricThresholdConfigurationException {
		// A HashSet holds null once. Two entries with no baseline, revision or timestamp both
		// evaluate to null, so the second add fails and the duplicate is reported.
		Set<Date> usedDates = new HashSet<>();
		for (MetricThresholdConfigurationWithTimeSpecification configurationWithTimeSpecification
				: thresholdConfigurationsWithTimeSpecification) {
			Date date = configurationWithTimeSpecification.getEvaluatedDate();
			if (!usedDates.add(date)) {
				throw new MetricThresholdConfigurationException("Date is used multiple times: " + date);
			}
		}
	}

	/**
	 * Ensures that the first entry has a null date and all other configurations have correct dates
	 */
	private static void ensureTimeSpecificationsCorrect(
			List<MetricThresholdConfigurationWithTimeSpecification> thresholdConfigurationsWithTimeSpecification)
			throws MetricThresholdConfigurationException {
		// An empty list has no first entry to check and is accepted.
		if (thresholdConfigurationsWithTimeSpecification.isEmpty()) {
			return;
		}

		// Because the list is sorted with nulls first, a non-null first date means no entry is
		// open-ended from the beginning.
		if (thresholdConfigurationsWithTimeSpecification.getFirst().getEvaluatedDate() != null) {
			throw new MetricThresholdConfigurationException("Evaluated date of first threshold configuration must be null.");
		}

		for (MetricThresholdConfigurationWithTimeSpecification thresholdConfiguration : Iterables
				.skip(thresholdConfigurationsWithTimeSpecification, 1)) {
			if (thresholdConfiguration.getEvaluatedDate() == null) {
				throw new MetricThresholdConfigurationException("Evaluated date of threshold configuration "
						+ thresholdConfiguration.getThresholdConfigurationName() + " can't be null.");
			}
		}
	}

}
