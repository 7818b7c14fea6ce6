/*
 * Answers structure questions for one named container index, opening it afresh with the given
 * history option on every call. Paths are first normalized by dropping a trailing separator, and
 * containers are then looked up by that key. A path counts as a file only if its parent container
 * lists it among its children. With single child folding, each chain of containers is collapsed
 * using the deepest relative path that its first container reports.
 */
package com.melnevo.index.resource.resolution_strategy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.resource.utils.EResourceType;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

import com.melnevo.index.resource.ContainerInfo;

/** Resolves the structure of elements from a {@link ContainerIndex} (e.g. "container" for the code). */
public class ContainerIndexResourceResolutionStrategy implements IResourceResolutionStrategy {

	/** The storage of the project. */
	private final ProjectStorageSystem projectStorageSystem;

	/** The name of the container index. */
	private final String containerIndexName;

	/** Constructor. */
	public ContainerIndexResourceResolutionStrategy(ProjectStorageSystem projectStorageSystem,
			String containerIndexName) {
		this.projectStorageSystem = projectStorageSystem;
		this.containerIndexName = containerIndexName;
	}

	/** Opens the container index. */
	private ContainerIndex openIndex(@Nullable HistoryAccessOption historyAccessOption) throws StorageException {
		return projectStorageSystem.openProjectIndex(ContainerIndex.class, containerIndexName, historyAccessOption);
	}

	/** Returns the key of the path in the container index. */
	private static String toKey(UniformPath uniformPath) {
		// Container keys carry no trailing separator, so "src/main/" and "src/main" map to the
		// same key "src/main".
		return StringUtils.stripSuffix(uniformPath.toString(), UniformPathUtils.SEPARATOR);
	}

	@Override
	public EResourceType getResourceTypeForPath(UniformPath uniformPath,
			@Nullable HistoryAccessOption historyAccessOption) throws StorageException {
		ContainerIndex index = openIndex(historyAccessOption);
		String path = toKey(uniformPath);
		// This check runs before the file case, so a path that is a container key counts as a
		// container even if its parent also lists it.
		if (index.getContainer(path) != null) {
			return EResourceType.CONTAINER;
		}
		// A file has no container entry of its own and is found through the children of its
		// parent, which are compared against the full key.
		ContainerInfo parent = index.getContainer(UniformPathUtils.getParentPath(path));
		if (parent != null && parent.getChildren().contains(path)) {
			return EResourceType.FILE;
		}
		return EResourceType.UNKNOWN;
	}

	@Override
	public Map<String, EResourceType> getResourceChildTypesForPath(UniformPath uniformPath,
			boolean followSingleChildContainers, @Nullable HistoryAccessOption historyAccessOption)
			throws StorageException {
		ContainerIndex index = openIndex(historyAccessOption);
		ContainerInfo container = index.getContainer(toKey(uniformPath));
		// An unknown path or a file path has no container and gives an empty, mutable map rather
		// than null.
		if (container == null) {
			return new HashMap<>();
		}
		Map<String, EResourceType> children = container.getChildrenWithResourceType();
		if (!followSingleChildContainers) {
			return children;
		}
		Map<String, EResourceType> result = new HashMap<>();
		for (Map.Entry<String, EResourceType> child : children.entrySet()) {
			// Only children typed as containers are looked up. A file child, or a container whose
			// deepest relative path is empty, is kept under its own key.
			ContainerInfo childContainer = child.getValue() == EResourceType.CONTAINER
					? index.getContainer(child.getKey())
					: null;
			if (childContainer == null || childContainer.getDeepestRelativePathWithMoreThanOneChild().isEmpty()) {
				result.put(child.getKey(), child.getValue());
				continue;
			}
			// Example: the child container "src/a" with deepest relative path "b/c" becomes the
			// key "src/a/b/c", and "src/a" itself is left out of the result.
			String deepPath = child.getKey() + UniformPathUtils.SEPARATOR
					+ childContainer.getDeepestRelativePathWithMoreThanOneChild();
			EResourceType deepType = EResourceType.FILE;
			// The end of the chain is a container if the index has one under that key; otherwise
			// it is reported as a file.
			if (index.getContainer(deepPath) != null) {
				deepType = EResourceType.CONTAINER;
			}
			result.put(deepPath, deepType);
		}
		return result;
	}

	@Override
	public @Nullable ContainerInfo getContainerInfoForPath(UniformPath uniformPath,
			@Nullable HistoryAccessOption historyAccessOption) throws StorageException {
		return openIndex(historyAccessOption).getContainer(toKey(uniformPath));
	}

	@Override
	public List<@Nullable ContainerInfo> getContainerInfosForPaths(List<UniformPath> uniformPaths,
			@Nullable HistoryAccessOption historyAccessOption) throws StorageException {
		List<String> keys = new ArrayList<>();
		uniformPaths.forEach(path -> keys.add(toKey(path)));
		// Keys are built in input order, so the result lines up position by position with the
		// given paths.
		return openIndex(historyAccessOption).getContainers(keys);
	}
}
