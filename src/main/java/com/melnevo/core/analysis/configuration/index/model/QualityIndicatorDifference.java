package com.melnevo.core.analysis.configuration.index.model;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * The differences of a quality indicator between two versions of an analysis profile.
 *
 * @param name                     the name of the indicator in the new version
 * @param oldName                  the name in the old version, if the indicator was renamed; else null
 * @param analysisGroupDifferences the differences of its analysis groups (changed groups only)
 */
public record QualityIndicatorDifference(String name, @Nullable String oldName,
		List<AnalysisGroupDifference> analysisGroupDifferences) {

	/** Returns whether the indicator did not change. */
	public boolean isEmpty() {
		return oldName == null && analysisGroupDifferences.isEmpty();
	}
}
