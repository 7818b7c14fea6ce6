package com.melnevo.index.resource;

import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.resource.metrics.code_scopes.CodeScopesMetricsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Basic synchronization of the {@link ContainerIndex} with a source of deltas.
 * <p>
 * We only read and write the containers for the involved deltas. All entries
 * that are touched are kept and modified in memory and written to the index at
 * the end.
 * </p>
 * <p>
 * Deleted container paths are also kept in memory (see {@link #deletedPaths})
 * so that a container is not deleted twice.
 * </p>
 */
public abstract class ContainerSynchronizerBase extends ChangeProcessorAnalysisStep {
	/** Logger */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Container index to read from and persist to. */
	@IndexAccess.Dynamic(EIndexAccessMode.READ_WRITE)
	private ContainerIndex containerIndex;

	/**
	 * Contains all containers that have been loaded from the database or got
	 * recently added. The containers are directly updated in memory. At the end
	 * of {@link #execute()}, all these entries are written to the database.
	 */
	private final Map<String, ContainerInfo> containersByPath = new HashMap<>();

	/**
	 * We also keep track of the deleted container paths, so that a container
	 * is not deleted twice and parents of deleted containers can be found.
	 */
	private final Set<String> deletedPaths = new HashSet<>();

	/**
	 * Detects the parent paths of the keys in {@code paths} and adds them to
	 * {@code containerPaths}. This stops at the first {@code containerPath}
	 * already added.
	 */
	private static void insertParentContainerPaths(List<String> paths, Set<String> containerPaths) {
		// Walks each path upward one parent at a time. Set.add returning false stops the walk,
		// because every ancestor of an already present path was added with it.
		for (String path : paths) {
			do {
				path = UniformPathUtils.getParentPath(path);

				// If we cannot add another path then this path and thus all of
				// its parents have already been added.
			} while (containerPaths.add(path));
		}
	}

	@Override
	public void execute() throws StorageException {
		// 1. Prepare - load files to process.
		List<String> addedOrChangedKeys = getAddedOrChangedFiles();
		// Hashes are fetched before any change so that index i of the hash list matches index i of
		// the keys in step 3.
		List<String> contentHashes = getContentHashesForAddedOrChangedKeys(addedOrChangedKeys);

		// Loads every ancestor of all touched keys, so that deletions and deep path updates find
		// their parents in memory.
		loadExistingContainers(addedOrChangedKeys);

		// 2. Process: Handle deletions
		for (String elementPath : getDeletedKeys()) {
			String parentPath = UniformPathUtils.getParentPath(elementPath);

			// A missing parent means it is neither in the index nor created in this run, so there
			// is nothing to delete from.
			ContainerInfo container = containersByPath.get(parentPath);
			if (container != null) {
				container.deleteChild(elementPath);
				deleteContainerIfEmpty(container);
			}

			// Runs even when the parent is missing or was just deleted; it then starts at the
			// nearest surviving ancestor.
			updateDeepPathLinks(elementPath);
		}

		// 3. Process: Handle added or changed elements.
		for (int i = 0; i < addedOrChangedKeys.size(); ++i) {
			String elementPath = addedOrChangedKeys.get(i);
			String parentPath = UniformPathUtils.getParentPath(elementPath);

			// Creating the parent also creates and links any missing ancestors up to the root.
			getOrCreateContainer(parentPath).insertOrUpdateChildElementWithHash(elementPath,
					contentHashes.get(i));

			updateDeepPathLinks(elementPath);
		}

		writeToIndex();
	}

	/**
	 * Returns the keys that have been deleted.
	 */
	protected abstract List<String> getDeletedKeys() throws StorageException;

	/**
	 * Loads the existing containers of all parent paths of the added, changed
	 * and deleted keys.
	 */
	private void loadExistingContainers(List<String> addedOrChangedKeys) throws StorageException {
		Set<String> containerPaths = new HashSet<>();
		insertParentContainerPaths(addedOrChangedKeys, containerPaths);
		List<String> deletedKeys = getDeletedKeys();
		insertParentContainerPaths(deletedKeys, containerPaths);

		LOGGER.info("Delta of size " + (addedOrChangedKeys.size() + deletedKeys.size()) + " caused "
				+ containerPaths.size() + " container paths.");
		for (ContainerInfo container : containerIndex.getContainers(new ArrayList<>(containerPaths))) {
			// container is null if it does not exist in the index yet
			if (container != null) {
				containersByPath.put(container.getUniformPath(), container);
			}
		}
	}

	/**
	 * Returns the content hashes for the given added or changed keys in the
	 * same order as the keys.
	 */
	protected abstract List<String> getContentHashesForAddedOrChangedKeys(List<String> addedOrChangedKeys)
			throws StorageException;

	/**
	 * Returns the content hashes for the given keys from the given
	 * {@link TokenElementIndex}.
	 */
	protected static List<String> getContentHashes(List<String> addedOrChangedKeys, TokenElementIndex contentIndex)
			throws StorageException {
		return contentIndex.getTokenElements(addedOrChangedKeys).stream().map(BasicTokenElementInfo::getText)
				.map(ContainerInfo::calculateContentDigest).collect(Collectors.toList());
	}

	/**
	 * Returns the paths of the elements that were added or changed.
	 */
	protected abstract List<String> getAddedOrChangedFiles() throws StorageException;

	/**
	 * Returns a container and if it is not created yet it creates it in the
	 * cache.
	 */
	private ContainerInfo getOrCreateContainer(String path) {
		ContainerInfo container = containersByPath.get(path);

		if (container == null) {
			container = new ContainerInfo(path);
			containersByPath.put(path, container);

			// stop when we added the root
			if (!StringUtils.isEmpty(path)) {
				String parentPath = UniformPathUtils.getParentPath(path);
				ContainerInfo parent = getOrCreateContainer(parentPath);
				parent.insertOrUpdateChildContainer(path, "");
			}
		}

		return container;
	}

	/**
	 * Checks if the given container is empty and, if so, deletes it by marking
	 * it in {@link #deletedPaths} and removing it from {@link #containersByPath}.
	 * Additionally, performs recursive upward clean up of the parent folders.
	 */
	private void deleteContainerIfEmpty(ContainerInfo container) {
		String containerPathString = container.getUniformPath();
		UniformPath containerPath = UniformPathCompatibilityUtil.convert(containerPathString);

		// only empty containers are deleted, and never the root
		if (!container.isEmpty() || containerPath.isRoot()) {
			return;
		}

		// make sure that we do not remove a path twice
		if (!deletedPaths.add(containerPathString)) {
			return;
		}
		containersByPath.remove(containerPathString);

		// delete the reference in the parent container (if there is one)
		String parentPath = UniformPathUtils.getParentPath(containerPathString);
		ContainerInfo parentContainer = containersByPath.get(parentPath);
		if (parentContainer != null) {
			// Removing this container may empty its parent, so the cleanup continues upward until
			// a non-empty container or the root.
			parentContainer.deleteChild(containerPathString);

			// enter recursion to clean up the parent
			deleteContainerIfEmpty(parentContainer);
		}
	}

	/**
	 * Updates the {@code deepestRelativePathWithMoreThanOneChild} value in all
	 * loaded containers starting from the parent of the given
	 * {@code elementPath} up to the root, and updates the corresponding child
	 * container entries in each parent (see
	 * {@link ContainerInfo#CONTAINER_HASH_PREFIX}).
	 * <p>
	 * A container that is not a code scope base path and has exactly one child
	 * that is not the code scopes root gets the deep path of that child, all
	 * other containers get an empty value.
	 * </p>
	 */
	private void updateDeepPathLinks(String elementPath) throws StorageException {
		String parentPath = UniformPathUtils.getParentPath(elementPath);

		// While the parent container has been deleted, continue with its parent.
		while (deletedPaths.contains(parentPath)) {
			parentPath = UniformPathUtils.getParentPath(parentPath);
		}

		ContainerInfo parentInfo = containersByPath.get(parentPath);

		while (parentInfo != null) {
			// A container is collapsed into its child only when it is not a code scope base path
			// and has exactly one child other than the code scopes root.
			if (CodeScopesMetricsUtils.isCodeScopeBasePath(parentPath) || getNumberOfNonCodeScopeChildren(parentInfo) != 1) {
				parentInfo.setDeepestRelativePathWithMoreThanOneChild("");
			} else {
				parentInfo.setDeepestRelativePathWithMoreThanOneChild(getSingleChildDeepPath(parentInfo));
			}

			// The root has no parent to propagate to.
			if (StringUtils.isEmpty(parentPath)) {
				break;
			}

			String deepPath = parentInfo.getDeepestRelativePathWithMoreThanOneChild();

			// propagate the deep path to the entry in the parent container
			parentInfo = containersByPath.get(UniformPathUtils.getParentPath(parentPath));
			if (parentInfo != null) {
				// The parent entry must be refreshed on every change, because the prefixed deep
				// path is what removeMatchingChildren and readers rely on.
				parentInfo.insertOrUpdateChildContainer(parentPath, deepPath);
				parentPath = parentInfo.getUniformPath();
			}
		}
	}

	/**
	 * For {@link #updateDeepPathLinks(String)}: returns the number of children
	 * directly in the given container which are not the code scopes root
	 * folder.
	 */
	private static long getNumberOfNonCodeScopeChildren(ContainerInfo containerInfo) {
		return containerInfo.getChildren().stream()
				.filter(uniformPath -> !CodeScopesMetricsUtils.isCodeScopesRootPath(uniformPath)).count();
	}

	/**
	 * For {@link #updateDeepPathLinks(String)}: returns the deepest path in the
	 * single child of the given container.
	 */
	private String getSingleChildDeepPath(ContainerInfo container) throws StorageException {
		// The given container is expected to have a single child, so we just
		// resolve this one
		String childPath = CollectionUtils.getAny(container.getChildren());

		// not a container so we just return an empty value.
		if (!container.childIsAContainer(childPath)) {
			return "";
		}

		ContainerInfo childContainer = containersByPath.get(childPath);
		if (childContainer == null) {
			// Loads a child container that was not touched in this run, and caches it, so it is
			// also written back at the end.
			childContainer = containerIndex.getContainer(childPath);
			containersByPath.put(childPath, childContainer);
		}

		String childName = UniformPathUtils.getElementName(childPath);
		if (StringUtils.isEmpty(childContainer.getDeepestRelativePathWithMoreThanOneChild())) {
			// For example, child "a/b" with deep path "c/d" yields "b/c/d"; with an empty deep
			// path it yields "b".
			return childName;
		} else {
			return childName + UniformPathUtils.SEPARATOR +
					childContainer.getDeepestRelativePathWithMoreThanOneChild();
		}
	}

	/** Writes the changed containers to the {@link ContainerIndex}. */
	private void writeToIndex() throws StorageException {
		// Deletions are written first. A deleted path has already been removed from
		// containersByPath, so the set below does not re-add it.
		containerIndex.removeValues(new ArrayList<>(deletedPaths));

		PairList<String, ContainerInfo> newValues = new PairList<>();
		for (Map.Entry<String, ContainerInfo> mapEntry : containersByPath.entrySet()) {
			newValues.add(mapEntry.getKey(), mapEntry.getValue());
		}

		containerIndex.setContainers(newValues);

		LOGGER.info("Deleted " + deletedPaths.size() + " entries and updated " + newValues.size() + " entries");
	}
}
