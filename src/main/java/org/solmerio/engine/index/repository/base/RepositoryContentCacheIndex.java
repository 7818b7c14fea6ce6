package org.solmerio.engine.index.repository.base;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * An index for caching the content of files for a given revision.
 * PLEASE NOTE: This is only a cache not a rollback-able index.
 * Therefore getContent can retrieve values that have been in the cache even
 * after files have been removed.
 */
@Index(name = RepositoryContentCacheIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.NO_ROLLBACK })
public class RepositoryContentCacheIndex extends IndexBase implements IGlobalIndex {

	/** Separates the keys */
	private static final String SEPERATOR = "#-#";

	public static final String INDEX_NAME = "repository-content-cache";

	public RepositoryContentCacheIndex(IStore store) {
		super(store);
	}

	/** Retrieves the content of the given files from the cache. */
	public List<byte[]> getContent(String revisionIdentifier, List<String> uniformPaths) throws StorageException {
		// One key per path, in the order of uniformPaths.
		List<byte[]> keys = new ArrayList<>();
		for (String uniformPath : uniformPaths) {
			keys.add(makeKey(revisionIdentifier, uniformPath));
		}
		return store.get(keys);
	}

	/** Creates a unique key based on file name and revision. */
	private static byte[] makeKey(String revisionIdentifier, String uniformPath) {
		// The key joins revision and path, so the same path is cached separately for each
		// revision.
		return StringUtils.stringToBytes(revisionIdentifier + SEPERATOR + uniformPath);
	}

	/**
	 * Stores the content of files downloaded for the given revision. It does
	 * not perform any life cycle checks of files.
	 */
	public void cacheContent(PairList<String, byte[]> contentToCache, String revisionIdentifier)
			throws StorageException {
		// Presized to the number of entries to store.
		PairList<byte[], byte[]> valuesToStore = new PairList<>(contentToCache.size());
		for (Pair<String, byte[]> pair : contentToCache) {
			valuesToStore.add(makeKey(revisionIdentifier, pair.getFirst()), pair.getSecond());
		}
		// Entries are only added here; nothing removes them when files are deleted later.
		store.put(valuesToStore);
	}
}
