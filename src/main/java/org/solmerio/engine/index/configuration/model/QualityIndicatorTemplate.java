package org.solmerio.engine.index.configuration.model;

import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Template for a quality indicator: a name, its analysis groups and switches for its findings
 * metrics.
 */
@ExportToTypeScript
public class QualityIndicatorTemplate extends ConfigurationBase {

	/** Name of the quality indicator */
	@JsonProperty("name")
	private final String name;
	
	/** Names of the analysis groups of this quality indicator */
	@JsonProperty("groupNames")
	private final List<String> groupNames = new ArrayList<>();

	/** Metric to compute number findings in a quality indicator. */
	@JsonProperty("qualityIndicatorFindingsCountMetric")
	@ConfigExposed(name = "Number of Findings", description = "Enables metric for the number of findings for this quality indicator.")
	public boolean qualityIndicatorFindingsCountMetric = false;

	/** Metric to compute findings density a quality indicator. */
	@JsonProperty("qualityIndicatorFindingsDensityMetric")
	@ConfigExposed(name = "Findings Density", description = "Enables metric for the findings density for this quality indicator.")
	public boolean qualityIndicatorFindingsDensityMetric = false;

	/** Metric to compute number red findings in a quality indicator. */
	@JsonProperty("qualityIndicatorFindingsCountRedMetric")
	@ConfigExposed(name = "Number of Findings (Red)", description = "Enables metric for the number of red findings for this quality indicator.")
	public boolean qualityIndicatorFindingsCountRedMetric = false;

	/** Metric to compute red findings density a quality indicator. */
	@JsonProperty("qualityIndicatorFindingsDensityRedMetric")
	@ConfigExposed(name = "Findings Density (Red)", description = "Enables metric for the red findings density for this quality indicator.")
	public boolean qualityIndicatorFindingsDensityRedMetric = false;

	/** Metric to compute number yellow findings in a quality indicator. */
	@JsonProperty("qualityIndicatorFindingsCountYellowMetric")
	@ConfigExposed(name = "Number of Findings (Yellow)", description = "Enables metric for the number of yellow findings for this quality indicator.")
	public boolean qualityIndicatorFindingsCountYellowMetric = false;

	/** Metric to compute yellow findings density a quality indicator. */
	@JsonProperty("qualityIndicatorFindingsDensityYellowMetric")
	@ConfigExposed(name = "Findings Density (Yellow)", description = "Enables metric for the yellow findings density for this quality indicator.")
	public boolean qualityIndicatorFindingsDensityYellowMetric = false;

	public QualityIndicatorTemplate(String name, AnalysisGroupDescriptor... groups) {
		this.name = name;

		for (AnalysisGroupDescriptor group : groups) {
			addGroup(group);
		}

		// Runs after the fields and groups are set so the exposed options see their final state.
		autoExpose();
	}

	/** Returns the name */
	public String getName() {
		return name;
	}

	/** Adds a new group */
	public void addGroup(AnalysisGroupDescriptor group) {
		// Only registered groups may be added; only the name is kept.
		CCSMAssert.isTrue(group.isRegistered(), "May only add groups that have been registered.");
		groupNames.add(group.getName());
	}
	
	/** Returns the group names */
	public UnmodifiableList<String> getGroupNames() {
		return CollectionUtils.asUnmodifiable(groupNames);
	}


	/** Removes the given group names */
	public void removeGroups(Collection<String> groupNamesToRemove) {
		// Going through a HashSet drops duplicate names and does not keep the former group order.
		Set<String> newGroupNames = new HashSet<>(groupNames);
		newGroupNames.removeAll(groupNamesToRemove);
		groupNames.clear();
		groupNames.addAll(newGroupNames);
	}

	@Override
	public String toString() {
		return name;
	}
	

	@Override
	public void configureProject(ProjectCreationProxy proxy) {
		// nothing to do here
	}
	
	
}
