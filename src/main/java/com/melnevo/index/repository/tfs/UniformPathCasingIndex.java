package com.melnevo.index.repository.tfs;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.index.shared.ERepositoryChangeType;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ResultStringListCallback;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;

/**
 * Index that stores the correct case of paths, keyed by their lower case form.
 */
@Index(name = UniformPathCasingIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED,
		EStorageOption.NO_ROLLBACK}, valueClasses = {
		String.class })
public class UniformPathCasingIndex extends IndexBase implements IProjectIndex {

	// Cache from lower-cased parent path to its cased form, filled by determineCasedParentPath.
	// Entries are never evicted, so a parent cased once keeps that casing for this instance even
	// after later addPaths calls.
	private final Map<String, String> uniformParentPathCasingCache = new HashMap<>();

	/** Name of this index */
	public static final String INDEX_NAME = "path-casing";

	/**
	 * Creates the index instance
	 *
	 * @param store the optional {@link IStore} which is managed by this index
	 */
	public UniformPathCasingIndex(IStore store) {
		super(store);
	}

	/** Add multiple paths to this index so their casing gets stored. */
	public void addPaths(Collection<String> uniformPaths) throws StorageException {
		// All pairs are collected first so the store receives a single batched put.
		PairList<String, byte[]> values = new PairList<>();

		for (String uniformPath : uniformPaths) {
			// Paths differing only in case share one key, so the last one written wins.
			values.add(makeKey(uniformPath), makeValue(uniformPath));
		}

		store.putWithStrings(values);
	}

	/** Adds a single path to this index. */
	public void addPath(String uniformPath) throws StorageException {
		store.putWithString(makeKey(uniformPath), makeValue(uniformPath));
	}

	/** Returns the uniform path if it could be found in the index. */
	private String getPath(String uniformPath) throws StorageException {
		return StringUtils.bytesToString(store.getWithString(makeKey(uniformPath)));
	}

	/** Returns all paths in the index that start with the given prefix. */
	private List<String> getPathsStartingWith(@NonNull String prefix) throws StorageException {
		ResultStringListCallback callback = new ResultStringListCallback();
		// The scan prefix is lower-cased because all keys are stored lower-cased.
		store.scan(StringUtils.stringToBytes(makeKey(prefix)), callback);
		return callback.getResultOrThrowException();
	}

	/** Converts the path into a value that we can store. */
	private static byte[] makeValue(String uniformPath) {
		return StringUtils.stringToBytes(uniformPath);
	}

	/** Converts the path to a lower case. This is the key under which we can look it up. */
	private static String makeKey(String uniformPath) {
		// Uses the default locale, so the same locale must be in effect when writing and reading
		// keys.
		return uniformPath.toLowerCase();
	}

	/**
	 * Given a path in an unknown case this method tries to find the correct case that was used for that path.
	 *
	 * <ul>
	 *   <li>If the path itself is in the index, its stored casing is returned.</li>
	 *   <li>If the path was added, the casing of its closest parent folder found in the index is used for the
	 *   parent part of the returned path.</li>
	 *   <li>Otherwise the given path is returned unchanged.</li>
	 * </ul>
	 */
	public String getCasedPath(String path, ERepositoryChangeType changeType) throws RepositoryException {
		try {
			String casedPath = getPath(path);
			if (casedPath != null) {
				return casedPath;
			}

			if (changeType == ERepositoryChangeType.ADD) {
				// Only added paths fall back to parent casing; other change types return the path
				// unchanged when it is missing.
				String parent = UniformPathUtils.getParentPath(path);
				// Walks up one folder per iteration until the parent is empty, for example
				// "a/b/c.txt" tries "a/b" and then "a".
				while (!StringUtils.isEmpty(parent)) {
					String prefixCased = determineCasedParentPath(parent);
					if (prefixCased != null) {
						// The cased parent has the same length as the lower-cased one, so the rest
						// of the original path is appended, for example "Src/Main" plus "/x.java".
						return prefixCased + path.substring(prefixCased.length());
					}

					// look for an upper parent
					parent = UniformPathUtils.getParentPath(parent);
				}
			}

			return path;
		} catch (StorageException e) {
			// Storage failures are wrapped so callers only handle RepositoryException.
			throw new RepositoryException(e);
		}
	}

	/** Returns the cased form of the given parent path taken from an indexed path below it, or null if none exists. */
	private String determineCasedParentPath(String parent) throws StorageException {
		parent = makeKey(parent);

		// A null result is never put into the cache, so a miss is looked up in the store again on
		// each call.
		if (uniformParentPathCasingCache.containsKey(parent)) {
			return uniformParentPathCasingCache.get(parent);
		}

		List<String> children = getPathsStartingWith(parent);
		// Takes the casing from the first indexed path that is the parent itself or lies below it (a
		// sibling such as "ab" for "a" is skipped); if children differ in case, the result depends on
		// scan order.
		String casedPath = null;
		for (String child : children) {
			if (child.length() == parent.length() || child.charAt(parent.length()) == '/') {
				casedPath = child.substring(0, parent.length());
				break;
			}
		}
		if (casedPath == null) {
			return null;
		}
		uniformParentPathCasingCache.put(parent, casedPath);
		return casedPath;
	}
}
