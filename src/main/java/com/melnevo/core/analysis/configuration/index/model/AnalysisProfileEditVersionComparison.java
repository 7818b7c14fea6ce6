package com.melnevo.core.analysis.configuration.index.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.solmerio.engine.index.configuration.instance.QualityIndicator;

/**
 * Compares two versions of an analysis profile.
 */
public final class AnalysisProfileEditVersionComparison {

	private AnalysisProfileEditVersionComparison() {
		// static utility
	}

	/**
	 * Compares the old and the new version of a profile. Quality indicators and groups are matched by name; an
	 * indicator whose name is new and whose position held an indicator that no longer exists counts as renamed. The
	 * group differences name only groups that the indicator holds in both versions, with the options that only one
	 * version holds; any change (also groups added, removed or moved, changed option values, the order of indicators
	 * and groups) counts as changed attributes.
	 */
	public static AnalysisProfileHistoryVersionComparison getAnalysisProfileComparison(AnalysisProfile oldProfile,
			AnalysisProfile newProfile) {
		boolean attributesChanged = !Objects.equals(oldProfile.getName(), newProfile.getName())
				|| !Objects.equals(oldProfile.getDescription(), newProfile.getDescription())
				|| !oldProfile.getLanguages().equals(newProfile.getLanguages())
				|| !oldProfile.getTools().equals(newProfile.getTools())
				|| !oldProfile.getOptions().equals(newProfile.getOptions())
				|| !getIndicatorLayout(oldProfile).equals(getIndicatorLayout(newProfile));

		List<QualityIndicator> oldIndicators = oldProfile.getQualityIndicators();
		List<QualityIndicator> newIndicators = newProfile.getQualityIndicators();
		List<QualityIndicatorDifference> indicatorDifferences = new ArrayList<>();
		for (int i = 0; i < newIndicators.size(); i++) {
			QualityIndicator newIndicator = newIndicators.get(i);
			Optional<QualityIndicator> oldIndicator = findByName(oldIndicators, newIndicator.getName());
			String oldName = null;
			if (oldIndicator.isEmpty() && i < oldIndicators.size()
					&& findByName(newIndicators, oldIndicators.get(i).getName()).isEmpty()) {
				oldIndicator = Optional.of(oldIndicators.get(i));
				oldName = oldIndicators.get(i).getName();
			}
			List<AnalysisGroupDifference> groupDifferences = compareGroups(
					oldIndicator.<List<AnalysisGroup>> map(QualityIndicator::getGroups).orElse(List.of()), newIndicator.getGroups());
			QualityIndicatorDifference difference = new QualityIndicatorDifference(newIndicator.getName(), oldName,
					groupDifferences);
			if (!difference.isEmpty() || oldIndicator.isEmpty()) {
				indicatorDifferences.add(difference);
			}
		}
		return new AnalysisProfileHistoryVersionComparison(
				new AnalysisProfileHistoryVersionComparison.ProfileDifference(attributesChanged, indicatorDifferences));
	}

	private static List<AnalysisGroupDifference> compareGroups(List<AnalysisGroup> oldGroups,
			List<AnalysisGroup> newGroups) {
		List<AnalysisGroupDifference> differences = new ArrayList<>();
		for (AnalysisGroup newGroup : newGroups) {
			Map<String, String> oldOptions = oldGroups.stream().filter(group -> group.getName().equals(newGroup.getName()))
					.findFirst().map(AnalysisGroup::getOptions).orElse(null);
			if (oldOptions == null) {
				continue;
			}
			Map<String, String> newOptions = newGroup.getOptions();
			List<String[]> added = new ArrayList<>();
			newOptions.forEach((name, value) -> {
				if (!oldOptions.containsKey(name)) {
					added.add(new String[] { name, value });
				}
			});
			List<String[]> removed = new ArrayList<>();
			oldOptions.forEach((name, value) -> {
				if (!newOptions.containsKey(name)) {
					removed.add(new String[] { name, value });
				}
			});
			AnalysisGroupDifference difference = new AnalysisGroupDifference(newGroup.getName(), added, removed);
			if (!difference.isEmpty()) {
				differences.add(difference);
			}
		}
		return differences;
	}

	/** Returns the name, options and groups (with their names and options) of each indicator, in their order. */
	private static List<?> getIndicatorLayout(AnalysisProfile profile) {
		return profile.getQualityIndicators().stream()
				.map(indicator -> List.of(indicator.getName(), indicator.getOptions(), indicator.getGroups())).toList();
	}

	private static Optional<QualityIndicator> findByName(List<QualityIndicator> indicators, String name) {
		return indicators.stream().filter(indicator -> indicator.getName().equals(name)).findFirst();
	}
}
