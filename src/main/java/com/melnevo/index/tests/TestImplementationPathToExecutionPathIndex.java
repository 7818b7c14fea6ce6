package com.melnevo.index.tests;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Maps the uniform path of a test implementation to the uniform paths of the test executions linked with it (the
 * inverse of the implementation links in the {@link com.melnevo.index.testimpact.TestLinksIndex}). Maintained by the
 * {@link com.melnevo.index.testimpact.TestLinksSynchronizer}.
 */
@Index(name = TestImplementationPathToExecutionPathIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED })
public class TestImplementationPathToExecutionPathIndex extends SerializationBasedValueIndexBase<HashSet<String>>
		implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "test-implementation-path-to-execution-path";

	/** Constructor. */
	public TestImplementationPathToExecutionPathIndex(IStore store) {
		super(store);
	}

	/** Returns the execution paths linked with the given implementation path or {@code null} if there are none. */
	public @Nullable Set<String> getExecutionPathsForImplementationPath(String implementationPath)
			throws StorageException {
		return getValue(implementationPath);
	}

	/**
	 * Returns the execution paths linked with each of the given implementation paths (in their order). Each entry is
	 * a set, which is empty for implementations without linked executions.
	 */
	public List<HashSet<String>> getExecutionPathsForImplementationPaths(List<String> implementationPaths)
			throws StorageException {
		List<HashSet<String>> result = new ArrayList<>(implementationPaths.size());
		for (HashSet<String> executionPaths : getValues(implementationPaths)) {
			if (executionPaths == null) {
				result.add(new HashSet<>());
			} else {
				result.add(executionPaths);
			}
		}
		return result;
	}

	/** Returns the execution paths linked with any of the given implementation paths. */
	public Set<String> getExecutionPathsForImplementationPathsFlat(Collection<String> implementationPaths)
			throws StorageException {
		Set<String> result = new HashSet<>();
		for (HashSet<String> executionPaths : getExecutionPathsForImplementationPaths(
				new ArrayList<>(implementationPaths))) {
			result.addAll(executionPaths);
		}
		return result;
	}

	/**
	 * Updates the links: adds the given (implementation path, execution path) links and removes the given removed
	 * links. Implementation paths without remaining executions are removed from the index.
	 */
	public void updateLinks(PairList<String, String> addedLinks, PairList<String, String> removedLinks)
			throws StorageException {
		Set<String> implementationPaths = new HashSet<>(addedLinks.getFirstList());
		implementationPaths.addAll(removedLinks.getFirstList());
		if (implementationPaths.isEmpty()) {
			return;
		}
		List<String> orderedPaths = new ArrayList<>(implementationPaths);
		Map<String, HashSet<String>> executionsByImplementation = new HashMap<>();
		List<HashSet<String>> existing = getExecutionPathsForImplementationPaths(orderedPaths);
		for (int i = 0; i < orderedPaths.size(); i++) {
			executionsByImplementation.put(orderedPaths.get(i), new HashSet<>(existing.get(i)));
		}
		removedLinks.forEach((implementation, execution) -> executionsByImplementation.get(implementation)
				.remove(execution));
		addedLinks.forEach((implementation, execution) -> executionsByImplementation.get(implementation)
				.add(execution));

		PairList<String, HashSet<String>> toSet = new PairList<>();
		List<String> toRemove = new ArrayList<>();
		executionsByImplementation.forEach((implementation, executions) -> {
			if (executions.isEmpty()) {
				toRemove.add(implementation);
			} else {
				toSet.add(implementation, executions);
			}
		});
		if (!toSet.isEmpty()) {
			setValues(toSet);
		}
		if (!toRemove.isEmpty()) {
			removeValues(toRemove);
		}
	}
}
