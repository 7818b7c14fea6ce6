/*
 * Picks a resolution strategy by the type of the uniform path and creates a new instance on every
 * call. Types not listed in the switch fall back to the "container" index.
 */
package com.melnevo.index.resource.resolution_strategy;

import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

import com.melnevo.index.query.StoredQueryIndex.EStoredQueryType;

/** Returns the {@link IResourceResolutionStrategy} for the kind of element a path points to. */
public final class ResourceResolutionStrategyFactory {

	private ResourceResolutionStrategyFactory() {
		// Throwing here stops the utility class from being created, even through reflection.
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the strategy for the kind of element the path points to. */
	public static IResourceResolutionStrategy getStrategy(UniformPath uniformPath,
			ProjectStorageSystem projectStorageSystem) {
		return switch (uniformPath.getType()) {
			case NON_CODE -> new ContainerIndexResourceResolutionStrategy(projectStorageSystem, "process-dir");
			case TEST_IMPLEMENTATION, TEST_EXECUTION, EXECUTION_UNIT ->
					new ContainerIndexResourceResolutionStrategy(projectStorageSystem, "test-execution-dir");
			// Each query type gets a strategy bound to the matching stored query type, whose
			// uniform path prefix then roots the query paths.
			case ISSUE_QUERY -> new StoredQueryResourceResolutionStrategy(projectStorageSystem, EStoredQueryType.ISSUE);
			case TEST_QUERY -> new StoredQueryResourceResolutionStrategy(projectStorageSystem, EStoredQueryType.TEST);
			case SPEC_ITEM_QUERY ->
					new StoredQueryResourceResolutionStrategy(projectStorageSystem, EStoredQueryType.SPEC_ITEM);
			// Issue and spec items are resolved from the "work-item-metrics-directory" metric
			// directory rather than from a container index.
			case ISSUE_ITEM, SPEC_ITEM ->
					new MetricDirectoryResourceResolutionStrategy(projectStorageSystem, "work-item-metrics-directory");
			default -> new ContainerIndexResourceResolutionStrategy(projectStorageSystem, "container");
		};
	}
}
