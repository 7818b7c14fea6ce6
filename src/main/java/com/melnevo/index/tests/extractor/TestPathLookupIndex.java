package com.melnevo.index.tests.extractor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Maps the uniform path of a source file to the uniform paths of the test implementations extracted from it. This
 * allows to remove the test implementations of a file when the file changes or is deleted.
 */
@Index(name = TestPathLookupIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class TestPathLookupIndex extends SerializationBasedValueIndexBase<ArrayList<String>> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "test-path-lookup";

	/** Constructor. */
	public TestPathLookupIndex(IStore store) {
		super(store);
	}

	/** Returns the test implementation paths extracted from the given file (empty if none). */
	public List<String> getTestPaths(String filePath) throws StorageException {
		ArrayList<String> testPaths = getValue(filePath);
		if (testPaths == null) {
			return new ArrayList<>();
		}
		return testPaths;
	}

	/** Returns the test implementation paths extracted from the given files (all together). */
	public List<String> getTestPaths(Collection<String> filePaths) throws StorageException {
		List<String> result = new ArrayList<>();
		for (ArrayList<String> testPaths : getValues(new ArrayList<>(filePaths))) {
			if (testPaths != null) {
				result.addAll(testPaths);
			}
		}
		return result;
	}

	/**
	 * Stores the test implementation paths of the given files. Files without test implementations are removed from the
	 * index.
	 */
	public void setTestPaths(PairList<String, List<String>> testPathsByFile) throws StorageException {
		PairList<String, ArrayList<String>> toSet = new PairList<>();
		List<String> toRemove = new ArrayList<>();
		testPathsByFile.forEach((file, testPaths) -> {
			if (testPaths.isEmpty()) {
				toRemove.add(file);
			} else {
				toSet.add(file, new ArrayList<>(testPaths));
			}
		});
		if (!toSet.isEmpty()) {
			setValues(toSet);
		}
		if (!toRemove.isEmpty()) {
			removeValues(toRemove);
		}
	}

	/** Removes the entries of the given files. */
	public void removeFiles(Collection<String> filePaths) throws StorageException {
		removeValues(filePaths);
	}
}
