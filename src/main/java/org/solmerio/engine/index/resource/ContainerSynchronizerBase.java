package org.solmerio.engine.index.resource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import com.melnevo.index.resource.ContainerInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for writing to the {@link ContainerIndex} handling:
 *
 * - Fetching the affected ContainerInfo entries
 * - Handling of Container deletion
 * - Storing content hashes of child elements
 * - Updating the deepest path with more than one children
 */
public abstract class ContainerSynchronizerBase extends AnalysisStepBase {

	/** Logger */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Other indices accessed by this analysis. */
	@IndexAccess(indexName = "dir", value = EIndexAccessMode.READ_WRITE)
	private ContainerIndex containerIndex;

	/** The keys to change in the container index. */
	protected final Map<String, ContainerInfo> containers = new HashMap<>();

	/** The keys which are deleted in the container index. */
	private final Set<String> deletedPaths = new HashSet<>();

	/** Inserts all paths of the containers. */
	private static void insertParentContainerPaths(List<String> paths,
			Set<String> containerPaths) {
		for (String path : paths) {
			// Walks upward and stops at the first parent already in the set, so shared ancestors
			// are visited once; this relies on the root's parent path being one that is already in
			// the set.
			do {
				// Update until we hit the root.
				path = UniformPathUtils.getParentPath(path);
				// We already visited for this file (or directory).
			} while (containerPaths.add(path));
		}
	}

	/**
	 * Applies the deleted and the added or changed keys to the affected containers and
	 * writes them to the index.
	 */
	@Override
	public void execute() throws StorageException {
		List<String> addedOrChangedKeys = getAddedOrChangedFiles();
		List<String> contentHashes = getContentHashesForAddedOrChangedKeys(
				addedOrChangedKeys);

		// Loading must come before deletions and additions so that existing children are kept
		// rather than replaced by fresh empty containers.
		loadExistingInfo(addedOrChangedKeys);

		// Deletions run before additions, so a path both deleted and re-added ends up present.
		for (String elementPath : getDeletedKeys()) {
			String parentPath = UniformPathUtils.getParentPath(elementPath);
			ContainerInfo container = containers.get(parentPath);
			// the parent container may not exist in the index
			if (container != null) {
				container.deleteChild(elementPath);
				// This may remove whole chains of ancestors that became empty; updateDeepPathLinks
				// then skips one deleted level.
				deleteContainerIfEmpty(container);
			}
			updateDeepPathLinks(elementPath);
		}

		for (int index = 0; index < addedOrChangedKeys.size(); index++) {
			String elementPath = addedOrChangedKeys.get(index);
			String parentPath = UniformPathUtils.getParentPath(elementPath);
			getOrCreateContainer(parentPath).insertOrUpdateChildElementWithHash(elementPath,
					contentHashes.get(index));
			updateDeepPathLinks(elementPath);
		}

		writeToIndex();
	}

	/** Returns the keys which were deleted between the snapshots. */
	protected abstract List<String> getDeletedKeys();

	/** Load the elements of the index which are affected by the current change. */
	protected void loadExistingInfo(List<String> addedOrChangedKeys)
			throws StorageException {
		Set<String> containerPaths = new HashSet<>();
		insertParentContainerPaths(addedOrChangedKeys, containerPaths);
		List<String> deletedKeys = getDeletedKeys();
		insertParentContainerPaths(deletedKeys, containerPaths);

		LOGGER.info("Delta of size " + (addedOrChangedKeys.size() + deletedKeys.size())
				+ " caused " + containerPaths.size() + " container paths.");

		for (ContainerInfo info : containerIndex
				.getValues(new ArrayList<>(containerPaths))) {
			if (info != null) {
				containers.put(info.getUniformPath(), info);
			}
		}
	}

	/** Returns the content hashes for the keys which were added or changed. */
	protected abstract List<String> getContentHashesForAddedOrChangedKeys(
			List<String> addedOrChangedKeys) throws StorageException;

	/** Returns a list of all file resources which are added or updated in the index. */
	protected abstract List<String> getAddedOrChangedFiles();

	/** Get or add or create new container for given path in the index cache. */
	protected ContainerInfo getOrCreateContainer(String path) {
		ContainerInfo info = containers.get(path);
		if (info == null) {
			// Add a new Container if the path is not already contained
			info = new ContainerInfo(path);
			containers.put(path, info);
			// The root has the empty path and no parent, which ends the recursion; every other new
			// container is registered with its parent with an empty deep path.
			if (!StringUtils.isEmpty(path)) {
				// Create container entries up to the root
				String parentPath = UniformPathUtils.getParentPath(path);
				ContainerInfo parent = getOrCreateContainer(parentPath);
				parent.insertOrUpdateChildContainer(path, "");
			}
		}
		return info;
	}

	/**
	 * Deletes container if it is empty.
	 *
	 * This implies handling the recursive aspect of the deletion as well.
	 */
	protected void deleteContainerIfEmpty(ContainerInfo container) {
		String containerPath = container.getUniformPath();
		// The root is never deleted, even when empty.
		if (container.isEmpty() && !StringUtils.isEmpty(containerPath)) {
			// A container already marked deleted stops the recursion, so no parent has the same
			// child removed twice.
			if (!deletedPaths.add(containerPath)) {
				return;
			}

			containers.remove(containerPath);

			String parentPath = UniformPathUtils.getParentPath(containerPath);
			ContainerInfo parentContainer = containers.get(parentPath);
			if (parentContainer != null) {
				parentContainer.deleteChild(containerPath);
				deleteContainerIfEmpty(parentContainer);
			}
		}
	}

	/**
	 * Updates the references to nested containers with one child upwards.
	 */
	protected void updateDeepPathLinks(String elementPath) throws StorageException {

		String parentPath = UniformPathUtils.getParentPath(elementPath);
		while (deletedPaths.contains(parentPath)) {
			// if we have deleted the container entries we need to go even one level
			// higher
			parentPath = UniformPathUtils.getParentPath(parentPath);
		}

		ContainerInfo parentInfo = containers.get(parentPath);
		while (parentInfo != null) {
			// Zero or several children reset the deep path to empty; only a single child extends
			// the chain downward.
			if (parentInfo.size() != 1) {
				parentInfo.setDeepestRelativePathWithMoreThanOneChild("");
			} else {
				parentInfo.setDeepestRelativePathWithMoreThanOneChild(
						getSingleChildDeepPath(parentInfo));
			}

			if (StringUtils.isEmpty(parentPath)) {
				parentInfo = null;
			} else {
				// Each level passes its deep path to its parent's child entry and then continues
				// upward until the root, which has the empty path.
				String deepPath = parentInfo.getDeepestRelativePathWithMoreThanOneChild();
				// This assumes the parent container is in the cache, which loadExistingInfo or
				// getOrCreateContainer ensures for non-deleted paths.
				parentInfo = containers.get(UniformPathUtils.getParentPath(parentPath));
				parentInfo.insertOrUpdateChildContainer(parentPath, deepPath);
				parentPath = parentInfo.getUniformPath();
			}
		}
	}

	/**
	 * Looks up the single child of the container and returns the path of the directory
	 * with more than one child
	 */
	private String getSingleChildDeepPath(ContainerInfo container)
			throws StorageException {
		// The container has exactly one child here, so any element is that child.
		String childPath = CollectionUtils.getAny(container.getChildren());
		String childName = UniformPathUtils.getElementName(childPath);
		if (!container.childIsAContainer(childPath)) {
			return childName;
		}

		ContainerInfo childContainer = containers.get(childPath);
		if (childContainer == null) {
			// A child container that was not part of the delta is loaded lazily and cached so that
			// it is written back with the rest.
			childContainer = containerIndex.getValue(childPath);
			containers.put(childPath, childContainer);
		}

		if (StringUtils.isEmpty(childContainer.getDeepestRelativePathWithMoreThanOneChild())) {
			return childName;
		}

		// Example: for child "a" whose own deep path is "b/c", the result is "a/b/c" using the
		// uniform path separator.
		return childName + UniformPathUtils.SEPARATOR
				+ childContainer.getDeepestRelativePathWithMoreThanOneChild();
	}

	/** Writes the new additions to the persistence layer. */
	protected void writeToIndex() throws StorageException {
		// Deleted paths are removed before all cached containers are written; deleted ones were
		// already taken out of the map, so they are not written again.
		containerIndex.removeValues(new ArrayList<>(deletedPaths));
		PairList<String, ContainerInfo> newValues = new PairList<>();
		for (Map.Entry<String, ContainerInfo> entry : containers.entrySet()) {
			newValues.add(entry.getKey(), entry.getValue());
		}
		containerIndex.setValues(newValues);
		LOGGER.info("Deleted " + deletedPaths.size() + " entries and updated "
				+ newValues.size() + " entries");
	}
}
