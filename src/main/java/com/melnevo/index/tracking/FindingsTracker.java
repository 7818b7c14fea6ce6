package com.melnevo.index.tracking;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.region.Region;
import org.solmerio.lib.commons.uniformpath.UniformPath;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.findings.FindingsIndex;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.repository.ProjectRepositoryChangeIndex;
import com.melnevo.index.repository.history.ElementHistoryIndex;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.tracking.algorithm.DiffBasedMatchingStrategy;
import com.melnevo.index.tracking.algorithm.TrackedElement;
import com.melnevo.index.tracking.algorithm.TrackedFindingWithContext;
import com.melnevo.index.tracking.index.BranchAgnosticFindingIdIndex;
import com.melnevo.index.tracking.index.FindingChurnCountIndex;
import com.melnevo.index.tracking.index.FindingChurnListIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

/**
 * Tracks findings through the history. For every path whose findings or content changed, the findings computed by
 * the analyses (all partitions of the {@link FindingsIndex}) are matched to the tracked findings of the parent
 * commit(s): findings that are unchanged keep their ID, findings that moved with the code are found through a diff
 * of the content ({@link DiffBasedMatchingStrategy}), and the remaining ones get their ID from the
 * {@link FindingIdManager} (remote or local re-identification, or a new ID). The result is stored in the
 * {@link TrackedFindingsIndex} and {@link TrackedFindingsByIdIndex}, together with the churn of the commit.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class FindingsTracker extends ChangeProcessorAnalysisStep {

	@DeltaSource(FindingsIndex.class)
	private KeyDelta findingsDelta;

	@DeltaSource(value = TokenElementIndex.class, indexName = TokenElementIndex.INDEX_NAME)
	private KeyDelta contentDelta;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private FindingsIndex findingsIndex;

	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = TokenElementIndex.INDEX_NAME)
	private TokenElementIndex contentIndex;

	@IndexAccess(value = EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY, indexName = TokenElementIndex.INDEX_NAME)
	private List<TokenElementIndex> parentContentIndexes;

	@IndexAccess(EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY)
	private List<TrackedFindingsIndex> parentTrackedFindingsIndexes;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TrackedFindingsIndex trackedFindingsIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TrackedFindingsByIdIndex trackedFindingsByIdIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private FindingChurnListIndex findingChurnListIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private FindingChurnCountIndex findingChurnCountIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private FindingBlacklistIndex findingBlacklistIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private BranchAgnosticFindingIdIndex branchAgnosticFindingIdIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ProjectRepositoryChangeIndex repositoryChangeIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ElementHistoryIndex elementHistoryIndex;

	@StepParameterObject
	private FindingIdManager findingIdManager = new FindingIdManager();

	@Override
	public void execute() throws Exception {
		CommitDescriptor commit = getSchedulingCommit();
		FindingChurnList churn = new FindingChurnList(commit);
		List<String> paths = new ArrayList<>(determineAffectedPaths());
		if (!paths.isEmpty()) {
			trackPaths(paths, commit, churn);
		}
		findingChurnListIndex.setEntry(churn);
		findingChurnCountIndex.setEntry(new FindingChurnCount(churn));
	}

	/** Returns the paths whose findings or content changed. */
	private Set<String> determineAffectedPaths() throws StorageException {
		Set<String> paths = new TreeSet<>(contentDelta.getAllKeysAsStrings());
		List<byte[]> rawKeys = new ArrayList<>();
		for (StorageKey key : findingsDelta.getAddedOrChangedKeys()) {
			rawKeys.add(key.getBytes());
		}
		for (StorageKey key : findingsDelta.getDeletedKeys()) {
			rawKeys.add(key.getBytes());
		}
		for (PartitionAndPath partitionAndPath : findingsIndex.getPartitionAndPathsForRawKeys(rawKeys)) {
			paths.add(partitionAndPath.getUniformPath());
		}
		return paths;
	}

	/** Tracks the findings of the given paths and records the churn. */
	private void trackPaths(List<String> paths, CommitDescriptor commit, FindingChurnList churn)
			throws StorageException {
		List<UniformPath> uniformPaths = CollectionUtils.map(paths, UniformPath::parse);
		Map<String, TrackedElement> newElements = loadElements(contentIndex, paths);
		Map<String, List<IndexFinding>> newFindingsByPath = loadCurrentFindings(paths);

		List<@Nullable String> originPaths = elementHistoryIndex.getOriginPaths(paths, commit);
		List<Map<String, TrackedElement>> oldElementsByParent = new ArrayList<>();
		List<List<List<TrackedFinding>>> oldFindingsByParent = new ArrayList<>();
		for (int parent = 0; parent < parentTrackedFindingsIndexes.size(); parent++) {
			TokenElementIndex parentContent = parent < parentContentIndexes.size() ? parentContentIndexes.get(parent)
					: null;
			Map<String, TrackedElement> oldElements = parentContent == null ? Map.of()
					: loadElements(parentContent, paths);
			// a file that the commit moved here (its origin is gone) is tracked from its origin in a parent without it
			List<UniformPath> parentPaths = new ArrayList<>(uniformPaths);
			for (int i = 0; i < paths.size(); i++) {
				String origin = originPaths.get(i);
				if (origin != null && parentContent != null && !oldElements.containsKey(paths.get(i))
						&& contentIndex.getTokenElement(origin) == null) {
					TokenElementInfo originElement = parentContent.getTokenElement(origin);
					if (originElement != null) {
						oldElements.put(paths.get(i), TrackedElement.fromText(origin, originElement.getText()));
						parentPaths.set(i, UniformPath.parse(origin));
					}
				}
			}
			oldFindingsByParent.add(parentTrackedFindingsIndexes.get(parent).getFindings(parentPaths));
			oldElementsByParent.add(oldElements);
		}

		String defaultBranch = repositoryChangeIndex.getRepositoryStatus().getDefaultBranchName();
		findingIdManager.init(defaultBranch);

		PairList<String, ArrayList<TrackedFinding>> resultByPath = new PairList<>();
		List<TrackedFinding> untracked = new ArrayList<>();
		List<TrackedFinding> addedInBranch = new ArrayList<>();
		List<TrackedFinding> changedCode = new ArrayList<>();
		Map<String, TrackedFinding> removedById = new HashMap<>();
		Set<String> survivingIds = new HashSet<>();

		for (int i = 0; i < paths.size(); i++) {
			String path = paths.get(i);
			List<List<TrackedFinding>> oldFindings = new ArrayList<>();
			for (List<List<TrackedFinding>> parentFindings : oldFindingsByParent) {
				oldFindings.add(parentFindings.get(i));
			}
			ArrayList<TrackedFinding> tracked = trackPath(path, newFindingsByPath.getOrDefault(path, List.of()),
					oldFindings, newElements, oldElementsByParent, commit, untracked, addedInBranch, changedCode,
					removedById);
			tracked.forEach(finding -> survivingIds.add(finding.getId()));
			resultByPath.add(path, tracked);
		}
		// a finding that a merged branch brings gets a new ID if a live finding at another path keeps its ID
		List<@Nullable TrackedFinding> holders = trackedFindingsByIdIndex
				.getFindings(CollectionUtils.map(addedInBranch, TrackedFinding::getId));
		for (int i = holders.size() - 1; i >= 0; i--) {
			TrackedFinding holder = holders.get(i);
			TrackedFinding finding = addedInBranch.get(i);
			String path = finding.getLocation().getUniformPath();
			if (holder != null && holder.isAlive() && !removedById.containsKey(holder.getId())
					&& !holder.getLocation().getUniformPath().equals(path)) {
				ArrayList<TrackedFinding> atPath = resultByPath.getSecond(paths.indexOf(path));
				TrackedFinding temporary = copy(finding, findingIdManager.getNextTempId(), commit, null);
				atPath.set(atPath.indexOf(finding), temporary);
				untracked.add(temporary);
				changedCode.remove(finding);
				addedInBranch.remove(i);
			}
		}
		// a finding that vanished at one path but is still tracked at another (e.g. a finding of a
		// multi-file analysis) is not removed
		survivingIds.forEach(removedById::remove);
		// the IDs of the removed findings are released before the IDs of the untracked findings are chosen
		trackedFindingsByIdIndex.setFindings(removedById.values());

		Map<String, String> oldToNewIds = determineIdsOfUntrackedFindings(untracked, addedInBranch, newElements,
				commit, removedById.keySet());
		List<TrackedFinding> added = new ArrayList<>();
		for (int i = 0; i < resultByPath.size(); i++) {
			ArrayList<TrackedFinding> findings = resultByPath.getSecond(i);
			for (int j = 0; j < findings.size(); j++) {
				TrackedFinding finding = findings.get(j);
				String newId = oldToNewIds.get(finding.getId());
				if (newId != null) {
					// a finding that takes a released ID (e.g. of a moved file) keeps its birth and is no new one
					TrackedFinding released = removedById.remove(newId);
					TrackedFinding withId = copy(finding, newId, released == null ? commit : released.getBirthCommit(),
							null);
					findings.set(j, withId);
					if (released == null) {
						added.add(withId);
					}
				}
			}
			findings.sort(TrackedFinding.BY_LOCATION_AND_ID);
		}

		List<TrackedFinding> removed = new ArrayList<>(removedById.values());
		churn.addAddedFindings(added);
		churn.addFindingsAddedInBranch(addedInBranch);
		churn.addFindingsInChangedCode(changedCode);
		churn.addRemovedFindings(removed);

		storeResults(resultByPath, added, removed, newElements, commit);
	}

	/**
	 * Tracks the findings of one path. Returns the tracked findings at the path; findings that could not be tracked
	 * carry a temporary ID and are added to the untracked findings.
	 */
	private ArrayList<TrackedFinding> trackPath(String path, List<IndexFinding> newFindings,
			List<List<TrackedFinding>> oldFindingsByParent, Map<String, TrackedElement> newElements,
			List<Map<String, TrackedElement>> oldElementsByParent, CommitDescriptor commit,
			List<TrackedFinding> untracked, List<TrackedFinding> addedInBranch, List<TrackedFinding> changedCode,
			Map<String, TrackedFinding> removedById) {
		ArrayList<TrackedFinding> result = new ArrayList<>();
		List<IndexFinding> remainingNew = new ArrayList<>(newFindings);
		Set<String> usedOldIds = new HashSet<>();

		// unchanged findings: same type, message and location (in changed code if the lines they cover changed)
		TrackedElement newElement = newElements.get(path);
		for (int parent = 0; parent < oldFindingsByParent.size(); parent++) {
			TrackedElement oldElement = oldElementsByParent.get(parent).get(path);
			for (TrackedFinding oldFinding : oldFindingsByParent.get(parent)) {
				if (usedOldIds.contains(oldFinding.getId())) {
					continue;
				}
				IndexFinding match = findIdentical(remainingNew, oldFinding);
				if (match != null) {
					remainingNew.remove(match);
					usedOldIds.add(oldFinding.getId());
					TrackedFinding tracked = copy(match, oldFinding.getId(), oldFinding.getBirthCommit(), null);
					result.add(tracked);
					if (parent > 0 && !containsId(oldFindingsByParent.getFirst(), oldFinding.getId())) {
						addedInBranch.add(tracked);
					}
					if (oldElement != null && newElement != null
							&& !getContent(oldElement, tracked).equals(getContent(newElement, tracked))) {
						changedCode.add(tracked);
					}
				}
			}
		}

		// moved findings: matched through the diff of the old and new content
		if (newElement != null && !remainingNew.isEmpty()) {
			matchThroughDiff(path, remainingNew, oldFindingsByParent, newElement, oldElementsByParent, usedOldIds,
					result, addedInBranch, changedCode);
		}

		for (IndexFinding finding : remainingNew) {
			TrackedFinding temporary = copy(finding, findingIdManager.getNextTempId(), commit, null);
			untracked.add(temporary);
			result.add(temporary);
		}

		if (!oldFindingsByParent.isEmpty()) {
			for (TrackedFinding oldFinding : oldFindingsByParent.getFirst()) {
				if (!usedOldIds.contains(oldFinding.getId())) {
					removedById.put(oldFinding.getId(), copy(oldFinding, oldFinding.getId(),
							oldFinding.getBirthCommit(), commit));
				}
			}
		}
		return result;
	}

	private void matchThroughDiff(String path, List<IndexFinding> remainingNew,
			List<List<TrackedFinding>> oldFindingsByParent, TrackedElement newElement,
			List<Map<String, TrackedElement>> oldElementsByParent, Set<String> usedOldIds,
			List<TrackedFinding> result, List<TrackedFinding> addedInBranch, List<TrackedFinding> changedCode) {
		Set<TrackedFindingWithContext> oldWithContext = new LinkedHashSet<>();
		for (int parent = 0; parent < oldFindingsByParent.size(); parent++) {
			TrackedElement oldElement = oldElementsByParent.get(parent).get(path);
			if (oldElement == null) {
				continue;
			}
			for (TrackedFinding oldFinding : oldFindingsByParent.get(parent)) {
				if (!usedOldIds.contains(oldFinding.getId())) {
					oldWithContext.add(new TrackedFindingWithContext(oldFinding, oldElement, parent,
							Map.of(parent, newElement)));
				}
			}
		}
		if (oldWithContext.isEmpty()) {
			return;
		}
		Map<TrackedFindingWithContext, IndexFinding> rawByContext = new HashMap<>();
		Set<TrackedFindingWithContext> newWithContext = new LinkedHashSet<>();
		for (IndexFinding finding : remainingNew) {
			TrackedFindingWithContext context = new TrackedFindingWithContext(
					copy(finding, findingIdManager.getNextTempId(), getSchedulingCommit(), null), newElement, 0,
					Map.of());
			rawByContext.put(context, finding);
			newWithContext.add(context);
		}

		PairList<TrackedFindingWithContext, TrackedFindingWithContext> matches = new DiffBasedMatchingStrategy()
				.performMatching(CollectionUtils.asUnmodifiable(oldWithContext),
						CollectionUtils.asUnmodifiable(newWithContext));
		for (int i = 0; i < matches.size(); i++) {
			TrackedFindingWithContext oldFinding = matches.getFirst(i);
			TrackedFindingWithContext newFinding = matches.getSecond(i);
			String id = oldFinding.getFinding().getId();
			if (!usedOldIds.add(id)) {
				continue;
			}
			remainingNew.remove(rawByContext.get(newFinding));
			TrackedFinding tracked = copy(newFinding.getFinding(), id, oldFinding.getFinding().getBirthCommit(),
					null);
			result.add(tracked);
			if (oldFinding.getBranchIndex() > 0 && !containsId(oldFindingsByParent.getFirst(), id)) {
				addedInBranch.add(tracked);
			}
			String oldContent = oldFinding.getElement().getContent(oldFinding.getContentStartUnitIndex(),
					oldFinding.getContentStartUnitIndex() + oldFinding.getContentLength() - 1);
			String newContent = newElement.getContent(newFinding.getContentStartUnitIndex(),
					newFinding.getContentStartUnitIndex() + newFinding.getContentLength() - 1);
			if (!oldContent.equals(newContent)) {
				changedCode.add(tracked);
			}
		}
	}

	/** Determines the IDs of the findings that could not be tracked from the parent commits. */
	private Map<String, String> determineIdsOfUntrackedFindings(List<TrackedFinding> untracked,
			List<TrackedFinding> addedInBranch, Map<String, TrackedElement> newElements, CommitDescriptor commit,
			Set<String> releasedIds) throws StorageException {
		if (untracked.isEmpty()) {
			return Collections.emptyMap();
		}
		return findingIdManager.determineIds(untracked, addedInBranch, newElements, commit, trackedFindingsByIdIndex,
				getProjectId(), Collections.emptySet(), () -> releasedIds);
	}

	/**
	 * Stores the tracked findings, the removed findings and the characteristics of the findings at the changed paths
	 * as they are at this commit (so a finding whose code changed after its birth is still found when it moves).
	 */
	private void storeResults(PairList<String, ArrayList<TrackedFinding>> resultByPath, List<TrackedFinding> added,
			List<TrackedFinding> removed, Map<String, TrackedElement> newElements, CommitDescriptor commit)
			throws StorageException {
		trackedFindingsIndex.setFindings(resultByPath);

		List<TrackedFinding> byId = new ArrayList<>(removed);
		SetMap<UniformPath, TrackedFinding> findingsByPath = new SetMap<>();
		for (int i = 0; i < resultByPath.size(); i++) {
			byId.addAll(resultByPath.getSecond(i));
			resultByPath.getSecond(i).forEach(finding -> findingsByPath
					.add(UniformPath.parse(finding.getLocation().getUniformPath()), finding));
		}
		trackedFindingsByIdIndex.setFindings(byId);
		branchAgnosticFindingIdIndex.recordBirthCommits(added, commit);

		if (!added.isEmpty()) {
			findingIdManager.transferBlacklistIfNeeded(CollectionUtils.map(added, TrackedFinding::getId),
					findingBlacklistIndex, commit.getTimestamp());
		}
		findingIdManager.persistFindingsCharacteristics(findingsByPath, newElements);
	}

	/** Loads the findings of all partitions at the given paths, by path. */
	private Map<String, List<IndexFinding>> loadCurrentFindings(List<String> paths) throws StorageException {
		Map<String, List<IndexFinding>> result = new HashMap<>();
		for (String partition : findingsIndex.getPartitions()) {
			List<@Nullable ArrayList<IndexFinding>> findings = findingsIndex.getFindings(partition, paths);
			for (int i = 0; i < paths.size(); i++) {
				List<IndexFinding> pathFindings = findings.get(i);
				if (pathFindings == null) {
					continue;
				}
				for (IndexFinding finding : pathFindings) {
					finding.setFindingIndexPartition(partition);
					result.computeIfAbsent(paths.get(i), path -> new ArrayList<>()).add(finding);
				}
			}
		}
		return result;
	}

	/** Loads the elements of the given paths from the given content index, by path. */
	private static Map<String, TrackedElement> loadElements(TokenElementIndex index, List<String> paths)
			throws StorageException {
		Map<String, TrackedElement> result = new HashMap<>();
		List<@Nullable TokenElementInfo> elements = index.getTokenElements(paths);
		for (int i = 0; i < paths.size(); i++) {
			TokenElementInfo element = elements.get(i);
			if (element != null) {
				result.put(paths.get(i), TrackedElement.fromText(paths.get(i), element.getText()));
			}
		}
		return result;
	}

	private static @Nullable IndexFinding findIdentical(List<IndexFinding> candidates, TrackedFinding oldFinding) {
		for (IndexFinding candidate : candidates) {
			if (candidate.getTypeId().equals(oldFinding.getTypeId())
					&& Objects.equals(candidate.getMessage(), oldFinding.getMessage())
					&& candidate.getLocation().equals(oldFinding.getLocation())) {
				return candidate;
			}
		}
		return null;
	}

	/** Returns the normalized content of the lines the finding covers in the given element. */
	private static String getContent(TrackedElement element, TrackedFinding finding) {
		Region region = element.getUnitRegion(finding.getLocation());
		return element.getContent(region.getStart(), region.getEnd());
	}

	private static boolean containsId(List<TrackedFinding> findings, String id) {
		return findings.stream().anyMatch(finding -> finding.getId().equals(id));
	}

	/** Creates a tracked finding with all data of the given finding and the given ID, birth and death. */
	static TrackedFinding copy(IndexFinding source, String id, CommitDescriptor birth,
			@Nullable CommitDescriptor death) {
		return new TrackedFinding(source, id, birth, death);
	}
}
