package org.solmerio.engine.index.repository;

import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Storage index for the original repository paths to uniform paths.
 */
@Index(name = RepositoryOriginalPathIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class RepositoryOriginalPathIndex extends IndexBase implements IProjectIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "original-repo-paths";

	/** Constructor. */
	public RepositoryOriginalPathIndex(IStore store) {
		super(store);
	}

	/** Returns the repository paths corresponding to the uniform paths given. */
	public Map<String, String> getRepositoryPaths(String repositoryIdentifier, String... uniformPaths)
			throws StorageException {
		return getRepositoryPaths(repositoryIdentifier, Arrays.asList(uniformPaths));
	}

	/** Returns the repository paths corresponding to the uniform paths given. */
	public Map<String, String> getRepositoryPaths(String repositoryIdentifier, List<String> uniformPaths)
			throws StorageException {

		// zipAsMap pairs values by position, so this relies on the store returning exactly one
		// value per key, in request order.
		List<String> repositoryPaths = store.getWithStrings(getKeys(repositoryIdentifier, uniformPaths)).stream()
				.map(StringUtils::bytesToString).collect(Collectors.toList());
		return CollectionUtils.zipAsMap(uniformPaths, repositoryPaths);
	}

	/** Creates a subview limited to a single repository. */
	public RepositoryOriginalPathView createView(String repositoryIdentifier) {
		// The view is an inner class bound to this index instance and always uses one fixed
		// identifier.
		return new RepositoryOriginalPathView(repositoryIdentifier);
	}

	/**
	 * Adds the values supplied to this index given the supplied repository.
	 * 
	 * @param uniformToRepositoryPaths
	 *            the values to insert (keys -> uniform path, values -> repository
	 *            path).
	 */
	public void addAll(String repositoryIdentifier, Map<String, String> uniformToRepositoryPaths)
			throws StorageException {
		// Only writes check the identifier. Reads build the same key form without checking.
		checkRepositoryIdentifier(repositoryIdentifier);

		// Keys and values are both stored as the bytes of their strings. Map keys are unique, so
		// each uniform path is written at most once per call.
		store.put(new PairList<>(CollectionUtils.map(uniformToRepositoryPaths,
				uniformPath -> StringUtils.stringToBytes(getKey(repositoryIdentifier, uniformPath)),
				StringUtils::stringToBytes)));
	}

	/** Removes the given files (uniform paths) from the index. */
	public void removeAll(String repositoryIdentifier, String... uniformPaths) throws StorageException {
		removeAll(repositoryIdentifier, Arrays.asList(uniformPaths));
	}

	/** Removes the given files (uniform paths) from the index. */
	public void removeAll(String repositoryIdentifier, List<String> uniformPaths) throws StorageException {
		checkRepositoryIdentifier(repositoryIdentifier);

		store.removeWithStrings(getKeys(repositoryIdentifier, uniformPaths));
	}

	/** Returns the keys used for inserting a list of uniform paths. */
	private static List<String> getKeys(String repositoryIdentifier, List<String> uniformPaths) {
		return uniformPaths.stream().map(uniformPath -> getKey(repositoryIdentifier, uniformPath))
				.collect(Collectors.toList());
	}

	/** Returns the key used for inserting a uniform path. */
	private static String getKey(String repositoryIdentifier, String uniformPath) {
		// Example: identifier "r1" and path "a/b" give "r1" + SEPARATOR + "a/b".
		return repositoryIdentifier + UniformPathUtils.SEPARATOR + uniformPath;
	}

	/** Checks the given repository identifier for compatibility. */
	private static void checkRepositoryIdentifier(String repositoryIdentifier) {
		// If the identifier contained the separator, identifier "a"+SEP+"b" with path "c" would
		// share a key with identifier "a" and path "b"+SEP+"c".
		Preconditions.checkArgument(!repositoryIdentifier.contains(UniformPathUtils.SEPARATOR));
	}

	/**
	 * A repository-specific view onto the {@link RepositoryOriginalPathIndex}.
	 * 
	 * The repository identifier used for the keys is supplied by the view.
	 */
	public class RepositoryOriginalPathView {

		/** The repository identifier used. */
		private final String repositoryIdentifier;

		/** Constructor. */
		private RepositoryOriginalPathView(String repositoryIdentifier) {
			this.repositoryIdentifier = repositoryIdentifier;
		}

		/**
		 * See {@link RepositoryOriginalPathIndex#getRepositoryPaths(String, List)}.
		 */
		public Map<String, String> getRepositoryPaths(List<String> uniformPaths) throws StorageException {
			return RepositoryOriginalPathIndex.this.getRepositoryPaths(repositoryIdentifier, uniformPaths);
		}
	}
}
