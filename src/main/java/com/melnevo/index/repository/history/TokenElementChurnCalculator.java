package com.melnevo.index.repository.history;

import org.solmerio.engine.index.shared.EElementHistoryChangeType;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.index.findings.calculation.TokenElementChurnWithOriginInfo;
import org.solmerio.engine.index.resource.ContainerIndex;
import com.melnevo.index.resource.ContainerInfo;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Calculates the delta of two commits at the token element level.
 */
public class TokenElementChurnCalculator {

	/**
	 * Go through the elementHistory index and find all paths that are added,
	 * deleted, edited, moved, copied, etc. Uses the {@link ElementHistoryIndex} to
	 * differentiate between these cases as simply using the file hash may indicate
	 * a delete and add, even though the file was moved.
	 */
	public static Map<String, TokenElementChurnWithOriginInfo> computeDelta(UniformPath uniformPath,
																			CommitDescriptor start, CommitDescriptor end, EChangeEntryOrigin modifiedChangeOrigin,
																			ProjectStorageSystem projectStorageSystem) throws StorageException {
		// Both snapshots are flattened to path-to-content-hash maps. Paths that appear only in one
		// snapshot are candidates for add or delete; paths in both with different hashes are
		// edits.
		Map<String, String> startPathToContentHash = getUniformPathToHashMapping(uniformPath, start,
				projectStorageSystem);
		Map<String, String> endPathToContentHash = getUniformPathToHashMapping(uniformPath, end, projectStorageSystem);

		// all initially added and deleted paths from metadata
		Set<String> startPaths = startPathToContentHash.keySet();
		Set<String> endPaths = endPathToContentHash.keySet();
		Set<String> addedPaths = new HashSet<>(endPaths);
		addedPaths.removeAll(startPaths);
		Set<String> removedPaths = new HashSet<>(startPaths);
		removedPaths.removeAll(endPaths);

		// the real moves and copies calculated using ElementHistory info
		PairList<String, ElementHistoryEntry> movedPathsWithElementHistory = new PairList<>();
		PairList<String, ElementHistoryEntry> copiedPathsWithElementHistory = new PairList<>();

		// walk the first-parent history from end back to the start timestamp
		CommitDescriptorIndex commitIndex = projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class, null);
		// Finds the newest commit on the end history that is not older than the start timestamp.
		// If there is none, the range holds no commits and no churn is reported, even if the two
		// snapshots differ.
		Optional<CommitDescriptor> actualEnd = commitIndex.getFirstActualCommitBeforeOrAt(end, start.getTimestamp());
		if (actualEnd.isEmpty()) {
			// no commit of the end history lies after the start timestamp
			return Collections.emptyMap();
		}

		List<ParentedCommitDescriptor> commitsInTimeRange = commitIndex
				.getCommitHistoryWithFirstParentCommits(actualEnd.get(), start.getTimestamp());
		// This must run before the added and removed lookups. It removes move origins from
		// removedPaths, so a move is reported once as MOVE rather than also as DELETE of the
		// origin.
		setMovedAndCopiedPaths(startPaths, addedPaths, removedPaths, movedPathsWithElementHistory,
				copiedPathsWithElementHistory, commitsInTimeRange, projectStorageSystem);

		// filter "normal" added paths that are actually moves/copies
		CollectionUtils.removeAll(addedPaths,
				CollectionUtils.unionList(movedPathsWithElementHistory.extractFirstList(),
						copiedPathsWithElementHistory.extractFirstList()));

		Map<String, TokenElementChurnWithOriginInfo> result = new HashMap<>();
		// look up the history entries of the remaining added and removed paths
		PairList<String, ElementHistoryEntry> addedPathsWithElementHistory = PairList
				.fromMap(buildAddedPathToFirstEntryMapping(addedPaths, commitsInTimeRange, projectStorageSystem));
		PairList<String, ElementHistoryEntry> removedPathsWithElementHistory = PairList
				.fromMap(buildAddedPathToFirstEntryMapping(
						removedPaths, commitsInTimeRange, projectStorageSystem));

		// Moves and copies are written after adds and deletes and edits after them, so with the
		// same key a later category overwrites an earlier one in the result map.
		addAddedOrDeletedPaths(result, addedPathsWithElementHistory, EElementHistoryChangeType.ADD, start, end);
		addAddedOrDeletedPaths(result, removedPathsWithElementHistory, EElementHistoryChangeType.DELETE, start, end);
		addMovedOrCopiedPaths(result, movedPathsWithElementHistory, EElementHistoryChangeType.MOVE, start, end);
		addMovedOrCopiedPaths(result, copiedPathsWithElementHistory, EElementHistoryChangeType.COPY, start, end);

		// then calculate the edited ones
		Set<String> commonPaths = new HashSet<>(startPaths);
		commonPaths.retainAll(endPaths);
		// A path present in both snapshots with unequal hashes, including a hash missing on one
		// side, counts as EDIT. Its origin is the caller-supplied origin, not the one from element
		// history.
		for (String path : commonPaths) {
			if (!Objects.equals(startPathToContentHash.get(path), endPathToContentHash.get(path))) {
				result.put(path,
						new TokenElementChurnWithOriginInfo(end, end, start, path, EElementHistoryChangeType.EDIT,
								modifiedChangeOrigin, null, null));
			}
		}

		return result;
	}

	private static void addAddedOrDeletedPaths(Map<String, TokenElementChurnWithOriginInfo> churnInfos,
											   PairList<String, ElementHistoryEntry> paths, EElementHistoryChangeType changeType, CommitDescriptor start,
											   CommitDescriptor end) {
		for (Pair<String, ElementHistoryEntry> path : paths) {
			CommitDescriptor latestExistingCommit;
			if (changeType == EElementHistoryChangeType.DELETE) {
				// A deleted element last existed at start; everything else still exists at end.
				latestExistingCommit = start;
			} else {
				latestExistingCommit = end;
			}
			churnInfos.put(path.getFirst(),
					new TokenElementChurnWithOriginInfo(end, latestExistingCommit, start, path.getFirst(), changeType,
							path.getSecond().getChangeEntryOrigin(), null, null));
		}
	}

	private static void addMovedOrCopiedPaths(Map<String, TokenElementChurnWithOriginInfo> churnInfos,
											  PairList<String, ElementHistoryEntry> paths, EElementHistoryChangeType moveOrCopy, CommitDescriptor start,
											  CommitDescriptor end) {
		for (Pair<String, ElementHistoryEntry> path : paths) {
			ElementHistoryEntry entry = path.getSecond();
			churnInfos.put(path.getFirst(), new TokenElementChurnWithOriginInfo(end, end, start, path.getFirst(),
					moveOrCopy, entry.getChangeEntryOrigin(), entry.getOriginPath(), entry.getOriginCommit()));
		}
	}

	/**
	 * Look up the element history for the given {@code addedPaths} and check
	 * whether they correspond to a move or copy and, if so, populate the
	 * {@code movedPaths} and {@code copiedPaths} lists accordingly. The origins of
	 * moves are removed from {@code removedPaths}.
	 */
	private static void setMovedAndCopiedPaths(Set<String> startPaths, Set<String> addedPaths, Set<String> removedPaths,
											   PairList<String, ElementHistoryEntry> movedPaths, PairList<String, ElementHistoryEntry> copiedPaths,
											   List<ParentedCommitDescriptor> commits, ProjectStorageSystem projectStorageSystem)
			throws StorageException {
		// The entry found is the one from the newest commit in the range that has one, because
		// commits are walked from actualEnd backwards.
		Map<String, ElementHistoryEntry> pathToFirstHistoryEntry = buildAddedPathToFirstEntryMapping(addedPaths,
				commits, projectStorageSystem);

		Set<String> toBeRemoved = new HashSet<>();
		for (Map.Entry<String, ElementHistoryEntry> entry : pathToFirstHistoryEntry.entrySet()) {
			ElementHistoryEntry historyEntry = entry.getValue();
			if (EElementHistoryChangeType.ORIGIN_CHANGE.contains(historyEntry.getChangeType())) {
				String originPath = historyEntry.getOriginPath();
				// An origin that disappeared by end means a move. An origin still present at end
				// is a copy, because it is in startPaths but not in removedPaths. An origin
				// outside the start snapshot is neither and stays a plain add.
				if (removedPaths.contains(originPath)) {
					// file moved entry was at originPath in previous commit
					toBeRemoved.add(originPath);
					movedPaths.add(entry.getKey(), historyEntry);
				} else if (startPaths.contains(originPath)) {
					// file copied entry was at originPath in previous commit
					copiedPaths.add(entry.getKey(), historyEntry);
				}
			}
		}
		removedPaths.removeAll(toBeRemoved);
	}

	private static Map<String, ElementHistoryEntry> buildAddedPathToFirstEntryMapping(Set<String> addedPaths,
																					  List<ParentedCommitDescriptor> commits, ProjectStorageSystem projectStorageSystem)
			throws StorageException {
		Map<String, ElementHistoryEntry> pathToFirstHistoryEntry = new HashMap<>();
		List<String> addedPathsList = new ArrayList<>(addedPaths);
		for (CommitDescriptor commitDescriptor : commits) {
			ElementHistoryIndex historyIndex = projectStorageSystem.openProjectIndex(ElementHistoryIndex.class,
					HistoryAccessOption.readCommit(commitDescriptor));
			// The returned list is positional: entry i belongs to addedPathsList element i, and it
			// is null when that commit has no entry for the path.
			List<ElementHistoryEntry> values = historyIndex.getHistoryEntries(addedPathsList);
			// create a copy of the list because we remove elements in it while being
			// iterated
			List<String> addedPathsCopy = new ArrayList<>(addedPathsList);

			// Found paths are removed from the working list, so later (older) commits cannot
			// overwrite the newest entry. The loop stops early once every path has been resolved.
			for (int i = 0; i < addedPathsCopy.size(); ++i) {
				String path = addedPathsCopy.get(i);
				ElementHistoryEntry historyEntry = values.get(i);
				if (historyEntry != null) {
					pathToFirstHistoryEntry.put(path, historyEntry);
					addedPathsList.remove(path);
				}
			}

			if (addedPathsList.isEmpty()) {
				break;
			}
		}
		return pathToFirstHistoryEntry;
	}

	/**
	 * Builds a mapping from the uniform path of each file at or below the given
	 * path to its hash.
	 */
	private static Map<String, String> getUniformPathToHashMapping(UniformPath path, CommitDescriptor commit,
																   ProjectStorageSystem projectStorageSystem) throws StorageException {
		String uniformPath = path.toString();

		ContainerIndex containerIndex = projectStorageSystem.openProjectIndex(ContainerIndex.class, "container",
				HistoryAccessOption.readCommit(commit));
		// For a single file the map has at most one entry. A missing hash fails the assertion
		// here, while inside a directory such files are silently skipped.
		if (containerIndex.isFile(uniformPath)) {
			String parentPath = UniformPathUtils.getParentPath(uniformPath);
			ContainerInfo container = containerIndex.getContainer(parentPath);
			String hash = getHash(uniformPath, container, containerIndex);
			CCSMAssert.isNotNull(hash, "Expected hash for file: " + uniformPath);
			return Collections.singletonMap(ArchitectureMetricsUtils.removeArchitecturePathPrefix(uniformPath), hash);
		} else {
			return getUniformPathToHashMappingForDirectory(uniformPath, containerIndex);
		}
	}

	/**
	 * Returns the hash or class list tag for the given resource.
	 * <p>
	 * CAUTION: This might involve looking up another container.
	 *
	 * @param container The container information for the resource. Must be the
	 *                  container in which the resource can be found.
	 */
	private static String getHash(String childUniformPath, ContainerInfo container,
								  ContainerIndex containerIndex) throws StorageException {
		String hash = container.getHash(childUniformPath);
		// A redirect is followed exactly one level: the target's own hash is returned even if it
		// is itself a redirect.
		if (hash.startsWith("redirect:")) {
			// the hash is a redirect pointing to another file, so we need to read
			// that file referred to
			String uniformPath = StringUtils.stripPrefix(hash, "redirect:");
			String parentPath = UniformPathUtils.getParentPath(uniformPath);
			// A redirect target without a parent, that is at the root, has no container to read
			// from, so it yields null.
			if (StringUtils.isEmpty(parentPath)) {
				// no hash exists for this file
				return null;
			}
			return containerIndex.getContainer(parentPath).getHash(uniformPath);
		} else {
			return hash;
		}
	}

	/**
	 * Builds a mapping from the uniform path to the hash of all files that are in
	 * the given directory and its subdirectory.
	 * <p>
	 * If the given uniformPath is not a container then an empty mapping is
	 * returned.
	 */
	private static Map<String, String> getUniformPathToHashMappingForDirectory(String uniformPath,
																			   ContainerIndex containerIndex) throws StorageException {
		Map<String, String> pathToHash = new HashMap<>();
		List<ContainerInfo> containers = new ArrayList<>();

		ContainerInfo directoryContainer = containerIndex.getContainer(uniformPath);
		if (directoryContainer != null) {
			containers.add(directoryContainer);
		}

		String prefix = "";
		// The separator is appended so that prefix matching does not pick up siblings such as
		// "src2" for "src". The root uses the empty prefix, which matches every container.
		if (!uniformPath.equals("")) {
			prefix = StringUtils.ensureEndsWith(uniformPath, UniformPathUtils.SEPARATOR);
		}

		// add all containers below the directory
		containers.addAll(containerIndex.getContainersByPathPrefix(prefix).getSecondList());

		for (ContainerInfo container : containers) {
			// only files are considered, child containers are skipped
			for (String child : container.getChildren()) {
				if (!container.childIsAContainer(child) && !shouldBeIgnored(uniformPath, child)) {
					String hash = getHash(child, container, containerIndex);
					// null if no hash exists for the redirect target
					if (hash != null) {
						pathToHash.put(ArchitectureMetricsUtils.removeArchitecturePathPrefix(child), hash);
					}
				}
			}
		}

		return pathToHash;
	}

	/**
	 * Should an entry be ignored for the path matching. For now, the only special
	 * case is the architecture file which we ignore if we're looking at a "normal"
	 * element.
	 */
	private static boolean shouldBeIgnored(String uniformPath, String child) {
		// Architecture files are excluded only when the requested path is not itself under the
		// architecture prefix.
		return !uniformPath.startsWith(UniformPath.EType.ARCHITECTURE.getPrefix())
				&& child.startsWith(UniformPath.EType.ARCHITECTURE.getPrefix());
	}
}
