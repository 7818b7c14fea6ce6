package com.melnevo.index.admin.instance_comparison.snapshot.contributions;

import com.melnevo.index.admin.instance_comparison.comparison.InstanceComparisonDiffEntryExamples;
import com.melnevo.index.admin.instance_comparison.comparison.PredefinedImprovedInstanceComparisonDiffEntry;

import java.util.Optional;

import org.jspecify.annotations.Nullable;

/** A count compared between two instances, e.g. the number of log errors of a trigger. */
public class NumberInstanceComparisonValue implements IInstanceComparisonValue {

	/** Passed as {@code lowerLocalIsImprovement} when a lower local count is an improvement. */
	public static final boolean LOWER_LOCAL_IMPROVEMENT = true;

	private final String key;

	private final int value;

	private final @Nullable IDetailedInstanceComparisonContribution details;

	private final boolean lowerLocalIsImprovement;

	/** The key under which the accepted deviation is looked up. */
	private final String acceptedDeviationKey;

	/** Creates a value without a direction of improvement, whose accepted deviation is looked up by its key. */
	public NumberInstanceComparisonValue(String key, int value,
			@Nullable IDetailedInstanceComparisonContribution details) {
		this(key, value, details, false, key);
	}

	/**
	 * Constructor.
	 *
	 * @param lowerLocalIsImprovement whether a lower local count is an improvement, see
	 *                                {@link #LOWER_LOCAL_IMPROVEMENT}
	 * @param acceptedDeviationKey    the key under which the accepted deviation is looked up
	 */
	public NumberInstanceComparisonValue(String key, int value,
			@Nullable IDetailedInstanceComparisonContribution details, boolean lowerLocalIsImprovement,
			String acceptedDeviationKey) {
		this.key = key;
		this.value = value;
		this.details = details;
		this.lowerLocalIsImprovement = lowerLocalIsImprovement;
		this.acceptedDeviationKey = acceptedDeviationKey;
	}

	@Override
	public Optional<PredefinedImprovedInstanceComparisonDiffEntry> computeDifference(
			@Nullable IInstanceComparisonValue other, boolean selfIsLocal,
			InstanceComparisonContributionBase.ComparisonContext context) {
		InstanceComparisonDiffEntryExamples examples = IInstanceComparisonValue.computeExamples(key, this, other,
				selfIsLocal);
		if (other == null) {
			return Optional.of(PredefinedImprovedInstanceComparisonDiffEntry.fromObject(key,
					selfIsLocal ? value : null, selfIsLocal ? null : value, examples, false, false));
		}
		if (!(other instanceof NumberInstanceComparisonValue otherNumber)) {
			return Optional.of(PredefinedImprovedInstanceComparisonDiffEntry.fromObject(key,
					selfIsLocal ? getValueHumanReadable() : other.getValueHumanReadable(),
					selfIsLocal ? other.getValueHumanReadable() : getValueHumanReadable(), false));
		}
		int local = selfIsLocal ? value : otherNumber.value;
		int remote = selfIsLocal ? otherNumber.value : value;
		if (local == remote && examples.getMissingLocal().isEmpty() && examples.getMissingRemote().isEmpty()) {
			return Optional.empty();
		}
		boolean onlyImprovement = lowerLocalIsImprovement && local < remote && examples.getMissingRemote().isEmpty();
		boolean withinAcceptedDeviation = IInstanceComparisonValue.isWithinAcceptedDeviation(local, remote,
				context.getAcceptedComparisonDeviation(acceptedDeviationKey));
		return Optional.of(PredefinedImprovedInstanceComparisonDiffEntry.fromObject(key, local, remote, examples,
				onlyImprovement, withinAcceptedDeviation));
	}

	@Override
	public @Nullable IDetailedInstanceComparisonContribution getDetails() {
		return details;
	}

	@Override
	public String getValueHumanReadable() {
		return String.valueOf(value);
	}
}
