package com.melnevo.index.resource.reparsing_dependency;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.BidirectionalListIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;

/**
 * Stores which C/C++ files include which files, so that the files that (transitively) include a changed file can be
 * found. Includes are recorded by the file name of the included file (lower case), not by a resolved path: this
 * over-approximates the includers but does not depend on include search paths, and it also covers includes of
 * files that are added later.
 * <ul>
 * <li>Forward map: uniform path &rarr; include tokens of the file</li>
 * <li>Backward index: include token &rarr; uniform paths of the files including it</li>
 * </ul>
 */
@Index(name = PreprocessorIncludeReparsingDependencyIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED })
public class PreprocessorIncludeReparsingDependencyIndex extends IndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "preprocessor-include-reparsing-dependency";

	private final BidirectionalListIndex<String, String> delegate;

	/** Constructor. */
	public PreprocessorIncludeReparsingDependencyIndex(IStore store) {
		super(store);
		delegate = new BidirectionalListIndex<>(store);
	}

	/** Returns the include token under which an include of the given (included or including) path is recorded. */
	public static String buildIncludeToken(String path) {
		return UniformPathUtils.getElementName(UniformPathUtils.normalizeAllSeparators(path)).toLowerCase();
	}

	/**
	 * Replaces the include tokens of the given files and removes the entries of the removed files, updating the
	 * backward index in the same step.
	 */
	public void putUpdatedValuesForChangedPaths(Map<String, ArrayList<String>> includeTokensPerPath,
			List<String> removedPaths) throws StorageException {
		delegate.updateValues(includeTokensPerPath, removedPaths);
	}

	/**
	 * Returns for each include token the uniform paths of the files including it; an entry is {@code null} if no
	 * file includes the token.
	 */
	public List<@Nullable ArrayList<String>> getPathsDependingOnTokens(List<String> includeTokens)
			throws StorageException {
		return delegate.getKeysForValues(includeTokens);
	}
}
