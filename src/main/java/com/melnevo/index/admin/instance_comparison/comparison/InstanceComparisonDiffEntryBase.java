package com.melnevo.index.admin.instance_comparison.comparison;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serial;
import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A single difference between two Melnevo instances.
 *
 * @param <T> The type of value that is compared for this entry, e.g. the findings counts for
 *            {@link FindingInstanceComparisonDiffEntry finding diffs}
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
		@JsonSubTypes.Type(value = FindingInstanceComparisonDiffEntry.class),
		@JsonSubTypes.Type(value = PredefinedImprovedInstanceComparisonDiffEntry.class)
})
@IndexValueClass
@SuppressWarnings("unused")
public abstract class InstanceComparisonDiffEntryBase<T> implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/**
	 * Constants for the mapping of the classes to keys in json files
	 */
	protected static final String NAME_PROPERTY = "name";
	protected static final String EXAMPLES_PROPERTY = "examples";
	protected static final String ONLY_IMPROVEMENT_PROPERTY = "onlyImprovement";
	protected static final String WITHIN_ACCEPTED_DEVIATIONS_PROPERTY = "withinAcceptedDeviations";
	protected static final String LOCAL_VALUE_PROPERTY = "localValue";
	protected static final String REMOTE_VALUE_PROPERTY = "remoteValue";
	protected static final String LOCAL_FINDINGS_COUNT_PROPERTY = "localFindingsCount";
	protected static final String REMOTE_FINDINGS_COUNT_PROPERTY = "remoteFindingsCount";

	/**
	 * The name of what is being compared.
	 */
	@JsonProperty
	protected final String name;

	/**
	 * Examples for the differences between two instances.
	 */
	@JsonProperty
	protected final InstanceComparisonDiffEntryExamples examples;

	/**
	 * The value of this diff entry for the local instance.
	 */
	@JsonProperty
	protected final T localValue;

	/**
	 * The value of this diff entry for the remote instance.
	 */
	@JsonProperty
	protected final T remoteValue;

	/**
	 * Whether the differences for this entry are within accepted deviations.
	 */
	@JsonProperty
	protected final boolean withinAcceptedDeviations;

	protected InstanceComparisonDiffEntryBase(String name,
											  InstanceComparisonDiffEntryExamples examples,
											  T localValue,
											  T remoteValue,
											  boolean withinAcceptedDeviations) {
		this.name = name;
		this.examples = examples;
		this.localValue = localValue;
		this.remoteValue = remoteValue;
		this.withinAcceptedDeviations = withinAcceptedDeviations;
	}

	public String getName() {
		return name;
	}

	public InstanceComparisonDiffEntryExamples getExamples() {
		return examples;
	}

	public T getLocalValue() {
		return localValue;
	}

	public T getRemoteValue() {
		return remoteValue;
	}

	/**
	 * Whether this is only an improvement in the local instance compared to the remote instance.
	 */
	@JsonGetter(ONLY_IMPROVEMENT_PROPERTY)
	public abstract boolean isOnlyImprovement();

	/**
	 * Returns whether the differences of this entry are within the accepted deviations.
	 */
	public boolean isWithinAcceptedDeviations() {
		return withinAcceptedDeviations;
	}

	/**
	 * Returns the summary of the condition of the single diff entry. In case there is only an
	 * {@link #isOnlyImprovement() improvement} the summary is {@link EInstanceComparisonSummary#ONLY_IMPROVEMENTS}.
	 * Otherwise, when the differences are {@link #isWithinAcceptedDeviations() within the accepted deviations} the
	 * summary is {@link EInstanceComparisonSummary#WITHIN_ACCEPTED_DEVIATION}. In all other cases it is
	 * {@link EInstanceComparisonSummary#HAS_DIFFERENCES}.
	 */
	public EInstanceComparisonSummary getSummary() {
		// The order matters: an entry that is only an improvement reports ONLY_IMPROVEMENTS even
		// when it is also within accepted deviations.
		if (isOnlyImprovement()) {
			return EInstanceComparisonSummary.ONLY_IMPROVEMENTS;
		}
		if (isWithinAcceptedDeviations()) {
			return EInstanceComparisonSummary.WITHIN_ACCEPTED_DEVIATION;
		}
		return EInstanceComparisonSummary.HAS_DIFFERENCES;
	}
}
