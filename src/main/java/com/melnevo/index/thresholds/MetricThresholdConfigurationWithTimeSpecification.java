package com.melnevo.index.thresholds;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Ordering;
import com.melnevo.index.baseline.BaselineIndex;
import com.melnevo.index.repository.RepositoryRevisionIndex;

import java.io.Serializable;
import java.util.Date;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import com.melnevo.index.baseline.BaselineInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Structure used to store threshold configurations with time specifications in the UI as well as in the {@link InstanceConfiguration}
 * of the{@link ProjectThresholdConfigurationsOption}.
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public class MetricThresholdConfigurationWithTimeSpecification
		implements Serializable, Comparable<MetricThresholdConfigurationWithTimeSpecification> {

	private static final long serialVersionUID = 1L;

	private static final String THRESHOLD_CONFIGURATION_NAME_PROPERTY = "thresholdConfigurationName";
	private static final String BASELINE_NAME_PROPERTY = "baselineName";
	private static final String TIMESTAMP_PROPERTY = "timestamp";
	private static final String REVISION_NAME_PROPERTY = "revisionName";

	/**
	 * Name of the selected {@link MetricThresholdConfiguration}.
	 */
	@JsonProperty(THRESHOLD_CONFIGURATION_NAME_PROPERTY)
	private final String thresholdConfigurationName;

	/**
	 * Name of the selected baseline, may be null meaning that this threshold configuration is valid starting at the
	 * beginning or depending on the selected revision or timestamp.
	 */
	@JsonProperty(BASELINE_NAME_PROPERTY)
	private final @Nullable String baselineName;

	/**
	 * Unix timestamp in milliseconds in which the {@link #thresholdConfigurationName} will become valid. May be null
	 * meaning the threshold configuration is valid starting at the beginning, depending on given revision timestamp
	 * or a routine as selected by the baseline name.
	 */
	@JsonProperty(TIMESTAMP_PROPERTY)
	private final @Nullable Long timestamp;

	/**
	 * Revision from which on the selected {@link #thresholdConfigurationName} will be used. May be null meaning that
	 * this threshold configuration is valid independent of the timestamp or baseline.
	 */
	@JsonProperty(REVISION_NAME_PROPERTY)
	private final @Nullable String revisionName;

	/**
	 * Evaluated date when this threshold configuration will be active. Will be set via {@link #evaluateDate}.
	 */
	private transient Date evaluatedDate = null;
	/**
	 * States if the {@link #evaluatedDate} is already set.
	 */
	private transient boolean isDateEvaluated = false;

	@JsonCreator
	public MetricThresholdConfigurationWithTimeSpecification(
			@JsonProperty(THRESHOLD_CONFIGURATION_NAME_PROPERTY) String thresholdConfigurationName,
			@JsonProperty(BASELINE_NAME_PROPERTY) @Nullable String baselineName,
			@JsonProperty(TIMESTAMP_PROPERTY) @Nullable Long timestamp,
			@JsonProperty(REVISION_NAME_PROPERTY) @Nullable String revisionName) {
		this.thresholdConfigurationName = thresholdConfigurationName;
		this.baselineName = baselineName;
		this.timestamp = timestamp;
		this.revisionName = revisionName;

		// The check runs after the fields are assigned, so a blank name still fails construction
		// with IllegalArgumentException, which Jackson reports as a deserialization error.
		Preconditions.checkArgument(!Strings.isNullOrEmpty(thresholdConfigurationName),
				"Threshold configuration name can't be empty.");
	}

	/**
	 * Returns the name of this threshold configuration, which corresponds to the name of a {@link MetricThresholdConfiguration}.
	 */
	public String getThresholdConfigurationName() {
		return thresholdConfigurationName;
	}

	/**
	 * Evaluates the date by the given {@link #baselineName} or {@link #revisionName}.
	 */
	public void evaluateDate(BaselineIndex baselineIndex, RepositoryRevisionIndex revisionIndex)
			throws StorageException {
		Preconditions.checkNotNull(baselineIndex);
		Preconditions.checkNotNull(revisionIndex);

		Date evaluatedDate;
		// Precedence is baseline, then revision, then plain timestamp; an empty string counts as
		// unset, so a baseline name of "" falls through to the revision or timestamp.
		if (!StringUtils.isEmpty(baselineName)) {
			evaluatedDate = evaluateForBaseline(baselineIndex);
		} else if (!StringUtils.isEmpty(revisionName)) {
			evaluatedDate = evaluateForRevision(revisionIndex);
		} else if (timestamp != null) {
			evaluatedDate = new Date(timestamp);
		} else {
			evaluatedDate = null;
		}
		// Every result is cut to the start of its day, so two entries on the same day compare
		// equal and are then rejected as duplicates by the option's uniqueness check.
		setEvaluatedDate(DateUtils.truncateToBeginOfDay(evaluatedDate));
	}

	/**
	 * Returns the start date of the baseline specified by this threshold configuration with time specification.
	 *
	 * @throws AssertionError if no timestamp is set for the given baseline.
	 */
	private Date evaluateForBaseline(BaselineIndex baselineIndex) throws StorageException, AssertionError {
		BaselineInfo baselineInfo = baselineIndex.getBaseline(baselineName);

		if (baselineInfo == null) {
			throw new StorageException("Baseline with name + " + baselineName + " does not exist.");
		}

		// A baseline timestamp of zero or below is taken as unset and fails the assertion rather
		// than yielding the epoch as a start date.
		CCSMAssert.isFalse(baselineInfo.getTimestamp() <= 0, "Invalid timestamp for baseline " + baselineInfo.getName());

		return new Date(baselineInfo.getTimestamp());
	}

	/**
	 * Returns the first commit date of the revision specified by this threshold configuration with time specification.
	 *
	 * @throws AssertionError if the timestamp of the commit is not set for any reason.
	 */
	private Date evaluateForRevision(RepositoryRevisionIndex revisionIndex) throws StorageException, AssertionError {
		long revisionTimestamp;
		// This path is reached only when no baseline is named, so a timestamp given together with
		// a revision replaces the commit lookup entirely.
		if (timestamp != null) {
			// A set timestamp overrides the revision's timestamp.
			revisionTimestamp = timestamp;
		} else {
			Optional<CommitDescriptor> commit = revisionIndex.getFirstProcessedCommit(revisionName);
			if (commit.isEmpty()) {
				throw new StorageException("Revision with name + " + revisionName + " does not exist.");
			}
			revisionTimestamp = commit.get().getTimestamp();
		}

		// Zero or negative values fail here whether they came from the explicit timestamp or from
		// the commit.
		CCSMAssert.isFalse(revisionTimestamp <= 0, "Invalid timestamp for revision " + revisionName);
		return new Date(revisionTimestamp);
	}

	/**
	 * Returns the date from which this threshold configuration will be active.
	 */
	public Date getEvaluatedDate() {
		// Calling this before evaluateDate or setEvaluatedDate throws IllegalStateException; a
		// null result after evaluation is valid and means active from the beginning.
		Preconditions.checkState(isDateEvaluated, "Date must be evaluated before accessing it.");
		return evaluatedDate;
	}

	@VisibleForTesting
	void setEvaluatedDate(Date evaluatedDate) {
		this.evaluatedDate = evaluatedDate;
		// The flag is kept apart from the date because null is a legitimate evaluated value.
		isDateEvaluated = true;
	}

	/**
	 * Both entries must have been evaluated first, or getEvaluatedDate throws during sorting; null
	 * dates sort before all others.
	 */
	@Override
	public int compareTo(MetricThresholdConfigurationWithTimeSpecification that) {
		// The first entry in the thresholdConfigurationsWithTimeSpecification list will have a null date field
		// to simplify the later sort to put this one at the start of the sorted list no matter what.
		return Ordering.natural().nullsFirst().onResultOf(MetricThresholdConfigurationWithTimeSpecification::getEvaluatedDate)
				.compare(this, that);
	}
}
