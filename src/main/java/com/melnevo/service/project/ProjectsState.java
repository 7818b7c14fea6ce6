/*
 * Carries each project's analysis state as JSON and splits the project ids into two lists at
 * construction. One list holds the projects still in initial analysis and the other holds all the
 * rest. The split is made once from the map passed in, and the getters return unmodifiable views.
 */
package com.melnevo.service.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import org.solmerio.engine.index.run.progress.EAnalysisState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/** Represents a model of projects and their states. */
public class ProjectsState {

	@JsonProperty
	private final List<PublicProjectId> projects;

	@JsonProperty
	private final List<PublicProjectId> initialProjects;

	@JsonProperty
	private final Map<PublicProjectId, EAnalysisState> projectStates;

	@JsonCreator
	public ProjectsState(@JsonProperty Map<PublicProjectId, EAnalysisState> projectStates) {
		this.projectStates = CollectionUtils.asUnmodifiable(projectStates);
		projects = new ArrayList<>();
		initialProjects = new ArrayList<>();
		// A project goes into the initial list only when its state is exactly INITIAL_ANALYSIS.
		// Every other state, including null, goes into projects. Both lists follow the key order
		// of the map that was passed in.
		for (PublicProjectId project : projectStates.keySet()) {
			if (projectStates.get(project) == EAnalysisState.INITIAL_ANALYSIS) {
				initialProjects.add(project);
			} else {
				projects.add(project);
			}
		}
	}

	public UnmodifiableList<PublicProjectId> getProjects() {
		return CollectionUtils.asUnmodifiable(projects);
	}

	public UnmodifiableList<PublicProjectId> getInitialProjects() {
		return CollectionUtils.asUnmodifiable(initialProjects);
	}

	public Map<PublicProjectId, EAnalysisState> getProjectStates() {
		return projectStates;
	}

}
