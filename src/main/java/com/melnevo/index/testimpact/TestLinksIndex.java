package com.melnevo.index.testimpact;

import com.melnevo.core.analysis.IDeltaTranslatingIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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

/** Stores the {@link TestLinks} of the tests, keyed by the uniform path of the test (execution). */
@Index(name = TestLinksIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED }, valueClasses = TestLinks.class)
public class TestLinksIndex extends SerializationBasedValueIndexBase<TestLinks>
		implements IProjectIndex, IDeltaTranslatingIndex<TestLinksIndexDelta> {

	/** The name of the index. */
	public static final String INDEX_NAME = "test-links";

	/** Constructor. */
	public TestLinksIndex(IStore store) {
		super(store);
	}

	/** Returns the links of the test, or {@code null} if unknown. */
	public @Nullable TestLinks getTestLinks(String testPath) throws StorageException {
		return getValue(testPath);
	}

	/** Returns the links of the tests in their order ({@code null} for unknown tests). */
	public List<@Nullable TestLinks> getTestLinks(List<String> testPaths) throws StorageException {
		return getValues(testPaths);
	}

	/** Like {@link #getTestLinks(List)}; unknown tests are reported as errors if they should exist. */
	public List<@Nullable TestLinks> getTestLinks(List<String> testPaths, boolean shouldExist)
			throws StorageException {
		return getValues(testPaths, shouldExist);
	}

	/**
	 * Returns those of the test implementations that none of the executed tests is linked with, i.e. that were not
	 * executed by them.
	 */
	public List<UniformPath> filterNotExecutedTestsOnly(List<UniformPath> testImplementations,
			List<UniformPath> executedTests) throws StorageException {
		Set<String> executedImplementations = new HashSet<>();
		for (TestLinks links : getTestLinks(CollectionUtils.map(executedTests, UniformPath::toString))) {
			if (links != null && links.getTestImplementation() != null) {
				executedImplementations.add(links.getTestImplementation());
			}
		}
		List<UniformPath> result = new ArrayList<>();
		for (UniformPath implementation : testImplementations) {
			if (!executedImplementations.contains(implementation.toString())) {
				result.add(implementation);
			}
		}
		return result;
	}

	/** Stores the links of the tests. */
	public void setTestLinks(PairList<String, TestLinks> testLinks) throws StorageException {
		setValues(testLinks);
	}

	/** Removes the links of the tests. */
	public void removeTestLinks(Collection<String> testPaths) throws StorageException {
		removeValues(testPaths);
	}

	/** Translates the changed store keys (the uniform paths of the tests) into the delta of this index. */
	@Override
	public TestLinksIndexDelta resolveDelta(KeyDelta storeDelta) {
		return new TestLinksIndexDelta(storeDelta);
	}
}
