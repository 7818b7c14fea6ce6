package com.melnevo.index.admin.instance_comparison.comparison;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.DetailedInstanceComparisonValue;

import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Examples for a single diff entry that has been compared within the instance comparison.
 * <p>
 * The examples aggregate the elements that are missing between two instances. Only a limited number of them is
 * serialized.
 */
@IndexValueClass
public class InstanceComparisonDiffEntryExamples implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;


	/**
	 * Only this many examples per side are written to JSON; the full lists stay in memory and in
	 * Java serialization.
	 */
	private static final int MAX_EXAMPLE_COUNT = 10;

	private static final String MISSING_LOCAL_PROPERTY = "missingLocal";
	private static final String MISSING_REMOTE_PROPERTY = "missingRemote";

	/**
	 * Shared instance without any examples.
	 */
	@SuppressWarnings({"unused", "DataFlowIssue"})
	public static final InstanceComparisonDiffEntryExamples EMPTY = new InstanceComparisonDiffEntryExamples(
			Collections.emptyList(), Collections.emptyList());

	/**
	 * Examples for elements that are not present within the local instance.
	 */
	private final List<DetailedInstanceComparisonValue> missingLocal;

	/**
	 * Examples for elements that are not present within the remote instance.
	 */
	private final List<DetailedInstanceComparisonValue> missingRemote;

	public InstanceComparisonDiffEntryExamples() {
		this.missingLocal = new ArrayList<>();
		this.missingRemote = new ArrayList<>();
	}

	@JsonCreator
	InstanceComparisonDiffEntryExamples(@JsonProperty List<DetailedInstanceComparisonValue> missingLocal,
										@JsonProperty List<DetailedInstanceComparisonValue> missingRemote) {
		this.missingLocal = missingLocal;
		this.missingRemote = missingRemote;
	}

	/**
	 * Null values are silently ignored so callers can pass lookups that found nothing.
	 */
	public void addMissingLocal(@Nullable DetailedInstanceComparisonValue local) {
		if (local != null) {
			missingLocal.add(local);
		}
	}

	@JsonGetter(MISSING_LOCAL_PROPERTY)
	List<DetailedInstanceComparisonValue> getMissingLocalPortion() {
		// The subList is a view of the live list; with 25 entries it holds the first 10.
		return missingLocal.subList(0, Math.min(missingLocal.size(), MAX_EXAMPLE_COUNT));
	}

	/**
	 * Elements that are not present within the local instance.
	 */
	public UnmodifiableList<DetailedInstanceComparisonValue> getMissingLocal() {
		return CollectionUtils.asUnmodifiable(missingLocal);
	}

	public void addMissingRemote(@Nullable DetailedInstanceComparisonValue remote) {
		if (remote != null) {
			missingRemote.add(remote);
		}
	}

	@JsonGetter(MISSING_REMOTE_PROPERTY)
	List<DetailedInstanceComparisonValue> getMissingRemotePortion() {
		return missingRemote.subList(0, Math.min(missingRemote.size(), MAX_EXAMPLE_COUNT));
	}

	/**
	 * Elements that are not present within the remote instance.
	 */
	public UnmodifiableList<DetailedInstanceComparisonValue> getMissingRemote() {
		return CollectionUtils.asUnmodifiable(missingRemote);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		InstanceComparisonDiffEntryExamples that = (InstanceComparisonDiffEntryExamples) o;
		// Equality uses the full lists, not just the portion that is serialized.
		return missingLocal.equals(that.missingLocal) &&
				missingRemote.equals(that.missingRemote);
	}

	@Override
	public int hashCode() {
		return Objects.hash(missingLocal, missingRemote);
	}

}
