package com.melnevo.index.testimpact;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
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
 * Maps code files to the uniform paths of the test implementations they contain (e.g. the test methods of a test
 * class file).
 */
@Index(name = CodeToTestPathsMapIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class CodeToTestPathsMapIndex extends SerializationBasedValueIndexBase<HashSet<String>>
		implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "code-to-test-paths";

	/** Constructor. */
	public CodeToTestPathsMapIndex(IStore store) {
		super(store);
	}

	/** Returns the test implementations of the code file (empty if it has none). */
	public Set<String> getTestPaths(String codePath) throws StorageException {
		HashSet<String> testPaths = getValue(codePath);
		if (testPaths == null) {
			return new HashSet<>();
		}
		return testPaths;
	}

	/** Returns the test implementations of the code files in their order ({@code null} if a file has none). */
	public List<@Nullable Set<String>> getTestPaths(List<String> codePaths) throws StorageException {
		return new ArrayList<>(getValues(codePaths));
	}

	/** Sets the test implementations of the code files. */
	public void setTestPaths(PairList<String, HashSet<String>> testPathsByCodePath) throws StorageException {
		setValues(testPathsByCodePath);
	}

	/** Removes the entries of the code files. */
	public void removeCodePaths(Collection<String> codePaths) throws StorageException {
		removeValues(codePaths);
	}
}
