package com.melnevo.index.resource;

import com.melnevo.index.resource.element_details.CodeScopeDetail;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ProjectIndexWithDynamicNameBase;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

/**
 * Index for code containing the token elements of all content resources.
 */
@Index(name = TokenElementIndex.PLACEHOLDER,
		options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class TokenElementIndex extends ProjectIndexWithDynamicNameBase {

	/** Placeholder name - the actual index name is dynamic. */
	public static final String PLACEHOLDER = "token-element-index-placeholder";

	/** Fixed sub store name of the index */
	public static final String INDEX_NAME = "content";

	/** Backing value index. */
	private final ValueIndex<TokenElementInfo> delegate;

	/** Constructor. */
	public TokenElementIndex(IStore store) {
		super(store);
		// The value index shares the same store as the base index, so both read and write the same
		// sub store.
		delegate = ValueIndex.forSerializable(store);
	}

	/** Opens the index. */
	public static TokenElementIndex open(ProjectStorageSystem storageSystem, HistoryAccessOption accessOption)
			throws StorageException {
		// Every project shares the fixed sub store name, so callers get the same index for the
		// same storage system and access option.
		return storageSystem.openProjectIndex(
				TokenElementIndex.class,
				INDEX_NAME,
				accessOption);
	}

	/**
	 * Sets a new element in the index.
	 */
	public void setTokenElement(String uniformPath, TokenElementInfo content) throws StorageException {
		// Every write is checked before storing, so an element with invalid code scope details
		// never reaches the index.
		CodeScopeDetail.verifyCodeScopeDetail(content);
		delegate.setValue(uniformPath, content);
	}

	/**
	 * Returns the element for a given path, or <code>null</code> if not present.
	 */
	public @Nullable TokenElementInfo getTokenElement(String uniformPath) throws StorageException {
		return delegate.getValue(uniformPath);
	}

	/**
	 * Returns the element for a given path, or <code>null</code> if not present.
	 */
	public @Nullable TokenElementInfo getTokenElement(UniformPath uniformPath) throws StorageException {
		return getTokenElement(uniformPath.toString());
	}

	/**
	 * Returns the element for a given path, or <code>null</code> if not present.
	 */
	public @Nullable TokenElementInfo getTokenElementByPath(UniformPath uniformPath) throws StorageException {
		// This does the same lookup as getTokenElement(UniformPath), reading the store directly
		// instead of going through the String overload.
		return delegate.getValue(uniformPath.toString());
	}

	/**
	 * Returns the elements for all given paths in the same order.
	 */
	public List<@Nullable TokenElementInfo> getTokenElements(List<String> uniformPaths) throws StorageException {
		// The result lines up index by index with the input, with null where a path has no
		// element, so callers can zip the two lists.
		return delegate.getValues(uniformPaths);
	}

	/**
	 * Returns the elements for all given paths in the same order.
	 */
	public List<@Nullable TokenElementInfo> getTokenElementsForPaths(List<UniformPath> uniformPaths)
			throws StorageException {
		return getTokenElements(CollectionUtils.map(uniformPaths, UniformPath::toString));
	}

	/**
	 * Returns the elements for all given paths in the same order.
	 */
	public List<TokenElementInfo> getTokenElements(List<String> uniformPaths, boolean shouldExist)
			throws StorageException {
		// Here the shouldExist flag is passed on to the value index, and the result list is not
		// annotated as nullable.
		return delegate.getValues(uniformPaths, shouldExist);
	}

	/**
	 * Returns all uniform paths.
	 */
	public List<String> getAllUniformPaths() throws StorageException {
		return delegate.getAllKeys();
	}

	/**
	 * Returns all uniform paths starting with a certain prefix.
	 */
	public List<String> getUniformPathsStartingWith(String uniformPathPrefix) throws StorageException {
		return delegate.getKeysStartingWith(uniformPathPrefix);
	}

	/**
	 * Returns all uniform paths that exist in the index
	 * 
	 * @param uniformPaths
	 *            The paths that should be checked
	 */
	public Set<String> getContainedUniformPaths(List<String> uniformPaths) throws StorageException {
		// Only the keys that are present come back, as a set, so input order and duplicates are
		// lost.
		return new HashSet<>(delegate.getContainedKeys(uniformPaths));
	}

	/**
	 * Removes several elements.
	 */
	public void removeTokenElements(Collection<String> uniformPathsToRemove) throws StorageException {
		delegate.removeValues(uniformPathsToRemove);
	}

	/**
	 * Removes an element from the index.
	 */
	public void removeTokenElement(String uniformPathForRemove) throws StorageException {
		delegate.removeValue(uniformPathForRemove);
	}

	/**
	 * Removes an element from the index.
	 */
	public void removeTokenElement(UniformPath uniformPathForRemove) throws StorageException {
		// Removal by UniformPath uses the migration frontier string form, not toString() as the
		// getters do, so the key removed may differ from the key read.
		delegate.removeValue(uniformPathForRemove.toStringAsMigrationFrontier());
	}

	/**
	 * Sets several elements at once.
	 */
	public void setTokenElements(PairList<String, TokenElementInfo> uniformPathsAndEntities)
			throws StorageException {
		// All elements are verified first, so one invalid element aborts the batch before anything
		// is written.
		for (TokenElementInfo tei : uniformPathsAndEntities.getSecondList()) {
			CodeScopeDetail.verifyCodeScopeDetail(tei);
		}

		delegate.setValues(uniformPathsAndEntities);
	}

	/**
	 * Returns the elements of all uniform paths.
	 */
	public PairList<String, TokenElementInfo> getAllTokenElements() throws StorageException {
		return delegate.getAllEntries();
	}

	/**
	 * Returns the elements of a specific folder
	 */
	public PairList<String, TokenElementInfo> getEntriesByPathPrefix(String pathPrefix) throws StorageException {
		// This is a plain string prefix match, so "src/a" also matches "src/ab/..."; pass a
		// trailing separator to limit it to one folder.
		return delegate.getEntriesStartingWith(pathPrefix);
	}

	/**
	 * Returns the elements of a set of given path folders
	 */
	public PairList<String, TokenElementInfo> getEntriesByPathPrefix(List<String> pathPrefixes) throws StorageException {
		return delegate.getEntriesStartingWith(pathPrefixes);
	}

	/**
	 * Gets the element infos for the given uniform paths, keyed by uniform path.
	 */
	public Map<String, TokenElementInfo> getTokenElementsByUniformPath(
			Collection<String> allUniformPathsForProcessing)
			throws StorageException {
		return delegate.getValuesByKeys(allUniformPathsForProcessing);
	}

	/**
	 * Removes all elements in the index
	 */
	public void removeAllTokenElements() throws StorageException {
		delegate.removeAllEntries();
	}
}
