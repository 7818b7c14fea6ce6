package com.melnevo.service.testgap.trend;

import com.melnevo.index.testgap.MethodLocation;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import com.melnevo.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Provides utility methods for calculating architecture test coverage trends.
 */
class ArchitectureTgaTrendAdjuster implements IArchitectureTgaTrendAdjuster {

	/** Maps source files to the path of the most specific architecture element they belong to. */
	private final Map<String, String> sourceToArchitecturePathMap;

	/**
	 * Contains the state of source code elements that were known in the previous commit. I.e.
	 * methods/lines that were changed in this commit are known to the previous commit's cache.
	 */
	private final TgaTrendDataCache trendDataCache;

	/** Creates an instance for an element at the given architecture path. */
	public ArchitectureTgaTrendAdjuster(String architecturePath,
			MetricsToArchitectureMetricsMappingIndex architectureMappingIndex, TgaTrendDataCache cache)
			throws StorageException {
		// Path mappings are resolved once here; later architecture changes are not reflected in
		// this instance.
		this.trendDataCache = cache;
		this.sourceToArchitecturePathMap = ArchitectureMetricsUtils
				.getRecursivePathMappings(architectureMappingIndex, architecturePath);
	}

	@Override
	public void invalidateFilesRemovedFromTheArchitecture() {
		// Drops cached files that are no longer mapped into this architecture element, so their
		// states stop counting toward the trend.
		trendDataCache
				.invalidateFiles(CollectionUtils.differenceSet(trendDataCache.getKnownUniformPaths(),
						new Collection[] { sourceToArchitecturePathMap.keySet() }));
	}

	@Override
	public Set<MethodLocation> filterTouchedMethodsThatNeedNoUpdate(Set<MethodLocation> methods) {
		// Despite the name, this keeps only methods whose file is mapped into the architecture
		// element; methods outside it are discarded.
		return CollectionUtils.filterToSet(methods,
				method -> sourceToArchitecturePathMap.containsKey(method.getUniformPath().toString()));
	}

	@Override
	public List<String> adjustFilesThatNeedToBeRecalculated(List<String> touchedFiles) {
		Stream<String> filteredFiles = filterTouchedPathsThatNeedNoUpdate(touchedFiles.stream());
		// Files newly mapped into the architecture must be recalculated even if untouched;
		// distinct() removes files that are both touched and newly added.
		return Stream.concat(filteredFiles, pathsThatWereAddedToTheArchitecture()).distinct()
				.collect(Collectors.toList());
	}

	/**
	 * Mapped paths the cache has never seen; computed against the cache's current contents, so
	 * call order relative to invalidation matters.
	 */
	private Stream<String> pathsThatWereAddedToTheArchitecture() {
		return CollectionUtils
				.differenceSet(sourceToArchitecturePathMap.keySet(),
						new Collection[] { trendDataCache.getKnownUniformPaths() })
				.stream();
	}

	private Stream<String> filterTouchedPathsThatNeedNoUpdate(
			Stream<String> touchedPaths) {
		// Keeps only touched paths belonging to the architecture element; other paths are ignored.
		return touchedPaths.filter(path -> sourceToArchitecturePathMap.containsKey(path));
	}

}
