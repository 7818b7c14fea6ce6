package com.melnevo.core.analysis.configuration.index.model;

import java.util.List;

/**
 * The differences of an analysis group between two versions of an analysis profile.
 *
 * @param name          the name of the group
 * @param addedChecks   the options (checks) set in the new version only, each as pair of name and value
 * @param removedChecks the options (checks) set in the old version only, each as pair of name and old value
 */
public record AnalysisGroupDifference(String name, List<String[]> addedChecks, List<String[]> removedChecks) {

	/** Returns whether the group did not change. */
	public boolean isEmpty() {
		return addedChecks.isEmpty() && removedChecks.isEmpty();
	}
}
