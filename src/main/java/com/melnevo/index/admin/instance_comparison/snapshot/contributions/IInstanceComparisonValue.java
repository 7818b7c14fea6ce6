package com.melnevo.index.admin.instance_comparison.snapshot.contributions;

import com.melnevo.index.admin.instance_comparison.comparison.InstanceComparisonDiffEntryBase;
import com.melnevo.index.admin.instance_comparison.comparison.InstanceComparisonDiffEntryExamples;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/** A single value of a contribution that is compared with the value of the same key on the other instance. */
public interface IInstanceComparisonValue {

	/**
	 * The diff entry between this value and the other instance's value of the same key, or empty if they do not
	 * differ. A {@code null} other value means the other instance lacks the value.
	 *
	 * @param selfIsLocal whether this value belongs to the local instance
	 */
	Optional<? extends InstanceComparisonDiffEntryBase<?>> computeDifference(@Nullable IInstanceComparisonValue other,
			boolean selfIsLocal, InstanceComparisonContributionBase.ComparisonContext context);

	/** The elements behind this value, if the snapshot was detailed. */
	@Nullable
	IDetailedInstanceComparisonContribution getDetails();

	/** The value as shown to users. */
	String getValueHumanReadable();

	/**
	 * Whether the local value deviates from the remote value by at most the given fraction of the remote value (e.g.
	 * 0.01 for one percent).
	 */
	static boolean isWithinAcceptedDeviation(int local, int remote, double acceptedDeviation) {
		return Math.abs(local - remote) <= acceptedDeviation * Math.abs(remote);
	}

	/**
	 * The elements behind the value of the given key that are missing on one of the instances. If the other instance
	 * lacks the value, all elements of this one are missing there; elements are only compared if both instances have
	 * details.
	 */
	static InstanceComparisonDiffEntryExamples computeExamples(String key, IInstanceComparisonValue self,
			@Nullable IInstanceComparisonValue other, boolean selfIsLocal) {
		IDetailedInstanceComparisonContribution selfDetails = self.getDetails();
		IDetailedInstanceComparisonContribution otherDetails = other == null ? null : other.getDetails();
		if (selfDetails == null || (other != null && otherDetails == null)) {
			return InstanceComparisonDiffEntryExamples.EMPTY;
		}
		Map<String, DetailedInstanceComparisonValue> otherValues = otherDetails == null ? Collections.emptyMap()
				: otherDetails.getDetailedValues(key);
		Map<String, DetailedInstanceComparisonValue> selfValues = selfDetails.getDetailedValues(key);
		InstanceComparisonDiffEntryExamples examples = new InstanceComparisonDiffEntryExamples();
		selfValues.forEach((elementKey, value) -> {
			if (!otherValues.containsKey(elementKey)) {
				if (selfIsLocal) {
					examples.addMissingRemote(value);
				} else {
					examples.addMissingLocal(value);
				}
			}
		});
		otherValues.forEach((elementKey, value) -> {
			if (!selfValues.containsKey(elementKey)) {
				if (selfIsLocal) {
					examples.addMissingLocal(value);
				} else {
					examples.addMissingRemote(value);
				}
			}
		});
		return examples;
	}
}
