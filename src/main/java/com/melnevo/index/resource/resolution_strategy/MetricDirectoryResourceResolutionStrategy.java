/*
 * Derives container structure from one metric directory index, opened by name with the given
 * history option on each lookup. An entry with children becomes a container. That container is
 * built from the keys of the entry's child metrics map, and a batch lookup of those keys decides
 * which children are containers. Any other entry is a file, and a path without an entry is
 * unknown.
 */
package com.melnevo.index.resource.resolution_strategy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.resource.utils.EResourceType;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

import com.melnevo.core.metrics.directory.MetricDirectoryIndex;
import com.melnevo.index.resource.ContainerInfo;

/**
 * Resolves the structure of elements that have no container index (e.g. work items) from their metric directory: an
 * entry with children is a container, one without is a file.
 */
public class MetricDirectoryResourceResolutionStrategy implements IResourceResolutionStrategy {

	/** The storage of the project. */
	private final ProjectStorageSystem projectStorageSystem;

	/** The name of the metric directory. */
	private final String metricDirectoryIndexName;

	/** Constructor. */
	public MetricDirectoryResourceResolutionStrategy(ProjectStorageSystem projectStorageSystem,
			String metricDirectoryIndexName) {
		this.projectStorageSystem = projectStorageSystem;
		this.metricDirectoryIndexName = metricDirectoryIndexName;
	}

	/** Returns the entry of the path, or {@code null}. */
	private @Nullable MetricDirectoryEntry getEntry(UniformPath uniformPath,
			@Nullable HistoryAccessOption historyAccessOption) throws StorageException {
		// The trailing separator is stripped before the lookup, so a path with and without it
		// reads the same entry.
		return projectStorageSystem
				.openProjectIndex(MetricDirectoryIndex.class, metricDirectoryIndexName, historyAccessOption)
				.getMetricDirectoryEntry(StringUtils.stripSuffix(uniformPath.toString(), UniformPathUtils.SEPARATOR));
	}

	@Override
	public EResourceType getResourceTypeForPath(UniformPath uniformPath,
			@Nullable HistoryAccessOption historyAccessOption) throws StorageException {
		MetricDirectoryEntry entry = getEntry(uniformPath, historyAccessOption);
		// A path without an entry is reported as unknown rather than as a file.
		if (entry == null) {
			return EResourceType.UNKNOWN;
		}
		if (entry.hasChildren()) {
			return EResourceType.CONTAINER;
		}
		return EResourceType.FILE;
	}

	@Override
	public Map<String, EResourceType> getResourceChildTypesForPath(UniformPath uniformPath,
			boolean followSingleChildContainers, @Nullable HistoryAccessOption historyAccessOption)
			throws StorageException {
		// followSingleChildContainers is not consulted here. Children come back exactly as the
		// built container lists them, and a missing container gives an empty map.
		ContainerInfo container = getContainerInfoForPath(uniformPath, historyAccessOption);
		if (container == null) {
			return new HashMap<>();
		}
		return container.getChildrenWithResourceType();
	}

	@Override
	public @Nullable ContainerInfo getContainerInfoForPath(UniformPath uniformPath,
			@Nullable HistoryAccessOption historyAccessOption) throws StorageException {
		MetricDirectoryEntry entry = getEntry(uniformPath, historyAccessOption);
		// Files (entries without children) and unknown paths both yield null, matching the
		// interface contract for non-containers.
		if (entry == null || !entry.hasChildren()) {
			return null;
		}
		// The directory is opened again so that all children can be read in one batch call rather
		// than one lookup per child.
		MetricDirectoryIndex index = projectStorageSystem.openProjectIndex(MetricDirectoryIndex.class,
				metricDirectoryIndexName, historyAccessOption);
		ContainerInfo container = new ContainerInfo(entry.getUniformPath());
		// The child paths are the keys of the child metrics map, and the batch result is read by
		// position against this list.
		List<String> children = new ArrayList<>(entry.getChildMetricsMap().keySet());
		List<@Nullable MetricDirectoryEntry> childEntries = index.getMetricDirectoryEntries(children);
		for (int i = 0; i < children.size(); i++) {
			MetricDirectoryEntry childEntry = childEntries.get(i);
			// A child whose own entry has children becomes a child container. A child with no
			// entry, or with no children, is added as a file.
			if (childEntry != null && childEntry.hasChildren()) {
				container.insertOrUpdateChildContainer(children.get(i), "");
			} else {
				// The hash for a file child is the content digest of its path string, so it
				// changes only when the path does.
				container.insertOrUpdateChildElementWithHash(children.get(i),
						ContainerInfo.calculateContentDigest(children.get(i)));
			}
		}
		return container;
	}

	@Override
	public List<@Nullable ContainerInfo> getContainerInfosForPaths(List<UniformPath> uniformPaths,
			@Nullable HistoryAccessOption historyAccessOption) throws StorageException {
		List<@Nullable ContainerInfo> result = new ArrayList<>();
		// Each path gets its own lookup. The list keeps input order and holds null for each path
		// that is no container.
		for (UniformPath uniformPath : uniformPaths) {
			result.add(getContainerInfoForPath(uniformPath, historyAccessOption));
		}
		return result;
	}
}
