/*
 * Computes which files under a uniform path changed between two commits and how.
 * Path-to-content-hash maps are read from the container index at the start and the end commit.
 * Their key sets are diffed into added, removed and common paths. Added paths whose first history
 * entry is an origin change become moves, when the origin was removed, or copies, when the origin
 * still existed at the start. Common paths with different hashes become edits, and the entries are
 * returned sorted.
 */
package org.solmerio.engine.service.resource;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import com.melnevo.index.resource.ContainerInfo;
import org.solmerio.engine.index.shared.EElementHistoryChangeType;
import com.melnevo.index.repository.history.ElementHistoryEntry;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import com.melnevo.index.findings.calculation.TokenElementChurnWithOriginInfo;
import com.melnevo.index.repository.history.EChangeEntryOrigin;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Endpoints related to deltas between two states of Melnevo.
 */
@Path("api/projects/{project}/delta/affected-files")
public class TokenElementChurnService extends TimeRangeResourceServiceBase {

	/** Gets the token element churn */
	@GET
	@PublicApi(since = EMelnevoVersion.VERSION_5_9_10)
	@Operation(summary = "Get token element churn",
			description = "Provides a token element churn (i.e., the list of changed elements) for a given uniform path and time range.", //
			tags = "Delta", //
			responses = {
					@ApiResponse(responseCode = "400", description = "Neither start timestamp nor time range provided."),
					@ApiResponse(responseCode = "400", description = "Provided end timestamp is smaller than start timestamp.") })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<TokenElementChurnWithOriginInfo> getDeltaAffectedFiles(
			@BeanParam TimeRangeResourceServiceQueryOptions timeRangeParameters) throws StorageException {
		// Resolves t1, t2 and max-milliseconds into two commits and answers 400 when the end lies
		// before the start.
		TimeRange timeRange = createTimeRange(timeRangeParameters);
		UniformPath uniformPath = timeRangeParameters.getUniformPath();
		// Both maps are built for the same uniform path and keyed with the architecture prefix
		// removed, so their keys can be compared directly.
		Map<String, String> startPathToContentHash = getUniformPathToHashMapping(uniformPath, timeRange.getStart());
		Map<String, String> endPathToContentHash = getUniformPathToHashMapping(uniformPath, timeRange.getEnd());

		Set<String> startPaths = startPathToContentHash.keySet();
		Set<String> endPaths = endPathToContentHash.keySet();

		// Set differences on the keys; for start {a, b} and end {b, c} this gives added {c} and
		// removed {a}.
		Set<String> addedPaths = new HashSet<>(endPaths);
		addedPaths.removeAll(startPaths);
		Set<String> removedPaths = new HashSet<>(startPaths);
		removedPaths.removeAll(endPaths);

		PairList<String, ElementHistoryEntry> movedPathsWithElementHistory = new PairList<>();
		PairList<String, ElementHistoryEntry> copiedPathsWithElementHistory = new PairList<>();

		// Mutates removedPaths and fills both pair lists, so it must run before the DELETE entries
		// are added, or moved origins would also be reported as deletions.
		setMovedAndCopiedPaths(timeRange, startPaths, addedPaths, removedPaths, movedPathsWithElementHistory,
				copiedPathsWithElementHistory);

		// Move and copy targets are dropped from the added set so that each path is reported under
		// only one change type.
		CollectionUtils.removeAll(addedPaths, CollectionUtils.unionList(movedPathsWithElementHistory.extractFirstList(),
				copiedPathsWithElementHistory.extractFirstList()));

		List<TokenElementChurnWithOriginInfo> result = new ArrayList<>();
		addPaths(result, timeRange, addedPaths, EElementHistoryChangeType.ADD);
		addPaths(result, timeRange, removedPaths, EElementHistoryChangeType.DELETE);
		addPaths(result, timeRange, movedPathsWithElementHistory, EElementHistoryChangeType.MOVE);
		addPaths(result, timeRange, copiedPathsWithElementHistory, EElementHistoryChangeType.COPY);

		// Intersection of start and end keys; for the example above this is {b}.
		Set<String> commonPaths = new HashSet<>(startPaths);
		commonPaths.retainAll(endPaths);

		for (String path : commonPaths) {
			// Equal hashes mean unchanged content, and such paths are skipped; only a differing
			// hash yields an EDIT entry.
			if (!Objects.equals(startPathToContentHash.get(path), endPathToContentHash.get(path))) {
				result.add(new TokenElementChurnWithOriginInfo(timeRange.getEnd(), timeRange.getEnd(),
						timeRange.getStart(), path, EElementHistoryChangeType.EDIT, EChangeEntryOrigin.REPOSITORY_COMMIT,
						null, null));
			}
		}

		// Entries are collected type by type, so this sort fixes the final order using the
		// entries' natural ordering.
		Collections.sort(result);

		return result;
	}

	/** Adds an entry for each of the given paths with the specified {@link EElementHistoryChangeType}. */
	private static void addPaths(Collection<TokenElementChurnWithOriginInfo> churnInfos,
			TimeRange timeRange, Collection<String> paths, EElementHistoryChangeType changeType) {
		CommitDescriptor latestExistingCommit;
		for (String path : paths) {
			// A deleted path last existed at the start commit, while added, moved and copied paths
			// exist at the end commit.
			if (changeType == EElementHistoryChangeType.DELETE) {
				latestExistingCommit = timeRange.getStart();
			} else {
				latestExistingCommit = timeRange.getEnd();
			}
			churnInfos.add(new TokenElementChurnWithOriginInfo(timeRange.getEnd(), latestExistingCommit,
					timeRange.getStart(), path, changeType, EChangeEntryOrigin.REPOSITORY_COMMIT, null, null));
		}
	}

	/** Adds the moved/copied paths with the specified {@link EElementHistoryChangeType}. */
	private static void addPaths(Collection<TokenElementChurnWithOriginInfo> churnInfos,
			TimeRange timeRange, PairList<String, ElementHistoryEntry> paths, EElementHistoryChangeType moveOrCopy) {
		// Unlike plain adds, these entries carry the origin, origin path and origin commit taken
		// from the matching history entry.
		for (Pair<String, ElementHistoryEntry> path : paths) {
			ElementHistoryEntry entry = path.getSecond();
			churnInfos.add(new TokenElementChurnWithOriginInfo(timeRange.getEnd(), timeRange.getEnd(),
					timeRange.getStart(), path.getFirst(), moveOrCopy, entry.getChangeEntryOrigin(), entry.getOriginPath(),
					entry.getOriginCommit()));
		}
	}

	/**
	 * Searches for all paths in the received added paths whose first history entry is an origin
	 * change. If the origin path was removed, the path was actually moved, not deleted and created
	 * independently. If the origin path still exists in the start paths, the path was copied.
	 */
	private void setMovedAndCopiedPaths(TimeRange timeRange,
			Set<String> startPaths, Set<String> addedPaths, Set<String> removedPaths,
			PairList<String, ElementHistoryEntry> movedPaths,
			PairList<String, ElementHistoryEntry> copiedPaths)
			throws StorageException {

		CommitDescriptor start = timeRange.getStart();
		CommitDescriptor end = timeRange.getEnd();

		CommitDescriptorIndex commitIndex = openProjectIndex(CommitDescriptorIndex.class, null);
		// First-parent commits from the end commit back to the start timestamp; their order
		// decides which history entry counts as first for a path.
		List<ParentedCommitDescriptor> commits = commitIndex.getCommitHistoryWithFirstParentCommits(end,
				start.getTimestamp());

		Map<String, ElementHistoryEntry> pathToFirstHistoryEntry = buildAddedPathToFirstEntryMapping(addedPaths,
				commits);

		for (Map.Entry<String, ElementHistoryEntry> entry : pathToFirstHistoryEntry.entrySet()) {
			ElementHistoryEntry historyEntry = entry.getValue();
			// Only origin-changing entries are examined; other first entries leave the path as a
			// plain add.
			if (EElementHistoryChangeType.ORIGIN_CHANGE.contains(historyEntry.getChangeType())) {
				String originPath = historyEntry.getOriginPath();
				// Removing the origin here means that a later added path with the same origin no
				// longer finds it among the removed paths. That later path is reported as a copy
				// instead, because startPaths still holds the origin. Which path wins depends on
				// map iteration order. An origin found in neither set leaves the path as a plain
				// add.
				if (removedPaths.contains(originPath)) {
					removedPaths.remove(originPath);
					movedPaths.add(entry.getKey(), historyEntry);
				} else if (startPaths.contains(originPath)) {
					copiedPaths.add(entry.getKey(), historyEntry);
				}
			}
		}
	}

	/** Builds a mapping of uniform path to {@link ElementHistoryEntry} referring to the origin data. */
	private Map<String, ElementHistoryEntry> buildAddedPathToFirstEntryMapping(Set<String> addedPaths,
			List<ParentedCommitDescriptor> commits) throws StorageException {
		// Maps each added path to the entry from the first commit, in list order, that has history
		// for it; an empty commit list yields an empty map.
		Map<String, ElementHistoryEntry> pathToFirstHistoryEntry = new HashMap<>();
		List<String> addedPathsList = new ArrayList<>(addedPaths);
		for (CommitDescriptor commitDescriptor : commits) {
			ElementHistoryIndex historyIndex = openProjectIndex(ElementHistoryIndex.class,
					IndexUtils.createReadHistoryAccessOption(commitDescriptor));
			// The returned list is read by index, so it is expected to match the requested paths
			// in size and order, with null where a path has no entry.
			List<ElementHistoryEntry> values = historyIndex.getHistoryEntries(addedPathsList);
			// The loop walks a snapshot because resolved paths are removed from addedPathsList,
			// which would otherwise shift indices. Removal also keeps later commits from
			// overwriting an entry already found and shrinks the next query.
			List<String> addedPathsCopy = new ArrayList<>(addedPathsList);
			for (int i = 0; i < addedPathsCopy.size(); i++) {
				String path = addedPathsCopy.get(i);
				ElementHistoryEntry historyEntry = values.get(i);
				if (historyEntry != null) {
					pathToFirstHistoryEntry.put(path, historyEntry);
					addedPathsList.remove(path);
				}
			}
		}
		return pathToFirstHistoryEntry;
	}

	/** Returns a mapping of all uniform paths and hashes contained in the given path. */
	private Map<String, String> getUniformPathToHashMapping(UniformPath path, CommitDescriptor commit)
			throws StorageException {

		String uniformPath = path.toString();
		ContainerIndex containerIndex = openProjectIndex(ContainerIndex.class, "container",
				IndexUtils.createReadHistoryAccessOption(commit));
		// A file is looked up in its parent's container. A null hash, possible when a redirect
		// target has no parent, fails the assertion instead of being dropped.
		if (containerIndex.isFile(uniformPath)) {
			String parentPath = UniformPathUtils.getParentPath(uniformPath);
			ContainerInfo container = containerIndex.getValue(parentPath);
			String hash = getHash(uniformPath, container, containerIndex);
			CCSMAssert.isNotNull(hash, "Expected hash for file: " + uniformPath);
			return Collections.singletonMap(ArchitectureMetricsUtils.removeArchitecturePathPrefix(uniformPath), hash);
		}
		// Anything that is not a file is treated as a directory, including the root path given as
		// an empty string.
		return getUniformPathToHashMappingForDirectory(uniformPath, containerIndex);
	}

	/**
	 * Determines the hash for the given {@code childUniformPath}, assuming that it is contained in the given
	 * {@link ContainerInfo}. Also handling the case that the hash is only a "redirect" to another file.
	 */
	private static String getHash(String childUniformPath, ContainerInfo container, ContainerIndex containerIndex)
			throws StorageException {
		String hash = container.getHash(childUniformPath);
		// A redirect is followed by one hop only. The target's hash is read from the container of
		// the target's parent, and a target at root level, with an empty parent, gives null.
		if (hash.startsWith("redirect:")) {
			String uniformPath = StringUtils.stripPrefix(hash, "redirect:");
			String parentPath = UniformPathUtils.getParentPath(uniformPath);
			if (StringUtils.isEmpty(parentPath)) {
				return null;
			}
			return containerIndex.getValue(parentPath).getHash(uniformPath);
		}
		return hash;
	}

	/** Returns a mapping of uniform paths and their hashes contained in the given directory path. */
	private static Map<String, String> getUniformPathToHashMappingForDirectory(String uniformPath,
			ContainerIndex containerIndex) throws StorageException {
		Map<String, String> pathToHash = new HashMap<>();

		List<ContainerInfo> containers = new ArrayList<>();

		// The directory's own container is included when it exists, since its direct children are
		// not matched by the prefix query below.
		ContainerInfo directoryContainer = containerIndex.getValue(uniformPath);
		if (directoryContainer != null) {
			containers.add(directoryContainer);
		}

		// needed to avoid adding a leading "/", if we are at root level
		String prefix = "";
		// For "src" the prefix becomes "src/", so a sibling such as "src2" does not match. The
		// root keeps an empty prefix, which matches every container.
		if (!uniformPath.equals("")) {
			prefix = StringUtils.ensureEndsWith(uniformPath, UniformPathUtils.SEPARATOR);
		}
		// Every nested container is fetched by prefix, so subdirectories are covered without
		// recursion.
		containers.addAll(containerIndex.getEntriesStartingWith(prefix).getSecondList());

		for (ContainerInfo container : containers) {
			for (String child : container.getChildren()) {
				// Child containers are skipped because their files come from their own
				// ContainerInfo in this list.
				if (!container.childIsAContainer(child) && !shouldBeIgnored(uniformPath, child)) {
					String hash = getHash(child, container, containerIndex);
					// Redirects that cannot be resolved are omitted, so such files appear in
					// neither map.
					if (hash != null) {
						pathToHash.put(ArchitectureMetricsUtils.removeArchitecturePathPrefix(child), hash);
					}
				}
			}
		}
		return pathToHash;
	}

	/**
	 * Architecture-prefixed children are excluded unless the queried path is itself an
	 * architecture path, so ordinary deltas never mix in architecture files.
	 */
	private static boolean shouldBeIgnored(String uniformPath, String child) {
		// Ignore archi files when delta for "traditional" files is queried
		return !uniformPath.startsWith(UniformPath.EType.ARCHITECTURE.getPrefix())
				&& child.startsWith(UniformPath.EType.ARCHITECTURE.getPrefix());
	}
}
