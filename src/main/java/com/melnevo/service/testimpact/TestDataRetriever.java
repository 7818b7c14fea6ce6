package com.melnevo.service.testimpact;

import com.melnevo.index.resource.VirtualCodePathUtils;
import com.melnevo.index.testimpact.CoverageUnitToMethodsMapIndex;
import com.melnevo.index.testimpact.ExecutionUnitIndex;
import com.melnevo.index.testimpact.MethodId;
import com.melnevo.index.tests.TestExecutionIndex;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.sourcecode.coverage.ExecutionUnit;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Reads the data about tests needed for test prioritization (durations and testwise coverage) at a given commit. The
 * coverage can be restricted to methods below a covering path.
 */
public class TestDataRetriever {

	/** The storage system of the project. */
	private final ProjectStorageSystem projectStorageSystem;

	/** The access option for reading the indexes at the commit. */
	private final HistoryAccessOption historyAccessOption;

	/** The path to restrict the coverage to or {@code null} for the whole code base. */
	private final @Nullable UniformPath coveringPath;

	/** Lazily created predicate for the covering path; {@code null} until first use. */
	private @Nullable Predicate<UniformPath> coveringPathPredicate;

	/** Constructor for data retrieval without restriction of the coverage. */
	public TestDataRetriever(ProjectStorageSystem projectStorageSystem, CommitDescriptor commit) {
		this(projectStorageSystem, commit, null);
	}

	/**
	 * Constructor.
	 *
	 * @param coveringPath
	 *            only methods below this (possibly virtual, e.g. architecture) path are reported as covered. If this
	 *            is {@code null} or the code root, all methods are reported.
	 */
	public TestDataRetriever(ProjectStorageSystem projectStorageSystem, CommitDescriptor commit,
			@Nullable UniformPath coveringPath) {
		this.projectStorageSystem = projectStorageSystem;
		this.historyAccessOption = HistoryAccessOption.readCommit(commit);
		this.coveringPath = coveringPath;
	}

	/**
	 * Returns the methods covered by each of the given tests (in the order of the tests). Tests without testwise
	 * coverage yield an empty set.
	 */
	public List<Set<MethodId>> getCoveredMethodsPerTest(List<PrioritizableTest> tests) throws StorageException {
		List<PartitionAndPath> coverageUnits = CollectionUtils.map(tests,
				test -> new PartitionAndPath(test.getPartition(), test.getUniformPath()));
		List<Set<MethodId>> coveredMethods = projectStorageSystem
				.openProjectIndex(CoverageUnitToMethodsMapIndex.class, historyAccessOption)
				.getMethodsCoveredBy(coverageUnits);
		if (coveringPath == null || (coveringPath.isRoot() && coveringPath.getType() == UniformPath.EType.CODE)) {
			return coveredMethods;
		}
		Predicate<UniformPath> inCoveringPath = getCoveringPathPredicate();
		List<Set<MethodId>> result = new ArrayList<>(coveredMethods.size());
		for (Set<MethodId> methods : coveredMethods) {
			Set<MethodId> filtered = new HashSet<>();
			for (MethodId method : methods) {
				if (inCoveringPath.test(method.getUniformPath())) {
					filtered.add(method);
				}
			}
			result.add(filtered);
		}
		return result;
	}

	/** Returns the predicate matching paths below the covering path. */
	private Predicate<UniformPath> getCoveringPathPredicate() throws StorageException {
		if (coveringPathPredicate == null) {
			coveringPathPredicate = VirtualCodePathUtils.includedInResolvedTree(coveringPath, projectStorageSystem,
					historyAccessOption);
		}
		return coveringPathPredicate;
	}

	/**
	 * Returns the test executions for the given tests (in the order of the tests); {@code null} for tests without
	 * execution.
	 */
	public List<@Nullable TestExecutionWithPartition> getTestExecutions(List<PartitionAndPath> tests)
			throws StorageException {
		return projectStorageSystem.openProjectIndex(TestExecutionIndex.class, historyAccessOption)
				.getTestExecutionsForPartitionAndPaths(tests);
	}

	/**
	 * Returns the execution units for the given execution unit paths (in the order of the paths); {@code null} for
	 * unknown execution units.
	 */
	public List<@Nullable ExecutionUnit> getExecutionUnits(List<PartitionAndPath> executionUnits)
			throws StorageException {
		return projectStorageSystem.openProjectIndex(ExecutionUnitIndex.class, historyAccessOption)
				.getExecutionUnits(executionUnits);
	}
}
