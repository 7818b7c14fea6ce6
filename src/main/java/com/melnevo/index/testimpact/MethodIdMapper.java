package com.melnevo.index.testimpact;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodLocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

/**
 * Class that abstracts the logic to map method locations to MethodIds and
 * vice-versa, considering the merged view as well as the parent projects
 * mappings
 */
public class MethodIdMapper {

	/** Logging for this class */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Separate paths into batches of this size when they need to be loaded */
	private static final int LOAD_BATCH_SIZE = 1000;

	/** The {@link MethodIdIndex} for the current project */
	private final MethodIdIndex methodIdIndex;

	/** The {@link MethodIdIndex}es of the parents. */
	private final List<MethodIdIndex> parentMethodIdIndices;

	/** The {@link MethodInfoIndex} for the current project */
	private final MethodInfoIndex methodInfoIndex;

	/** Per parent, the parent method IDs that map to a different new method ID. */
	private final List<Map<MethodId, MethodId>> mapChangedMethodIds = new ArrayList<>();

	/** Per parent, the parent method IDs that keep their ID. */
	private final List<Set<MethodId>> mapUnchangedMethodIds = new ArrayList<>();

	/** Per parent, the parent method IDs whose methods no longer exist. */
	private final List<Set<MethodId>> deletedMethodIds = new ArrayList<>();

	/**
	 * A list of the same size as {@link #parentMethodIdIndices} that contains a set
	 * of uniform paths for which we already loaded mappings for that branch.
	 */
	private final List<Set<UniformPath>> preloadedUniformPaths = new ArrayList<>();

	/**
	 * The mappings loaded from the {@link MethodIdIndex}es of the parents. The
	 * index in this list corresponds to the index in the passed list of
	 * {@link MethodIdIndex}es in the constructor.
	 */
	private final List<MethodIdMap> uniformPathToMethodIdMapping = new ArrayList<>();

	/**
	 * The merged view, initialized from the mappings of the first parent and then
	 * updated with the changes of the new revision.
	 */
	private MethodIdMap mergedUniformPathToMethodIdMapping;

	/**
	 * Stores the {@link OffsetBasedRegion}s of the methods that exist in the files
	 * of the new revision.
	 */
	private final SetMap<UniformPath, OffsetBasedRegion> existingMethodsInFiles = new SetMap<>();

	/**
	 * Store the actual changes between the new revision's
	 * {@link AssociatedMethodInfo} and the latest {@link MethodIdIndex}
	 */
	private final Set<MethodId> realChanges = new HashSet<>();

	/**
	 * @param methodIdIndex        The {@link MethodIdIndex} of the branch the new
	 *                             revision is on.
	 * @param parentMethodIdIndices All {@link MethodIdIndex}es on which the virtual
	 *                             merged view will be based on.
	 * @param methodInfoIndex      The {@link MethodInfoIndex} for the current
	 *                             project.
	 */
	public MethodIdMapper(MethodIdIndex methodIdIndex, List<MethodIdIndex> parentMethodIdIndices,
			MethodInfoIndex methodInfoIndex) {
		this.methodIdIndex = methodIdIndex;
		this.methodInfoIndex = methodInfoIndex;

		// Per-parent lists are sized up front so get(parentIndex) works for every parent before
		// any preload.
		for (int parentIndex = 0; parentIndex < parentMethodIdIndices.size(); parentIndex++) {
			preloadedUniformPaths.add(new HashSet<>());
			mapChangedMethodIds.add(new HashMap<>());
			mapUnchangedMethodIds.add(new HashSet<>());
			deletedMethodIds.add(new HashSet<>());
		}

		this.parentMethodIdIndices = parentMethodIdIndices;
	}

	/**
	 * Loads all mappings of the given parent for the given uniform paths. Must be
	 * called once per parent, in the order of the parent indices. For the first
	 * parent, it also retrieves the existing {@link AssociatedMethodInfo}s in the
	 * files associated with the given {@link UniformPath}s.
	 */
	public void preload(int parentIndex, List<UniformPath> uniformPaths) throws StorageException {
		preloadedUniformPaths.get(parentIndex).addAll(uniformPaths);
		MethodIdMap methodIdMap = parentMethodIdIndices.get(parentIndex).getAllMappingsFor(uniformPaths);
		// Fails unless parents are preloaded strictly in order 0, 1, 2, ..., because the list
		// position is the parent index.
		Preconditions.checkState(uniformPathToMethodIdMapping.size() == parentIndex);
		uniformPathToMethodIdMapping.add(methodIdMap);

		if (parentIndex == 0) {
			// The merged view starts as a copy of parent 0, so later edits to it leave the parent
			// 0 mapping untouched.
			mergedUniformPathToMethodIdMapping = new MethodIdMap(uniformPathToMethodIdMapping.getFirst());

			// Retrieve existing methods associated with the given uniform paths so we can
			// check whether a method location still exists
			List<AssociatedMethodInfo> changedMethodInfos = methodInfoIndex
					.getAssociatedMethodInfosForExactPathsWithoutCrossAnnotationInfo(uniformPaths);
			for (AssociatedMethodInfo info : changedMethodInfos) {
				existingMethodsInFiles.add(info.getUniformPath(), info.getAssociatedRegion());
			}
		}
	}

	/**
	 * Convert the given {@link MethodId} of one of the parent projects to be based
	 * on the current branch of the child revision if possible (takes
	 * {@link #deletedMethodIds} into account). Returns the original method ID if it
	 * did not change.
	 */
	public Optional<MethodId> translateToNewMethodId(int parentIndex, MethodId parentMethodId) throws StorageException {
		// Skip immediately if the method is already known to be deleted
		if (deletedMethodIds.get(parentIndex).contains(parentMethodId)) {
			return Optional.empty();
		}

		// shortcut to return if we know there is no change
		if (mapUnchangedMethodIds.get(parentIndex).contains(parentMethodId)) {
			return Optional.of(parentMethodId);
		}

		// shortcut for known change
		if (mapChangedMethodIds.get(parentIndex).containsKey(parentMethodId)) {
			return Optional.of(mapChangedMethodIds.get(parentIndex).get(parentMethodId));
		}

		// The parent mapping for this file must be in memory before getMethodLocation can find the
		// ID.
		ensureLoaded(parentIndex, parentMethodId.getUniformPath());

		MethodLocation location = uniformPathToMethodIdMapping.get(parentIndex).getMethodLocation(parentMethodId);
		// A parent method survives only if its exact region still exists in the new revision; any
		// shift counts as deletion unless registerChange recorded it first.
		if (location != null && doesMethodLocationExist(location)) {
			// Ensure that the new method location is related to an id for
			// the new branch
			MethodId newMethodId = mergedUniformPathToMethodIdMapping.getOrInsertMethodLocation(location);
			if (newMethodId.equals(parentMethodId)) {
				mapUnchangedMethodIds.get(parentIndex).add(newMethodId);
			} else {
				mapChangedMethodIds.get(parentIndex).put(parentMethodId, newMethodId);
			}
			return Optional.of(newMethodId);
		}

		// Negative answers are cached too, so later lookups of the same ID return at once.
		deletedMethodIds.get(parentIndex).add(parentMethodId);
		return Optional.empty();
	}

	/**
	 * Checks whether the exact start and end location of the given method exists in
	 * the revision we create the index for.
	 */
	private boolean doesMethodLocationExist(MethodLocation location) throws StorageException {
		// Existing regions are only collected when loading parent 0, so that parent must be loaded
		// for this file.
		ensureLoaded(0, location.getUniformPath());
		Set<OffsetBasedRegion> regionsInFile = existingMethodsInFiles.getCollection(location.getUniformPath());
		return regionsInFile != null && regionsInFile.contains(location.getRegion());
	}

	/** Ensure that the given uniform path is already loaded. */
	private void ensureLoaded(int parentIndex, UniformPath uniformPath) throws StorageException {
		// Paths added here, including ones with a null mapping, are never loaded again.
		if (preloadedUniformPaths.get(parentIndex).contains(uniformPath)) {
			return;
		}

		loadPaths(parentIndex, Collections.singletonList(uniformPath));
	}

	/** Ensure that the given uniform paths are already loaded. */
	public void ensureLoaded(int parentIndex, Collection<UniformPath> uniformPaths) throws StorageException {
		loadPaths(parentIndex, uniformPaths);
		// Also load the paths for the first parent, which backs the merged view
		if (parentIndex > 0) {
			// The merged view and existing regions are filled only through parent 0, so its data
			// must be there too.
			loadPaths(0, uniformPaths);
		}
	}

	private void loadPaths(int parentIndex, Collection<UniformPath> uniformPaths) throws StorageException {
		// Use batching technique to preload data
		Set<UniformPath> loadedPaths = preloadedUniformPaths.get(parentIndex);
		List<UniformPath> pathsToLoad = uniformPaths.stream().filter(Predicate.not(loadedPaths::contains)).distinct()
				.toList();

		for (List<UniformPath> batch : Lists.partition(pathsToLoad, LOAD_BATCH_SIZE)) {
			// Paths are marked as loaded before load runs; if load throws, the batch stays marked
			// but was not inserted.
			loadedPaths.addAll(batch);
			load(parentIndex, batch);
		}
	}

	/**
	 * Loads the {@link MethodLocationOffsetMapping}s of the given parent's
	 * {@link MethodIdIndex} for the given paths. For the first parent, the mappings
	 * are also copied into the merged view and the existing methods of the files
	 * are retrieved.
	 */
	private void load(int parentIndex, List<UniformPath> uniformPaths) throws StorageException {
		if (parentIndex == 0) {
			// Retrieve existing methods associated with the given uniform paths so we can
			// check whether a method location still exists
			List<AssociatedMethodInfo> changedMethodInfos = methodInfoIndex
					.getAssociatedMethodInfosForExactPathsWithoutCrossAnnotationInfo(uniformPaths);
			for (AssociatedMethodInfo info : changedMethodInfos) {
				existingMethodsInFiles.add(info.getUniformPath(), info.getAssociatedRegion());
			}
		}

		List<@Nullable MethodLocationOffsetMapping> methodLocationOffsetMappings = parentMethodIdIndices
				.get(parentIndex).getMappingsFor(uniformPaths);
		for (int i = 0; i < uniformPaths.size(); i++) {
			UniformPath uniformPath = uniformPaths.get(i);
			MethodLocationOffsetMapping methodLocationOffsetMapping = methodLocationOffsetMappings.get(i);
			// For parent 0 a missing mapping is normal for a new file; for other parents it means
			// inconsistent data.
			if (methodLocationOffsetMapping == null && parentIndex > 0) {
				LOGGER.error("No method IDs found for " + uniformPath + " during merge!");
				// The null value is still inserted below, so the path counts as loaded
			}

			if (parentIndex == 0 && methodLocationOffsetMapping != null) {
				// A copy is inserted so changes to the merged view do not alter the parent 0
				// mapping.
				mergedUniformPathToMethodIdMapping.insert(uniformPath,
						new MethodLocationOffsetMapping(methodLocationOffsetMapping));
			}
			uniformPathToMethodIdMapping.get(parentIndex).insert(uniformPath, methodLocationOffsetMapping);
		}
	}

	/**
	 * Registers that the given parent {@link MethodLocation} was deleted. For the
	 * first parent, the method will be removed from
	 * {@link #mergedUniformPathToMethodIdMapping}, and the corresponding
	 * {@link MethodId} will be added to {@link #deletedMethodIds}.
	 */
	public void registerDeletedMethod(int parentIndex, MethodLocation parentMethodLocation) {
		MethodId parentMethodId = uniformPathToMethodIdMapping.get(parentIndex).getMethodId(parentMethodLocation);
		if (parentMethodId == null) {
			return;
		}

		// Only parent 0 backs the merged view, so only there is the ID removed from it.
		if (parentIndex == 0) {
			mergedUniformPathToMethodIdMapping.removeMethodId(parentMethodId);
		}
		deletedMethodIds.get(parentIndex).add(parentMethodId);
	}

	/**
	 * Registers that the given {@link MethodLocation} should be changed to the given
	 * {@link MethodLocation}. If the file path changed, the old {@link MethodId} is
	 * removed from {@link #mergedUniformPathToMethodIdMapping} (for the first
	 * parent) and the new {@link MethodLocation} gets its own {@link MethodId}.
	 * Otherwise the region is updated, just like the method was actually changed.
	 */
	public void registerChange(int parentIndex, MethodLocation parentMethodLocation,
			MethodLocation methodLocation) {
		MethodId parentMethodId = uniformPathToMethodIdMapping.get(parentIndex).getMethodId(parentMethodLocation);
		if (parentMethodId == null) {
			return;
		}

		if (methodLocation.getUniformPath().equals(parentMethodLocation.getUniformPath())) {
			if (parentIndex == 0) {
				// For parent 0 the ID stays the same and only its region moves, so the method
				// counts as unchanged.
				mergedUniformPathToMethodIdMapping.changeRegion(parentMethodId, parentMethodLocation, methodLocation);

				mapUnchangedMethodIds.get(parentIndex).add(parentMethodId);
			} else {
				// Other parents do not own the merged view; their method is looked up or added
				// there, possibly under a different ID.
				MethodId newMethodId = mergedUniformPathToMethodIdMapping.getOrInsertMethodLocation(methodLocation);
				if (!parentMethodId.equals(newMethodId)) {
					mapChangedMethodIds.get(parentIndex).put(parentMethodId, newMethodId);
				} else {
					mapUnchangedMethodIds.get(parentIndex).add(parentMethodId);
				}
			}
		} else {
			if (parentIndex == 0) {
				// A move to another file drops the old ID, because IDs are tied to one uniform
				// path.
				mergedUniformPathToMethodIdMapping.removeMethodId(parentMethodId);
			}
			MethodId newMethodId = mergedUniformPathToMethodIdMapping.getOrInsertMethodLocation(methodLocation);
			// Recorded as changed without comparing IDs, since a different path always gives a
			// different MethodId.
			mapChangedMethodIds.get(parentIndex).put(parentMethodId, newMethodId);
		}
	}

	/** @see #deletedMethodIds */
	public Set<MethodId> getDeletedMethodIds(int parentIndex) {
		return deletedMethodIds.get(parentIndex);
	}

	/**
	 * Returns a list of {@link MethodId}s that were deleted or changed.
	 */
	public List<MethodId> getUpdatedAndDeletedParentMethodIds(int parentIndex) {
		// A new list is built on each call, so callers may modify it without touching internal
		// state.
		ArrayList<MethodId> methodIds = new ArrayList<>(deletedMethodIds.get(parentIndex));
		methodIds.addAll(mapChangedMethodIds.get(parentIndex).keySet());
		return methodIds;
	}

	/**
	 * Store the changes made in {@link #mergedUniformPathToMethodIdMapping} so the
	 * latest state can be used to replay new revisions based on the current
	 * revision.
	 */
	public void persist() throws StorageException {
		// Only the merged view is persisted; parent mappings are never written back.
		methodIdIndex.storeUpdatedMappings(mergedUniformPathToMethodIdMapping);
	}

	/**
	 * Registers that the given {@link MethodLocation} is a real change (code in the
	 * method changed) and not only a location change of an untouched method.
	 */
	public void registerRealChange(MethodLocation methodLocation) {
		// Only locations already in the merged view count; unknown locations are ignored silently.
		MethodId methodId = mergedUniformPathToMethodIdMapping.getMethodId(methodLocation);
		if (methodId != null) {
			realChanges.add(methodId);
		}
	}

	/**
	 * Checks whether the given parent {@link MethodLocation} has a known mapping
	 * to a {@link MethodId} on the current branch.
	 */
	public boolean hasKnownMapping(int parentIndex, MethodLocation parentMethodLocation) {
		MethodId parentMethodId = uniformPathToMethodIdMapping.get(parentIndex).getMethodId(parentMethodLocation);
		if (parentMethodId == null) {
			return false;
		}

		return mapUnchangedMethodIds.get(parentIndex).contains(parentMethodId) || mapChangedMethodIds.get(parentIndex)
				.containsKey(parentMethodId);
	}

	/**
	 * Returns the set of {@link MethodId}s that were registered as real changes,
	 * i.e. whose method body changed.
	 */
	public Set<MethodId> getMethodIdsInChildRevisionWithChangedMethodBody() {
		// The live set is returned, so later registerRealChange calls show up in it.
		return realChanges;
	}
}
