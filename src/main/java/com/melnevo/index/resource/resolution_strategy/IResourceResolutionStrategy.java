package com.melnevo.index.resource.resolution_strategy;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.resource.utils.EResourceType;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.uniformpath.UniformPath;

import com.melnevo.index.resource.ContainerInfo;

/**
 * Resolves the structure of the elements of one kind (code, tests, queries, ...): which paths are containers or files
 * and what the children of a container are. See {@link ResourceResolutionStrategyFactory}.
 */
public interface IResourceResolutionStrategy {

	/** Returns whether the path is a container, a file or unknown. */
	EResourceType getResourceTypeForPath(UniformPath uniformPath, @Nullable HistoryAccessOption historyAccessOption)
			throws StorageException;

	/**
	 * Returns the children of the container at the path with their types (empty if it is no container). With
	 * {@code followSingleChildContainers}, a child container with a chain of single child containers below it is
	 * replaced by the deepest container of the chain.
	 */
	Map<String, EResourceType> getResourceChildTypesForPath(UniformPath uniformPath,
			boolean followSingleChildContainers, @Nullable HistoryAccessOption historyAccessOption)
			throws StorageException;

	/** Returns the container at the path, or {@code null} if the path is no container. */
	@Nullable
	ContainerInfo getContainerInfoForPath(UniformPath uniformPath, @Nullable HistoryAccessOption historyAccessOption)
			throws StorageException;

	/** Returns the containers at the paths (an element is {@code null} if the path is no container). */
	List<@Nullable ContainerInfo> getContainerInfosForPaths(List<UniformPath> uniformPaths,
			@Nullable HistoryAccessOption historyAccessOption) throws StorageException;
}
