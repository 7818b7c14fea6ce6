package com.melnevo.core.analysis.configuration.index.model;

import java.util.List;

/**
 * The comparison of two versions of an analysis profile.
 *
 * @param profileDifference the differences
 */
public record AnalysisProfileHistoryVersionComparison(ProfileDifference profileDifference) {

	/**
	 * The differences between two versions of a profile.
	 *
	 * @param attributesChanged          whether the name, description, languages, tools or global options changed
	 * @param qualityIndicatorDifference the differences of the quality indicators (changed indicators only)
	 */
	public record ProfileDifference(boolean attributesChanged,
			List<QualityIndicatorDifference> qualityIndicatorDifference) {

		/** Returns whether the versions do not differ. */
		public boolean isEmpty() {
			return !attributesChanged && qualityIndicatorDifference.isEmpty();
		}
	}
}
