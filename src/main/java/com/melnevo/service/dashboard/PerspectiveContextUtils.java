package com.melnevo.service.dashboard;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DateTimeUtils;

import com.melnevo.core.user.ProjectUserActivityIndex;
import com.melnevo.service.framework.IMelnevoServiceInfo;
import com.melnevo.service.project.ProjectsState;

import org.solmerio.engine.service.core.ISolmeRioServiceInfo;

/** Helpers for the context of the perspectives (the information every page of the UI needs). */
public final class PerspectiveContextUtils {

	/** The period within which activity in a project makes it a recent project. */
	private static final Duration RECENT_PERIOD = Duration.ofDays(30);

	/** The maximal number of recent projects. */
	private static final int MAX_RECENT_PROJECTS = 5;

	private PerspectiveContextUtils() {
		// utility class
	}

	/**
	 * Returns the visible projects the current user was active in within the recent period (at most
	 * {@link #MAX_RECENT_PROJECTS}, in the order of the visible projects).
	 */
	public static List<ProjectInfo> getRecentProjectsForUser(IMelnevoServiceInfo serviceInfo,
			List<ProjectInfo> visibleProjects) throws StorageException {
		ProjectUserActivityIndex activityIndex = serviceInfo.getIndexLayer()
				.openGlobalIndex(ProjectUserActivityIndex.class);
		String user = ProjectUserActivityIndex.anonymizeUserNames(List.of(serviceInfo.getUser().getUsername()))
				.iterator().next();
		Instant end = DateTimeUtils.now().plus(Duration.ofDays(1));
		Instant start = end.minus(RECENT_PERIOD);
		List<ProjectInfo> recentProjects = new ArrayList<>();
		for (ProjectInfo project : visibleProjects) {
			Set<String> activeUsers = activityIndex.getUniqueUsers(project.getPrimaryPublicId(), start, end);
			if (activeUsers.contains(user)) {
				recentProjects.add(project);
				if (recentProjects.size() == MAX_RECENT_PROJECTS) {
					break;
				}
			}
		}
		return recentProjects;
	}

	/** Returns the analysis states of the projects the current user can see, read one project after the other. */
	public static ProjectsState getProjectsState(ISolmeRioServiceInfo serviceInfo) throws StorageException {
		Map<PublicProjectId, EAnalysisState> states = new HashMap<>();
		for (ProjectInfo project : serviceInfo.getPermissions().getVisibleProjects()) {
			states.put(project.getPrimaryPublicId(),
					serviceInfo.getIndexLayer().openProgressIndex(project.getPrimaryPublicId()).getAnalysisState());
		}
		return new ProjectsState(states);
	}
}
