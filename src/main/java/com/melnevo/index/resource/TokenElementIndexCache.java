package com.melnevo.index.resource;

import com.melnevo.core.index.IndexCache;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.jspecify.annotations.Nullable;

/**
 * Cache that caches token elements. An initially empty cache backed by a {@link TokenElementIndex}.
 * Only contains the elements that have been read during use of the cache, which can be used to know those elements
 * that have been affected for later persisting
 */
public class TokenElementIndexCache extends IndexCache<String, TokenElementInfo, TokenElementInfo> {

	/**
	 * Create a new {@link TokenElementIndexCache} based on a {@link TokenElementIndex}.
	 *
	 * @param tokenElementIndex The backing index providing load/save functionality.
	 * @param uniformPaths      The known paths in the index.
	 */
	public TokenElementIndexCache(TokenElementIndex tokenElementIndex, List<UniformPath> uniformPaths) throws StorageException {
		// Known paths are converted to strings, which serve as both identity and key; single and
		// batch loads go straight to the index.
		super(UniformPathCompatibilityUtil.asUniformPathStrings(uniformPaths), identity -> identity, tokenElementIndex::getTokenElement, tokenElementIndex::getTokenElements);
	}

	/**
	 * @deprecated  use {@link #getTokenElementInfo(UniformPath)} instead
	 */
	@Override
	@Deprecated
	public TokenElementInfo getValue(String uniformPath) throws StorageException {
		// This keeps the String-based access for existing callers while newer code uses the
		// UniformPath variant.
		return super.getValue(uniformPath);
	}

	/**
	 * Returns token element info for a specific given {@link UniformPath}.
	 */
	public @Nullable TokenElementInfo getTokenElementInfo(UniformPath uniformPath) throws StorageException {
		return super.getValue(uniformPath.toString());
	}

	/**
	 * @deprecated  use {@link #getTokenElementInfos(List)} instead
	 */
	@Override
	public List<@Nullable TokenElementInfo> getValues(Collection<String> identities) throws StorageException {
		return super.getValues(identities);
	}

	/**
	 * Returns token element infos for all given {@link UniformPath UniformPaths}.
	 */
	public List<@Nullable TokenElementInfo> getTokenElementInfos(List<UniformPath> uniformPaths) throws StorageException {
		// Paths are converted to strings first, so the result is in the same order as the given
		// list.
		return super.getValues(UniformPathCompatibilityUtil.asUniformPathStrings(uniformPaths));
	}

	/**
	 * Gets the values for the given paths, keyed by path. Paths without a value are left out.
	 */
	public Map<String, TokenElementInfo> getValuesByKeys(List<String> allUniformPathsForProcessing) throws StorageException {
		// Going through the cache means that every path read here is recorded as touched.
		var elements = getValues(allUniformPathsForProcessing);
		Map<String, TokenElementInfo> elementsMap = new HashMap<>();

		// This assumes getValues returns exactly one entry per input path, in the same order; the
		// index i pairs them up. A path listed twice keeps only one map entry.
		for (int i = 0; i < allUniformPathsForProcessing.size(); i++) {
			if (elements.get(i) != null) {
				elementsMap.put(allUniformPathsForProcessing.get(i), elements.get(i));
			}
		}
		return elementsMap;
	}

	/**
	 * Tries to return an element from the cache - if it is present in the cache.
	 *
	 * @param uniformPath The uniform path of the element.
	 * @return An element from the cache or otherwise empty optional.
	 */
	public Optional<TokenElementInfo> getElementIfPresentInCache(String uniformPath) {
		var cachedElement = cache.getIfPresent(uniformPath);
		// A null from the cache means the path was never loaded, while an empty Optional means it
		// was loaded but had no element; both come back as empty.
		if (cachedElement == null) {
			return Optional.empty();
		}

		if (cachedElement.isEmpty()) {
			return Optional.empty();
		}

		return cachedElement;
	}
}
