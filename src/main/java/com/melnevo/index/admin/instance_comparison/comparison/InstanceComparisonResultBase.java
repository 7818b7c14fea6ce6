package com.melnevo.index.admin.instance_comparison.comparison;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;
import java.util.stream.Stream;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The data structure into which {@link InstanceComparisonDiffEntryBase} instances for differences between two
 * Melnevo instances are stored, with the concrete result types {@link ProjectComparisonResult} and
 * {@link GlobalComparisonResult}.
 */
@SuppressWarnings("LibraryEntityUsedInspection")
@JsonTypeInfo(use = JsonTypeInfo.Id.MINIMAL_CLASS)
@IndexValueClass
public abstract sealed class InstanceComparisonResultBase implements Serializable
		permits ProjectComparisonResult, GlobalComparisonResult {

	@Serial
	private static final long serialVersionUID = 1L;

	protected static final String CONTRIBUTOR_PROPERTY = "contributor";
	protected static final String ONLY_IN_LOCAL_INSTANCE_PROPERTY = "onlyInLocalInstance";
	protected static final String ONLY_IN_REMOTE_INSTANCE_PROPERTY = "onlyInRemoteInstance";
	protected static final String DIFFS_PROPERTY = "diffs";

	/**
	 * The contributor to which this diff corresponds.
	 */
	@JsonProperty
	private final String contributor;

	/**
	 * The corresponding diff entries for categories or any other structure which has been found to be present in
	 * the local instance but not in the remote instance.
	 */
	@JsonProperty
	protected final List<InstanceComparisonDiffEntryBase<?>> onlyInLocalInstance;

	/**
	 * The corresponding diff entries for categories or any other structure which has been found to be present in
	 * the remote instance but not in the local instance.
	 */
	@JsonProperty
	protected final List<InstanceComparisonDiffEntryBase<?>> onlyInRemoteInstance;

	/**
	 * All differences between the categories or any other structure which are present in both instances.
	 */
	@JsonProperty
	protected final List<InstanceComparisonDiffEntryBase<?>> diffs;

	protected InstanceComparisonResultBase(String contributor,
										   List<InstanceComparisonDiffEntryBase<?>> onlyInLocalInstance,
										   List<InstanceComparisonDiffEntryBase<?>> onlyInRemoteInstance,
										   List<InstanceComparisonDiffEntryBase<?>> diffs) {
		this.contributor = contributor;
		this.onlyInLocalInstance = onlyInLocalInstance;
		this.onlyInRemoteInstance = onlyInRemoteInstance;
		this.diffs = diffs;
	}

	public abstract String getProject();

	public String getContributor() {
		return contributor;
	}

	public List<InstanceComparisonDiffEntryBase<?>> getOnlyInLocalInstance() {
		return onlyInLocalInstance;
	}

	public List<InstanceComparisonDiffEntryBase<?>> getOnlyInRemoteInstance() {
		return onlyInRemoteInstance;
	}

	public List<InstanceComparisonDiffEntryBase<?>> getDiffs() {
		return diffs;
	}

	/**
	 * Returns whether this comparison is empty, i.e. lacking any differences between the two instances.
	 */
	public boolean isEmpty() {
		// An empty result has no entries at all, whereas a non-empty one may still have only
		// improvements.
		return onlyInLocalInstance.isEmpty() && onlyInRemoteInstance.isEmpty() && diffs.isEmpty();
	}

	/**
	 * Returns the overall summary for this instance comparison result, i.e. the highest of the individual summaries
	 * of the entries in:
	 * <ul>
	 *     <li>{@link #onlyInLocalInstance}</li>
	 *     <li>{@link #onlyInRemoteInstance}</li>
	 *     <li>{@link #diffs}</li>
	 * </ul>
	 * If there are no entries, the {@link EInstanceComparisonSummary} will be {@link EInstanceComparisonSummary#NO_DIFFERENCES}
	 */
	public EInstanceComparisonSummary getSummary() {
		return Stream.of(onlyInLocalInstance, onlyInRemoteInstance, diffs)
				.flatMap(List::stream)
				.map(InstanceComparisonDiffEntryBase::getSummary)
				.max(Enum::compareTo)
				.orElse(EInstanceComparisonSummary.NO_DIFFERENCES);
	}

}
