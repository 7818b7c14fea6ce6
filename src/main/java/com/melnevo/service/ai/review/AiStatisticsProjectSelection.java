package com.melnevo.service.ai.review;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.NullMarked;

/**
 * Selection logic shared by the AI statistics endpoints: a request may pass a set of project public
 * ids to restrict aggregation; an empty set means "all visible projects".
 */
@NullMarked
public final class AiStatisticsProjectSelection {

	private AiStatisticsProjectSelection() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * The projects to aggregate over: the given visible projects, restricted to those matching one of the
	 * given public ids if any are given.
	 */
	public static List<ProjectInfo> select(List<ProjectInfo> visibleProjects, Set<PublicProjectId> requestedPublicIds) {
		// An empty selection means every visible project. The caller's list is returned directly,
		// not copied.
		if (requestedPublicIds.isEmpty()) {
			return visibleProjects;
		}
		List<ProjectInfo> selected = new ArrayList<>();
		for (ProjectInfo project : visibleProjects) {
			// A project is included when any of its public ids was requested. Requested ids that
			// are not visible to the user are ignored, so they cannot widen access.
			if (project.getPublicIds().stream().anyMatch(requestedPublicIds::contains)) {
				selected.add(project);
			}
		}
		return selected;
	}
}
