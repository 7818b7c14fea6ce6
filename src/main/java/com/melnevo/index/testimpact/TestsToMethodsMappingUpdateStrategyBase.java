package com.melnevo.index.testimpact;

import com.melnevo.core.analysis.IndexDelta;

import java.util.Set;

import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Base class of the strategies that update the test-to-methods and method-to-tests mappings of the
 * {@link CoverageUnitToMethodsMapIndex} of a commit after the methods of files changed.
 */
public abstract class TestsToMethodsMappingUpdateStrategyBase {

	/** How many tests are updated at once. */
	public static final int MAX_TEST_CHUNKS = Integer.getInteger("com.melnevo.test-impact-test-chunk-size", 1000);

	/** The files whose methods changed. */
	protected final IndexDelta<UniformPath> methodInfoIndexDelta;

	/** Constructor. */
	protected TestsToMethodsMappingUpdateStrategyBase(IndexDelta<UniformPath> methodInfoIndexDelta) {
		this.methodInfoIndexDelta = methodInfoIndexDelta;
	}

	/** Updates the mappings in the index and returns the tests whose covered methods changed. */
	public abstract Set<PartitionAndPath> calculateUpdateAndStore(
			CoverageUnitToMethodsMapIndex coverageUnitToMethodsMapIndex) throws StorageException;
}
