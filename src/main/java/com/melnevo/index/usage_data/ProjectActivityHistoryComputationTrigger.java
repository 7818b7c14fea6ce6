package com.melnevo.index.usage_data;

import com.melnevo.core.analysis.PeriodicMaintenanceJob;
import com.melnevo.core.analysis.trigger.MaintenanceTriggerBase;
import org.solmerio.engine.index.core.ProjectIndex;
import com.melnevo.core.user.ProjectActivityEntry;
import com.melnevo.core.user.ProjectActivityHistoryIndex;
import com.melnevo.core.user.ProjectUserActivityIndex;
import com.melnevo.core.user.UserIndex;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.date.DateTimeUtils;

/**
 * Triggers the computation of the project activity history entries.
 * For each primary project, an entry is computed that captures both the number of unique (non-technical) user names
 * that have had activity in the project, as well as the number of unique committer identities associated with the
 * project. An additional entry is computed for the whole instance.
 */
@PeriodicMaintenanceJob(cronExpression = "0 0 * * 0")
public class ProjectActivityHistoryComputationTrigger extends MaintenanceTriggerBase {

	/** The number of days to look back when computing the project activity history. */
	private static final int LOOKBACK_DAYS = 180;

	@Override
	public void execute() throws Exception {
		ProjectActivityHistoryIndex activityCountsIndex = indexLayer.openGlobalIndex(ProjectActivityHistoryIndex.class);
		CommitterDataCollector committerCollector = new CommitterDataCollector(indexLayer);

		// Committers are collected over the same LOOKBACK_DAYS as user activity, which keeps both
		// counts covering the same period.
		Map<PublicProjectId, Set<CommitterDisplayName>> committersByProject = committerCollector
				.collectCommittersPerProject(LOOKBACK_DAYS);

		// A single instant serves both as the end of the user lookback window and as the timestamp
		// of every entry, so all entries from one run line up exactly.
		Instant now = DateTimeUtils.now();

		Map<PublicProjectId, Set<CommitterDisplayName>> primaryToCommitters = new HashMap<>();
		Map<PublicProjectId, Set<String>> primaryToActiveUsers = new HashMap<>();

		getProjectUserAndCommitterNames(committersByProject, now, primaryToCommitters, primaryToActiveUsers);

		Set<ProjectActivityEntry> projectActivityEntries = getProjectActivityEntries(now, primaryToCommitters,
				primaryToActiveUsers);

		// Entries go into a HashSet, so the store order is unspecified; each entry carries the
		// same timestamp, so one run yields one snapshot per primary project plus the instance
		// entry.
		for (ProjectActivityEntry projectActivityEntry : projectActivityEntries) {
			activityCountsIndex.store(projectActivityEntry);
		}
	}

	/** Returns a map from the primary public project id to all public project ids associated with that project. */
	private ListMap<PublicProjectId, PublicProjectId> getPrimaryToAllProjectIds()
			throws StorageException {
		ListMap<PublicProjectId, PublicProjectId> primaryToAllProjectIds = new ListMap<>();
		ProjectIndex projectIndex = indexLayer.openProjectIndex();
		List<ProjectInfo> allProjects = projectIndex.getAllProjectInfos();
		for (ProjectInfo projectInfo : allProjects) {
			PublicProjectId primaryId = projectInfo.getPrimaryPublicId();
			primaryToAllProjectIds.addAll(primaryId, projectInfo.getPublicIds());
		}
		return primaryToAllProjectIds;
	}

	/**
	 * Fills the primaryToCommitters and primaryToActiveUsers maps with the project representation as returned by
	 * {@link com.melnevo.core.index.ProjectIndex#getAllProjectInfos()} to committer names and user names respectively.
	 */
	private void getProjectUserAndCommitterNames(
			Map<PublicProjectId, Set<CommitterDisplayName>> committersByProject,
			Instant endTimestamp,
			Map<PublicProjectId, Set<CommitterDisplayName>> primaryToCommitters,
			Map<PublicProjectId, Set<String>> primaryToActiveUsers)
			throws StorageException {
		// Gets a mapping from primary project IDs to all project IDs associated with the project.
		ListMap<PublicProjectId, PublicProjectId> primaryToAllProjectIds = getPrimaryToAllProjectIds();

		// With LOOKBACK_DAYS at 180, a run at day D covers users active from D minus 180 days up
		// to D.
		Instant startTimestamp = endTimestamp.minus(LOOKBACK_DAYS, ChronoUnit.DAYS);
		ProjectUserActivityIndex projectUserActivityIndex = indexLayer
				.openGlobalIndex(ProjectUserActivityIndex.class);

		Set<String> technicalUsers = getAnonymizedTechnicalUserNames();

		// Every known primary project is visited, so a project without any committers or users
		// still ends up with keys in both maps.
		for (Map.Entry<PublicProjectId, List<PublicProjectId>> entry : primaryToAllProjectIds.entrySet()) {
			PublicProjectId primaryId = entry.getKey();
			List<PublicProjectId> allProjectIds = entry.getValue();

			for (PublicProjectId projectId : allProjectIds) {
				// A project id with no commits in the window contributes nothing, but the primary
				// still gets an entry, possibly with an empty set.
				Set<CommitterDisplayName> projectCommitters = committersByProject.getOrDefault(projectId,
						new HashSet<>());
				primaryToCommitters.computeIfAbsent(primaryId, id -> new HashSet<>()).addAll(projectCommitters);

				Set<String> activeUsers = projectUserActivityIndex.getUniqueUsers(projectId,
						startTimestamp,
						endTimestamp);
				// The technical names are anonymized before removal because the activity index
				// holds anonymized names; comparing them with raw names would match nothing.
				activeUsers.removeAll(technicalUsers);

				// Users are merged as a set, so someone active under several ids of one primary
				// project is counted once.
				primaryToActiveUsers.computeIfAbsent(primaryId, id -> new HashSet<>()).addAll(activeUsers);
			}
		}
	}

	/** Returns the anonymized technical user names. */
	private Set<String> getAnonymizedTechnicalUserNames() throws StorageException {
		UserIndex userIndex = indexLayer.openGlobalIndex(UserIndex.class);
		return ProjectUserActivityIndex.anonymizeUserNames(userIndex.getTechnicalUserNames());
	}

	/**
	 * Returns a set of {@link ProjectActivityEntry}s that contain the number of unique committer identities and unique user names
	 * for each project. An additional entry is included for the whole instance.
	 */
	private static Set<ProjectActivityEntry> getProjectActivityEntries(Instant now,
			Map<PublicProjectId, Set<CommitterDisplayName>> primaryToCommitters,
			Map<PublicProjectId, Set<String>> primaryToActiveUsers) {

		Set<ProjectActivityEntry> projectActivityEntries = new HashSet<>();
		// The union of keys covers primaries present in only one map; the missing side counts as
		// zero.
		for (PublicProjectId primaryProject : CollectionUtils
				.unionSet(primaryToCommitters.keySet(), primaryToActiveUsers.keySet())) {
			Set<CommitterDisplayName> projectCommitters = primaryToCommitters.getOrDefault(primaryProject,
					new HashSet<>());
			Set<String> activeUsers = primaryToActiveUsers.getOrDefault(primaryProject, new HashSet<>());

			// Committer identities are deduplicated before counting, so the size of the raw set
			// can be larger than the stored count.
			int committerCount = CommitterDataCollector.deduplicateCommitters(projectCommitters).size();
			int activeUserCount = activeUsers.size();

			// Currently we only keep history for the primary projects
			projectActivityEntries.add(
					new ProjectActivityEntry(primaryProject, now.toEpochMilli(), committerCount,
							activeUserCount));
		}

		// Add an entry for the whole instance
		Set<CommitterDisplayName> allCommitters = primaryToCommitters.values().stream().flatMap(Set::stream)
				.collect(Collectors.toSet());
		// Users and committers across all projects are merged before counting, so a person active
		// in two projects counts once in the instance entry and the total can be less than the sum
		// of the project counts.
		Set<String> allActiveUsers = primaryToActiveUsers.values().stream().flatMap(Set::stream)
				.collect(Collectors.toSet());
		// The instance entry uses GLOBAL_PROJECT_ID, so it is stored next to the per-project
		// entries in the same index.
		projectActivityEntries.add(new ProjectActivityEntry(ProjectActivityHistoryIndex.GLOBAL_PROJECT_ID,
				now.toEpochMilli(),
				CommitterDataCollector.deduplicateCommitters(allCommitters).size(), allActiveUsers.size()));
		return projectActivityEntries;
	}

}
