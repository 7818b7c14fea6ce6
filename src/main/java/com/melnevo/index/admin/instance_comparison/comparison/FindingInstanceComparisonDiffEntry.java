/*
 * Holds one difference in finding counts between the local and the remote instance, read from JSON
 * through the annotated constructor, which also accepts the alias keys localFindingsCount and
 * remoteFindingsCount. Each side's counts are a FindingsCount triple of normal, tolerated and
 * false-positive findings. An optional DetailedFindingInstanceComparisonDiff adds the counts of
 * new local and disappeared remote findings. hasRealDifference and isOnlyImprovement combine both
 * triples, the detailed diff and the inherited examples.
 */
package com.melnevo.index.admin.instance_comparison.comparison;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.lang.ToStringHelpers;

import java.io.Serial;
import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * A single difference between two Melnevo instances regarding the number of findings.
 */
@IndexValueClass
public final class FindingInstanceComparisonDiffEntry
		extends InstanceComparisonDiffEntryBase<FindingInstanceComparisonDiffEntry.FindingsCount> {

	@Serial
	private static final long serialVersionUID = 1L;

	/**
	 * One constant names both the field and the constructor parameter, so writing and reading JSON
	 * use the same key.
	 */
	private static final String DETAILED_FINDINGS_DIFF_PROPERTY = "detailedFindingsDiff";

	/**
	 * Optional detailed diff of the findings, may be null.
	 */
	@JsonProperty(DETAILED_FINDINGS_DIFF_PROPERTY)
	private final @Nullable DetailedFindingInstanceComparisonDiff detailedDiff;

	@JsonCreator
	public FindingInstanceComparisonDiffEntry(
			@JsonProperty String name,
			@JsonProperty @JsonAlias("localFindingsCount") FindingsCount localValue,
			@JsonProperty @JsonAlias("remoteFindingsCount") FindingsCount remoteValue,
			@JsonProperty(DETAILED_FINDINGS_DIFF_PROPERTY) @Nullable DetailedFindingInstanceComparisonDiff detailedDiff,
			@JsonProperty InstanceComparisonDiffEntryExamples examples,
			@JsonProperty boolean withinAcceptedDeviations) {
		// The base class keeps name, examples and both counts as protected fields, which the
		// methods below read directly.
		super(name, examples, localValue, remoteValue, withinAcceptedDeviations);
		this.detailedDiff = detailedDiff;
	}

	public boolean hasRealDifference() {
		// Since && binds tighter than ||, the detailed diff only counts when it is present; for
		// example, equal counts with one missing-remote example still give true.
		return !localValue.equals(remoteValue) ||
				detailedDiff != null && detailedDiff.hasRealDifference() ||
				!examples.getMissingRemote().isEmpty() ||
				!examples.getMissingLocal().isEmpty();
	}

	@Override
	public boolean isOnlyImprovement() {
		// True only when normal and tolerated counts match and local has strictly fewer false
		// positives; e.g. local (5,2,3) vs remote (5,2,4) gives true, while equal triples give
		// false.
		boolean onlyImprovement = localValue.normal() == remoteValue.normal() &&
				localValue.tolerated() == remoteValue.tolerated() &&
				localValue.falsePositive() < remoteValue.falsePositive();
		// With a detailed diff, there must also be no new local findings of any kind, and only
		// false positives may have disappeared from remote.
		if (detailedDiff != null) {
			onlyImprovement &= detailedDiff.newLocalFindings.isZero() &&
					detailedDiff.disappearedRemoteFindings.normal == 0 &&
					detailedDiff.disappearedRemoteFindings.tolerated == 0;
		}
		return onlyImprovement;
	}

	/** Additional detail on some of the differences shown in {@link FindingInstanceComparisonDiffEntry}. */
	@IndexValueClass
	public static class DetailedFindingInstanceComparisonDiff implements Serializable {

		@Serial
		private static final long serialVersionUID = 1L;

		@JsonProperty
		public final FindingsCount newLocalFindings;
		@JsonProperty
		public final FindingsCount disappearedRemoteFindings;

		@JsonProperty
		private final double relativeChangeForCheck;
		@JsonProperty
		private final double relativeChangeForAllFindings;
		@JsonProperty
		private final double influenceOnFindingsDensity;

		@JsonCreator
		public DetailedFindingInstanceComparisonDiff(
				@JsonProperty FindingsCount newLocalFindings,
				@JsonProperty FindingsCount disappearedRemoteFindings,
				@JsonProperty double relativeChangeForCheck,
				@JsonProperty double relativeChangeForAllFindings,
				@JsonProperty double influenceOnFindingsDensity) {
			this.newLocalFindings = newLocalFindings;
			this.disappearedRemoteFindings = disappearedRemoteFindings;
			this.relativeChangeForCheck = relativeChangeForCheck;
			this.relativeChangeForAllFindings = relativeChangeForAllFindings;
			this.influenceOnFindingsDensity = influenceOnFindingsDensity;
		}

		/**
		 * The outer class can call this private method because it is nested; it is true if either
		 * triple has any non-zero category.
		 */
		private boolean hasRealDifference() {
			return !newLocalFindings.isZero() || !disappearedRemoteFindings.isZero();
		}
	}

	@IndexValueClass
	public record FindingsCount(
			@JsonProperty int normal,
			@JsonProperty int tolerated,
			@JsonProperty int falsePositive
	) implements Serializable {

		@JsonCreator
		public FindingsCount {}

		@Override
		public String toString() {
			// E.g. (7,0,0) prints "7", while (7,1,0) prints "7 (1 tolerated, 0 false positives)".
			if (tolerated <= 0 && falsePositive <= 0) {
				return String.valueOf(normal);
			}
			return "%d (%d tolerated, %d false positives)".formatted(normal, tolerated, falsePositive);
		}

		public boolean isZero() {
			return normal == 0 && tolerated == 0 && falsePositive == 0;
		}
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
