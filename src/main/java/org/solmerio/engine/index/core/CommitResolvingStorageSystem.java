package org.solmerio.engine.index.core;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.cache.StorageCacheConfiguration;
import org.solmerio.engine.persistence.cache.StorageCacheProvider;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.TwoDimHashMap;

/**
 * Decorator storage system, which resolves {@link CommitDescriptor}s based on a
 * given {@link CommitResolver}, before calling the wrapped storage system.
 */
public class CommitResolvingStorageSystem extends ProjectStorageSystem {

	/**
	 * Resolver used to match logical commits to actual commits.
	 */
	private final CommitResolver commitResolver;

	/**
	 * Caches all the resolved {@link HistoryAccessOption} for open calls for each
	 * unique pair of index class and {@link HistoryAccessOption}.
	 */
	private final TwoDimHashMap<Class<? extends IStorageIndex>, HistoryAccessOption, HistoryAccessOption> cachedResolvedHistoryAccessOptions = new TwoDimHashMap<>();

	/** Constructor */
	public CommitResolvingStorageSystem(IStorageSystem storageSystem,
			StorageCacheProvider.StorageSystemCacheProvider storageSystemCacheProvider, CommitResolver commitResolver,
			boolean readCaching) throws StorageException {
		super(storageSystem, storageSystemCacheProvider, readCaching);
		this.commitResolver = commitResolver;
	}

	/** Constructor for a storage system whose caching follows the given configuration. */
	public CommitResolvingStorageSystem(IStorageSystem storageSystem,
			StorageCacheProvider.StorageSystemCacheProvider storageSystemCacheProvider, CommitResolver commitResolver,
			StorageCacheConfiguration storageCacheConfiguration) throws StorageException {
		super(storageSystem, storageSystemCacheProvider, storageCacheConfiguration);
		this.commitResolver = commitResolver;
	}

	@Override
	public <T extends IProjectIndex> T openProjectIndex(Class<T> indexClass, HistoryAccessOption historyAccessOption)
			throws StorageException {
		// Optional.empty selects the fixed-name path, where the store name is taken from the index
		// class's Index annotation.
		HistoryAccessOption resolvedHistoryAccessOption = resolveHistoryAccessOptionCached(historyAccessOption,
				indexClass, Optional.empty());
		return super.openProjectIndex(indexClass, resolvedHistoryAccessOption);
	}

	@Override
	public <T extends IProjectIndexWithDynamicName> T openProjectIndex(Class<T> indexClass, String indexName,
			HistoryAccessOption historyAccessOption)
					throws StorageException {
		// Indexes with dynamic names pass their store name explicitly, because the annotation
		// alone does not identify the store.
		HistoryAccessOption resolvedHistoryAccessOption = resolveHistoryAccessOptionCached(historyAccessOption,
				indexClass, Optional.of(indexName));
		return super.openProjectIndex(indexClass, indexName, resolvedHistoryAccessOption);
	}

	/**
	 * Opens all stores of the given index class with dynamic names, keyed by the identifier (e.g. the connector
	 * identifier) their names are derived from.
	 */
	public <T extends IProjectIndexWithDynamicName> Map<String, T> openProjectIndexes(Class<T> indexClass,
			@Nullable HistoryAccessOption historyAccessOption) throws StorageException {
		String placeholder = IStorageIndex.getIndexAnnotation(indexClass).name();
		int prefixLength = IProjectIndexWithDynamicName.createIndexName("", placeholder).length();
		IndexSchema schema = getSchema();
		Map<String, T> indexes = new HashMap<>();
		for (String storeName : schema.getEntryNames()) {
			if (IProjectIndexWithDynamicName.isIndexNameForPlaceholder(storeName, placeholder)
					&& schema.getEntry(storeName).getIndexClass().equals(indexClass.getName())) {
				indexes.put(storeName.substring(prefixLength),
						openProjectIndex(indexClass, storeName, historyAccessOption));
			}
		}
		return indexes;
	}

	/**
	 * Resolves the given {@link HistoryAccessOption} via the
	 * {@link #commitResolver} and the given index class definition, caching the
	 * result if caching is enabled.
	 */
	private HistoryAccessOption resolveHistoryAccessOptionCached(HistoryAccessOption historyAccessOption,
			Class<? extends IStorageIndex> indexClass, Optional<String> indexName) throws StorageException {
		// Without index caching, and for indexes with dynamic names, every open resolves the commit again.
		if (!shouldCacheIndexes || indexName.isPresent()) {
			return resolveHistoryAccessOption(historyAccessOption, indexClass, indexName);
		}

		// The cache key is the index class and the requested option only. The index name is not
		// part of it, so only fixed-name indexes are cached here.
		HistoryAccessOption cachedResult = cachedResolvedHistoryAccessOptions.getValue(indexClass,
				historyAccessOption);

		// A null result is indistinguishable from a cache miss, so null options are resolved again
		// on every call.
		if (cachedResult == null) {
			cachedResult = resolveHistoryAccessOption(historyAccessOption, indexClass, indexName);
			cachedResolvedHistoryAccessOptions.putValue(indexClass, historyAccessOption, cachedResult);
		}
		return cachedResult;
	}

	/**
	 * Resolves the given {@link HistoryAccessOption} via the
	 * {@link #commitResolver} and the given index class definition.
	 */
	/* package */ HistoryAccessOption resolveHistoryAccessOption(HistoryAccessOption historyAccessOption,
			Class<? extends IStorageIndex> indexClass, Optional<String> indexName) throws StorageException {
		// Unbranched and write-mode options pass through unchanged; only reads on branched indexes
		// are resolved.
		if (historyAccessOption == null) {
			return null;
		}
		if (historyAccessOption.isUnbranched()) {
			return historyAccessOption;
		}
		if (historyAccessOption.isWriteMode()) {
			return historyAccessOption;
		}

		CommitDescriptor resolvedCommit;
		// Try to resolve logical commit in given history access option
		if (indexName.isPresent()) {
			resolvedCommit = commitResolver.resolveCommit(historyAccessOption, indexClass, indexName.get(), this);
		} else {
			resolvedCommit = commitResolver.resolveCommit(historyAccessOption, indexClass, this);
		}

		// The result is always a read option built from the resolved commit alone.
		return IndexUtils.createReadHistoryAccessOption(resolvedCommit);
	}

}
