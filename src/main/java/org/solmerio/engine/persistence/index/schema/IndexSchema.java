package org.solmerio.engine.persistence.index.schema;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.SchemaNotFoundException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.StoreWithAbbreviationSupport;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.crypto.EncryptedStorageHandler;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.persistence.store.util.ReadOnlyStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The schema of a storage system: the index class and storage options of each store. It is kept in the meta store
 * ({@value MetaIndex#STORE_NAME}) under the name of this class.
 */
public class IndexSchema implements MetaIndex.IMetaIndexEntry {

	private static final long serialVersionUID = 1L;

	/** The entries by store name. */
	private final Map<String, SchemaEntry> entries = new TreeMap<>();

	/** The id of the parent project, if the storage system belongs to a project with a parent. */
	private @Nullable String parentProjectId;

	/** Decorator applied to stores opened through this schema, if set. */
	private transient @Nullable IStoreDecorator decorator;

	/** Returns the key of the schema in the meta store. */
	private static byte[] schemaKey() {
		return StringUtils.stringToBytes(IndexSchema.class.getName());
	}

	/** Loads the schema of the storage system, or returns {@code null} if it has none. */
	public static @Nullable IndexSchema loadIfExists(IStorageSystem storageSystem) throws StorageException {
		return StorageUtils.deserialize(storageSystem.openStore(MetaIndex.STORE_NAME).get(schemaKey()));
	}

	/**
	 * Loads the schema of the storage system.
	 *
	 * @throws SchemaNotFoundException
	 *             if it has none.
	 */
	public static IndexSchema load(IStorageSystem storageSystem) throws StorageException {
		IndexSchema schema = loadIfExists(storageSystem);
		if (schema == null) {
			throw new SchemaNotFoundException("Storage system has no index schema");
		}
		return schema;
	}

	/** Whether the storage system has a schema. */
	public static boolean hasSchema(IStorageSystem storageSystem) throws StorageException {
		return storageSystem.openStore(MetaIndex.STORE_NAME).get(schemaKey()) != null;
	}

	/** Stores this schema in the storage system and invalidates the cached schema. */
	public void save(IStorageSystem storageSystem, SynchronizedCacheAccess<IndexSchemaCache> cacheAccess)
			throws StorageException {
		storageSystem.openStore(MetaIndex.STORE_NAME).put(schemaKey(), StorageUtils.serialize(this));
		cacheAccess.invalidate("Index schema saved");
	}

	/** Returns the entry of the store, or {@code null} if the schema has none. */
	public @Nullable SchemaEntry getEntry(String storeName) {
		return entries.get(storeName);
	}

	/** Returns the names of all stores. */
	public UnmodifiableSet<String> getEntryNames() {
		return CollectionUtils.asUnmodifiable(entries.keySet());
	}

	/** Whether the store is in the schema and uses the option. */
	public boolean isStoreUsingOption(String storeName, EStorageOption option) {
		SchemaEntry entry = getEntry(storeName);
		return entry != null && entry.usesOption(option);
	}

	/** Adds or replaces the entry of the index class, under the name of its {@link org.solmerio.engine.persistence.index.Index} annotation. */
	public void updateProjectEntry(Class<? extends IStorageIndex> indexClass) {
		updateWithSchemaEntry(IStorageIndex.getIndexAnnotation(indexClass).name(), new SchemaEntry(indexClass));
	}

	/** Adds or replaces the entry of the store. */
	public void updateWithSchemaEntry(String storeName, SchemaEntry entry) {
		entries.put(storeName, entry);
	}

	/** Returns the id of the parent project, or {@code null}. */
	public @Nullable String getParentProjectId() {
		return parentProjectId;
	}

	/** Sets the id of the parent project. */
	public void setParentProjectId(@Nullable String parentProjectId) {
		this.parentProjectId = parentProjectId;
	}

	/** Returns the decorator applied to opened stores, or {@code null}. */
	public @Nullable IStoreDecorator getDecorator() {
		return decorator;
	}

	/** Sets the decorator applied to opened stores ({@code null} for none). */
	public void setDecorator(@Nullable IStoreDecorator decorator) {
		this.decorator = decorator;
	}

	/** Returns a builder for a changed copy of this schema. */
	public Builder toBuilder() {
		IndexSchema copy = new IndexSchema();
		for (String name : getEntryNames()) {
			copy.entries.put(name, getEntry(name));
		}
		copy.parentProjectId = parentProjectId;
		return new Builder(copy);
	}

	/**
	 * Applies the storage options of the entry to the raw store: compression and encryption, the history (for
	 * branched stores, if given), read-only access and this schema's decorator.
	 */
	public IStore applyStoreOptions(SchemaEntry entry, IStore rawStore, boolean readOnly,
			@Nullable HistoryAccessOption historyAccess) throws StorageException {
		return wrap(entry, rawStore, readOnly, decorator, historyAccess);
	}

	/**
	 * Applies the storage options of the entry to the raw store: compression and encryption, the history (for
	 * branched stores, if given), read-only access, the decorator and the abbreviation table of the storage system.
	 */
	public static IStore applyStoreOptions(SchemaEntry entry, IStore rawStore, boolean readOnly,
			@Nullable IStoreDecorator decorator, SchemaAwareStorageSystem storageSystem,
			@Nullable HistoryAccessOption historyAccess) throws StorageException {
		IStore store = wrap(entry, rawStore, readOnly, decorator, historyAccess);
		if (entry.usesOption(EStorageOption.ABBREVIATE_STRINGS)) {
			store = new StoreWithAbbreviationSupport(store, storageSystem.getAbbreviator());
		}
		return store;
	}

	/** Applies all options but the abbreviation (the store beneath a branching layer, whose keys are not abbreviated). */
	static IStore wrap(SchemaEntry entry, IStore rawStore, boolean readOnly,
			@Nullable IStoreDecorator decorator, @Nullable HistoryAccessOption historyAccess)
			throws StorageException {
		IStore store = rawStore;
		if (entry.usesOption(EStorageOption.ENCRYPTED)) {
			store = new EncryptedStorageHandler.EncryptingStore(store);
		}
		if (entry.usesOption(EStorageOption.COMPRESSED)) {
			store = new CompressingStore(store);
		}
		if (historyAccess != null && entry.isHistorized()) {
			store = IBranchingLayer.create(store, entry).openStore(historyAccess);
		}
		if (readOnly) {
			store = new ReadOnlyStore(store);
		}
		if (decorator != null) {
			store = decorator.decorate(store);
		}
		return store;
	}

	/** Builds a changed copy of a schema. */
	public static class Builder {

		/** The schema built. */
		private final IndexSchema schema;

		/** Constructor. */
		private Builder(IndexSchema schema) {
			this.schema = schema;
		}

		/** Adds or replaces the entry of the index class. */
		public Builder updateProjectEntry(Class<? extends IStorageIndex> indexClass) {
			schema.updateProjectEntry(indexClass);
			return this;
		}

		/** Returns the schema. */
		public IndexSchema build() {
			return schema;
		}
	}
}
