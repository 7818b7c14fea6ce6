package com.melnevo.index.admin.instance_comparison.snapshot.contributions;

import com.melnevo.index.admin.instance_comparison.comparison.InstanceComparisonDiffEntryExamples;
import com.melnevo.index.admin.instance_comparison.comparison.PredefinedImprovedInstanceComparisonDiffEntry;

import java.util.Objects;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/** A text compared between two instances, e.g. a setting or a content hash; any difference is reported. */
public class StringInstanceComparisonValue implements IInstanceComparisonValue {

	private final String key;

	private final @Nullable String value;

	/** Whether differences in whitespace only are ignored when the differing lines are highlighted. */
	private final boolean ignoreWhitespace;

	/** Creates a value whose differences are highlighted including whitespace. */
	public StringInstanceComparisonValue(String key, @Nullable String value) {
		this(key, value, false);
	}

	/** Constructor. */
	public StringInstanceComparisonValue(String key, @Nullable String value, boolean ignoreWhitespace) {
		this.key = key;
		this.value = value;
		this.ignoreWhitespace = ignoreWhitespace;
	}

	@Override
	public Optional<PredefinedImprovedInstanceComparisonDiffEntry> computeDifference(
			@Nullable IInstanceComparisonValue other, boolean selfIsLocal,
			InstanceComparisonContributionBase.ComparisonContext context) {
		String otherValue = null;
		if (other != null) {
			otherValue = other.getValueHumanReadable();
			if (Objects.equals(getValueHumanReadable(), otherValue)) {
				return Optional.empty();
			}
		}
		String local = selfIsLocal ? getValueHumanReadable() : otherValue;
		String remote = selfIsLocal ? otherValue : getValueHumanReadable();
		return Optional.of(PredefinedImprovedInstanceComparisonDiffEntry.fromObject(key, local, remote,
				InstanceComparisonDiffEntryExamples.EMPTY, false, false, ignoreWhitespace));
	}

	@Override
	public @Nullable IDetailedInstanceComparisonContribution getDetails() {
		return null;
	}

	@Override
	public String getValueHumanReadable() {
		return String.valueOf(value);
	}
}
