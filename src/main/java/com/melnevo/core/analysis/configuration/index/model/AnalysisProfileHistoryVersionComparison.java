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
	 * @param attributesChanged          whether the name, description, languages, tools, global options or quality
	 *                                   indicators (their names, options, groups with their options, or order) changed
	 * @param qualityIndicatorDifference the differences of the quality indicators (new, renamed or with options added
	 *                                   to or removed from groups that both versions hold)
	 */
	public record ProfileDifference(boolean attributesChanged,
			List<QualityIndicatorDifference> qualityIndicatorDifference) {

		/** Returns whether the versions do not differ. */
		public boolean isEmpty() {
			return !attributesChanged && qualityIndicatorDifference.isEmpty();
		}
	}
}
