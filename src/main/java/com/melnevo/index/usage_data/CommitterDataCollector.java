package com.melnevo.index.usage_data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

import org.solmerio.engine.index.shared.ProjectInfo;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogFileIndex;
import com.melnevo.index.repository.RepositoryLogIndex;

/**
 * Collects the committers of the projects from their repository logs, resolved to users where possible. Committers
 * count for the license volume.
 */
public class CommitterDataCollector {

	private final IndexLayer indexLayer;

	/** Constructor. */
	public CommitterDataCollector(IndexLayer indexLayer) {
		this.indexLayer = indexLayer;
	}

	/** Returns the committers of each project (by all its public IDs) within the last given number of days. */
	public Map<PublicProjectId, Set<CommitterDisplayName>> collectCommittersPerProject(int lookbackDays)
			throws StorageException {
		long end = DateTimeUtils.now().toEpochMilli();
		long start = end - TimeUnit.DAYS.toMillis(lookbackDays);
		UserAliasLookup lookup = UserAliasLookup.createInstance(indexLayer.openGlobalStorageSystem());
		Map<PublicProjectId, Set<CommitterDisplayName>> result = new HashMap<>();
		for (ProjectInfo project : indexLayer.openProjectIndex().getAllProjectInfos()) {
			Set<CommitterDisplayName> committers = collectCommitters(project, start, end, lookup);
			for (PublicProjectId publicId : project.getPublicIds()) {
				result.computeIfAbsent(publicId, id -> new HashSet<>()).addAll(committers);
			}
		}
		return result;
	}

	/**
	 * Returns the deduplicated committers of the given projects (primary public IDs; all projects if empty) within
	 * the period, sorted by their names.
	 */
	public List<CommitterDisplayName> collectCommitterNames(EUserActivityPeriods period, Collection<String> projectIds)
			throws StorageException {
		long end = DateTimeUtils.now().toEpochMilli();
		long start = DateTimeUtils.zonedNow().minus(period.getAmount()).toInstant().toEpochMilli();
		UserAliasLookup lookup = UserAliasLookup.createInstance(indexLayer.openGlobalStorageSystem());
		Set<CommitterDisplayName> committers = new HashSet<>();
		for (ProjectInfo project : indexLayer.openProjectIndex().getAllProjectInfos()) {
			if (projectIds.isEmpty() || projectIds.contains(project.getPrimaryPublicId().toString())) {
				committers.addAll(collectCommitters(project, start, end, lookup));
			}
		}
		List<CommitterDisplayName> result = deduplicateCommitters(committers);
		result.sort(Comparator.comparing(CommitterDisplayName::toString));
		return result;
	}

	/** Returns the number of committers of all projects within the period (see {@link #collectCommitterNames}). */
	public int getNumberOfCommitters(EUserActivityPeriods period) throws StorageException {
		return collectCommitterNames(period, Set.of()).size();
	}

	/**
	 * Returns the committers of the commits of the project within the time range; entries without code changes
	 * (reviews, tolerations, external uploads) and the import's first commits are no commits of committers.
	 */
	private Set<CommitterDisplayName> collectCommitters(ProjectInfo project, long start, long end,
			UserAliasLookup lookup) throws StorageException {
		RepositoryLogIndex logIndex = indexLayer.openNonHistorizedProjectIndex(RepositoryLogIndex.class, project);
		Set<CommitterDisplayName> committers = new HashSet<>();
		for (RepositoryLogEntryAggregate entry : logIndex.getEntriesInTimeRange(start, end)) {
			if (RepositoryLogFileIndex.mayContainCodePaths(entry.getCommitTypes(), UniformPath.EType.CODE)
					&& !"Melnevo import".equals(entry.getAuthor())) {
				committers.add(lookup.resolveUsernameToCommitter(entry.getAuthor()));
			}
		}
		return committers;
	}

	/**
	 * Merges committers that share an identifier (user name or alias), as they are the same person, and returns the
	 * merged committers.
	 */
	public static List<CommitterDisplayName> deduplicateCommitters(Collection<CommitterDisplayName> committers) {
		List<Set<String>> groups = new ArrayList<>();
		List<CommitterDisplayName> representatives = new ArrayList<>();
		for (CommitterDisplayName committer : committers) {
			Set<String> identifiers = new LinkedHashSet<>(committer.getIdentifiers());
			CommitterDisplayName representative = committer;
			for (int i = groups.size() - 1; i >= 0; i--) {
				if (groups.get(i).stream().anyMatch(identifiers::contains)) {
					identifiers.addAll(groups.remove(i));
					CommitterDisplayName other = representatives.remove(i);
					if (representative.getUsername() == null) {
						representative = other;
					}
				}
			}
			groups.add(identifiers);
			representatives.add(representative);
		}
		List<CommitterDisplayName> result = new ArrayList<>();
		for (int i = 0; i < groups.size(); i++) {
			CommitterDisplayName representative = representatives.get(i);
			Set<String> aliases = new LinkedHashSet<>(groups.get(i));
			if (representative.getUsername() != null) {
				aliases.remove(representative.getUsername());
			}
			result.add(new CommitterDisplayName(representative.getUsername(), representative.getFullName(), aliases));
		}
		return result;
	}
}
