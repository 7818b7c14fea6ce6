package com.melnevo.index.testimpact;

import com.melnevo.core.analysis.IDeltaTranslatingIndex;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Stores the {@link TestImplementation}s, keyed by the uniform path of the test implementation. */
@Index(name = TestImplementationIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED }, valueClasses = TestImplementation.class)
public class TestImplementationIndex extends SerializationBasedValueIndexBase<TestImplementation>
		implements IProjectIndex, IDeltaTranslatingIndex<TestImplementationIndexDelta> {

	/** The name of the index. */
	public static final String INDEX_NAME = "test-implementations";

	/** Constructor. */
	public TestImplementationIndex(IStore store) {
		super(store);
	}

	/** Returns the test implementation, or {@code null} if unknown. */
	public @Nullable TestImplementation getTestImplementation(UniformPath uniformPath) throws StorageException {
		return getValue(uniformPath.toString());
	}

	/** Returns the test implementations in the order of the paths ({@code null} for unknown ones). */
	public List<@Nullable TestImplementation> getTestImplementations(List<String> uniformPaths)
			throws StorageException {
		return getValues(uniformPaths);
	}

	/** Returns the test implementations in the order of the paths ({@code null} for unknown ones). */
	public List<@Nullable TestImplementation> getTestImplementationsForPaths(List<UniformPath> uniformPaths)
			throws StorageException {
		return getValuesForUniformPaths(uniformPaths);
	}

	/** Returns the paths of all test implementations. */
	public List<UniformPath> getAllTestUniformPaths() throws StorageException {
		return CollectionUtils.map(getAllKeys(), UniformPath::parse);
	}

	/** Returns those of the given paths that are paths of test implementations. */
	public List<UniformPath> getContainedTestUniformPaths(List<UniformPath> uniformPaths) throws StorageException {
		return CollectionUtils.map(getContainedKeys(CollectionUtils.map(uniformPaths, UniformPath::toString)),
				UniformPath::parse);
	}

	/** Returns the existing test implementations among the given paths, by their path. */
	public Map<UniformPath, TestImplementation> getExistingTestImplementations(List<UniformPath> uniformPaths)
			throws StorageException {
		List<@Nullable TestImplementation> implementations = getValuesForUniformPaths(uniformPaths);
		Map<UniformPath, TestImplementation> result = new HashMap<>();
		for (int i = 0; i < uniformPaths.size(); i++) {
			TestImplementation implementation = implementations.get(i);
			if (implementation != null) {
				result.put(uniformPaths.get(i), implementation);
			}
		}
		return result;
	}

	/** Returns all test implementations by their path. */
	public Map<UniformPath, TestImplementation> getAllTestImplementations() throws StorageException {
		return getAllEntries().mapFirst(UniformPath::parse).toMap();
	}

	/**
	 * Stores the test implementations. The timestamp of the last change of the implementation hash is kept for
	 * unchanged implementations and set to the given timestamp for new or changed ones.
	 */
	public void setTestImplementations(PairList<String, TestImplementation> implementations, long timestamp)
			throws StorageException {
		List<@Nullable TestImplementation> existing = getValues(implementations.getFirstList());
		for (int i = 0; i < implementations.size(); i++) {
			TestImplementation implementation = implementations.getSecond(i);
			TestImplementation old = existing.get(i);
			if (old != null && old.getImplementationHash().equals(implementation.getImplementationHash())) {
				implementation.setLastImplementationHashChangedTimestamp(old.getLastImplementationHashChangedTimestamp());
			} else {
				implementation.setLastImplementationHashChangedTimestamp(timestamp);
			}
		}
		setValues(implementations);
	}

	/** Removes the test implementations. */
	public void removeTestImplementations(Collection<String> uniformPaths) throws StorageException {
		removeValues(uniformPaths);
	}

	/** Translates the changed store keys (the uniform paths of the tests) into the delta of this index. */
	@Override
	public TestImplementationIndexDelta resolveDelta(KeyDelta storeDelta) {
		return new TestImplementationIndexDelta(storeDelta);
	}
}
