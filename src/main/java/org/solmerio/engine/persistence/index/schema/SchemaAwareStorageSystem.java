package org.solmerio.engine.persistence.index.schema;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.cache.IndexWithCache;
import org.solmerio.engine.persistence.cache.StorageCacheConfiguration;
import org.solmerio.engine.persistence.cache.StorageCacheProvider.StorageSystemCacheProvider;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.util.IStorageAbbreviator;
import org.solmerio.lib.commons.function.FunctionWithException;

/**
 * A storage system together with its {@link IndexSchema}: opens indexes by class, applying the storage options of
 * their stores.
 */
public class SchemaAwareStorageSystem implements IStorageSystem, AutoCloseable {

	/** Name of the store holding the abbreviation table. */
	public static final String ABBREVIATIONS_STORE_NAME = "_abbreviations";

	/** The underlying storage system. */
	protected final IStorageSystem storageSystem;

	/** The caches of the storage system. */
	protected final StorageSystemCacheProvider storageSystemCacheProvider;

	/** Whether opened indexes are reused. */
	protected final boolean shouldCacheIndexes;

	/** The schema, if given explicitly instead of being read from the storage system. */
	private final @Nullable IndexSchema explicitSchema;

	/** The opened indexes, if they are reused. */
	private final Map<String, IStorageIndex> openedIndexes = new ConcurrentHashMap<>();

	/** The abbreviator, created on first use. */
	private @Nullable IStorageAbbreviator abbreviator;

	/** Constructor. */
	public SchemaAwareStorageSystem(IStorageSystem storageSystem, StorageSystemCacheProvider storageSystemCacheProvider) {
		this(storageSystem, storageSystemCacheProvider, false);
	}

	/** Constructor; if indexes are cached, opening an index twice without history gives the same instance. */
	public SchemaAwareStorageSystem(IStorageSystem storageSystem, StorageSystemCacheProvider storageSystemCacheProvider,
			boolean cacheIndexes) {
		this(storageSystem, null, storageSystemCacheProvider, cacheIndexes);
	}

	/** Constructor; indexes are reused as the configuration says. */
	public SchemaAwareStorageSystem(IStorageSystem storageSystem, StorageSystemCacheProvider storageSystemCacheProvider,
			StorageCacheConfiguration cacheConfiguration) {
		this(storageSystem, storageSystemCacheProvider, cacheConfiguration.cacheIndexes());
	}

	/** Constructor for a storage system with the given schema. */
	public SchemaAwareStorageSystem(IStorageSystem storageSystem, IndexSchema schema,
			StorageSystemCacheProvider storageSystemCacheProvider) {
		this(storageSystem, schema, storageSystemCacheProvider, false);
	}

	private SchemaAwareStorageSystem(IStorageSystem storageSystem, @Nullable IndexSchema schema,
			StorageSystemCacheProvider storageSystemCacheProvider, boolean cacheIndexes) {
		this.storageSystem = storageSystem;
		this.explicitSchema = schema;
		this.storageSystemCacheProvider = storageSystemCacheProvider;
		this.shouldCacheIndexes = cacheIndexes;
	}

	/** Returns the schema (an empty one if the storage system has none yet). */
	public IndexSchema getSchema() throws StorageException {
		if (explicitSchema != null) {
			return explicitSchema;
		}
		return storageSystemCacheProvider.getCacheAccess(IndexSchemaCache.class)
				.getOrUpdate(cache -> cache.getSchema(storageSystem));
	}

	/** Returns the name of the storage system. */
	public String getStorageSystemId() {
		return storageSystemCacheProvider.getStorageSystemName();
	}

	/** Returns the caches of the storage system. */
	public StorageSystemCacheProvider getStorageSystemCacheProvider() {
		return storageSystemCacheProvider;
	}

	/** Returns the abbreviator shared by all abbreviating stores of the storage system. */
	public synchronized IStorageAbbreviator getAbbreviator() throws StorageException {
		if (abbreviator == null) {
			abbreviator = IStorageAbbreviator.forStore(storageSystem.openStore(ABBREVIATIONS_STORE_NAME));
		}
		return abbreviator;
	}

	/** Whether the schema has the store. */
	public boolean hasIndex(String storeName) throws StorageException {
		return getSchema().getEntry(storeName) != null;
	}

	/** Whether the schema has the store of the index class (named by its annotation). */
	public boolean hasIndex(Class<? extends IStorageIndex> indexClass) throws StorageException {
		return hasIndex(IStorageIndex.getIndexAnnotation(indexClass).name());
	}

	@Override
	public IStore openStore(String name) throws StorageException {
		return storageSystem.openStore(name);
	}

	@Override
	public void removeStore(String name) throws StorageException {
		storageSystem.removeStore(name);
		openedIndexes.remove(name);
	}

	@Override
	public List<String> getStoreNames() throws StorageException {
		return storageSystem.getStoreNames();
	}

	/**
	 * Opens the store of the index class with all storage options, after checking that the schema has the store for
	 * that class.
	 */
	public IStore openStoreChecked(String storeName, Class<? extends IStorageIndex> indexClass,
			SchemaAwareStorageSystem abbreviationSource, boolean readOnly, @Nullable HistoryAccessOption historyAccess)
			throws StorageException {
		SchemaEntry entry = getSchema().getEntry(storeName);
		if (entry == null || !entry.getIndexClass().equals(indexClass.getName())) {
			throw new StorageException("Store " + storeName + " does not hold an index of " + indexClass.getName());
		}
		return IndexSchema.applyStoreOptions(entry, openStore(storeName), readOnly, null, abbreviationSource,
				historyAccess);
	}

	/** Opens the branching layer of the store, which must be branched. */
	public IBranchingLayer openBranchingLayer(String storeName, Class<? extends IStorageIndex> indexClass)
			throws StorageException {
		SchemaEntry entry = getEntry(storeName, indexClass);
		return IBranchingLayer.create(IndexSchema.wrap(entry, openStore(storeName), false, null, null), entry);
	}

	/** Returns the schema entry of the store, or else an entry from the annotation of the index class. */
	private SchemaEntry getEntry(String storeName, Class<?> indexClass) throws StorageException {
		SchemaEntry entry = getSchema().getEntry(storeName);
		if (entry == null) {
			return new SchemaEntry(indexClass);
		}
		return entry;
	}

	/** Opens the project index. */
	public <T extends IProjectIndex> T openProjectIndex(Class<T> indexClass,
			@Nullable HistoryAccessOption historyAccessOption) throws StorageException {
		return openIndexInternal(indexClass, Optional.empty(), historyAccessOption);
	}

	/** Opens the project index stored under the given name. */
	public <T extends IProjectIndexWithDynamicName> T openProjectIndex(Class<T> indexClass, String indexName,
			@Nullable HistoryAccessOption historyAccessOption) throws StorageException {
		return openIndexInternal(indexClass, Optional.of(indexName), historyAccessOption);
	}

	/** Opens the global index. */
	public <T extends IGlobalIndex> T openGlobalIndex(Class<T> indexClass) throws StorageException {
		return openGlobalIndex(indexClass, null);
	}

	/** Opens the global index with the history access option. */
	public <T extends IGlobalIndex> T openGlobalIndex(Class<T> indexClass,
			@Nullable HistoryAccessOption historyAccessOption) throws StorageException {
		return openIndexInternal(indexClass, Optional.empty(), historyAccessOption);
	}

	/** Opens the index under the name of its annotation, without history. */
	public <T extends IStorageIndex> T openIndex(Class<T> indexClass) throws StorageException {
		return openIndexInternal(indexClass, Optional.empty(), null);
	}

	/** Opens the index stored under the given name, decorating its store. */
	public <T extends IStorageIndex> T openIndex(Class<T> indexClass, String storeName,
			@Nullable HistoryAccessOption historyAccessOption, @Nullable IStoreDecorator decorator)
			throws StorageException {
		return openIndex(indexClass, storeName, historyAccessOption, null, decorator);
	}

	/**
	 * Opens the index stored under the given name, decorating its store; the stores of virtual indexes come from the
	 * given provider.
	 */
	public <T extends IStorageIndex> T openIndex(Class<T> indexClass, String storeName,
			@Nullable HistoryAccessOption historyAccessOption,
			@Nullable FunctionWithException<String, IStore, StorageException> virtualStoreProvider,
			@Nullable IStoreDecorator decorator) throws StorageException {
		SchemaEntry entry = getEntry(storeName, indexClass);
		IStore rawStore;
		if (entry.usesOption(EStorageOption.VIRTUAL) && virtualStoreProvider != null) {
			rawStore = virtualStoreProvider.apply(storeName);
		} else {
			rawStore = openStore(storeName);
		}
		IStoreDecorator effectiveDecorator = decorator != null ? decorator : getSchema().getDecorator();
		IStore store = IndexSchema.applyStoreOptions(entry, rawStore, false, effectiveDecorator, this,
				historyAccessOption);
		return indexClass.cast(createIndex(indexClass, store));
	}

	/** Opens the index under the given name (or that of its annotation) with the history access option. */
	public <T extends IStorageIndex> T openIndexInternal(Class<T> indexClass, Optional<String> indexName,
			@Nullable HistoryAccessOption historyAccessOption) throws StorageException {
		String storeName = indexName.orElseGet(() -> IStorageIndex.getIndexAnnotation(indexClass).name());
		boolean reusable = shouldCacheIndexes && historyAccessOption == null && getSchema().getDecorator() == null;
		if (reusable) {
			IStorageIndex opened = openedIndexes.get(storeName);
			if (opened != null && opened.getClass() == indexClass) {
				return indexClass.cast(opened);
			}
		}
		T index = openIndex(indexClass, storeName, historyAccessOption, null, null);
		if (index instanceof IProjectIndexWithDynamicName dynamicNameIndex) {
			dynamicNameIndex.setName(storeName);
		}
		if (reusable) {
			openedIndexes.put(storeName, index);
		}
		return index;
	}

	/** Creates the index on the store, passing the cache access if the index declares a cache. */
	private IStorageIndex createIndex(Class<? extends IStorageIndex> indexClass, IStore store)
			throws StorageException {
		IndexWithCache cacheAnnotation = indexClass.getAnnotation(IndexWithCache.class);
		try {
			if (cacheAnnotation != null) {
				Constructor<? extends IStorageIndex> constructor = findConstructor(indexClass, 2);
				return constructor.newInstance(store,
						storageSystemCacheProvider.getCacheAccess(cacheAnnotation.value()));
			}
			return findConstructor(indexClass, 1).newInstance(store);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof StorageException storageException) {
				throw storageException;
			}
			throw new StorageException("Could not create index " + indexClass.getName(), e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new StorageException("Could not create index " + indexClass.getName(), e);
		}
	}

	/** Finds the constructor with the given number of parameters whose first parameter takes a store. */
	@SuppressWarnings("unchecked")
	private static Constructor<? extends IStorageIndex> findConstructor(Class<? extends IStorageIndex> indexClass,
			int parameterCount) throws NoSuchMethodException {
		for (Constructor<?> constructor : indexClass.getDeclaredConstructors()) {
			if (constructor.getParameterCount() == parameterCount
					&& constructor.getParameterTypes()[0].isAssignableFrom(IStore.class)) {
				constructor.setAccessible(true);
				return (Constructor<? extends IStorageIndex>) constructor;
			}
		}
		throw new NoSuchMethodException(indexClass.getName() + " has no constructor taking a store");
	}

	/** Drops the reused indexes. */
	@Override
	public void close() {
		openedIndexes.clear();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " " + Objects.toString(getStorageSystemId());
	}
}
