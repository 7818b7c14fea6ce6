package org.solmerio.engine.index.migration;

import com.melnevo.core.migration.store.IMultiStoreMigrator;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.IStorageMigrator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.shared.InternalProjectId;

import org.solmerio.engine.persistence.cache.StorageCacheProvider;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.factory.IFactory;

/**
 * Class to perform a migration of storage systems. This can be used to migrate a
 * complete storage system that wants to migrate in any number of steps at a
 * time. It provides decorated storage system and index viewers to the caller,
 * while the caller then gets files, stores and indices in the new system.
 */
public class StorageMigrator {

	/** The version of the storage system directories it is used with. */
	private final EStorageSystemVersion sourceVersion;

	/** The all storage systems that needs to get migrated. */
	private List<MigratingStorageSystem> migratingStorageSystems = new ArrayList<>();

	/** Provider for a temporary store. */
	private final IFactory<IStore, StorageException> tempStoreCreator;

	/**
	 * The {@link StorageMigrationRegistry} used to determine migrations between
	 * each version.
	 */
	private final StorageMigrationRegistry storageMigrationRegistry;

	/**
	 * Creates a migrator.
	 * 
	 * 
	 * @param sourceVersion
	 *            The version of the storage system directories it is used with.
	 * @param tempStoreCreator
	 *            Provider for a temporary store.
	 * @param storageMigrationRegistry
	 *            mapping each version to the migrations to apply to the input
	 *            storage systems in order to reach the current version.
	 * @throws StorageException
	 */
	public StorageMigrator(EStorageSystemVersion sourceVersion, IFactory<IStore, StorageException> tempStoreCreator,
			StorageMigrationRegistry storageMigrationRegistry) throws StorageException {
		CCSMAssert.isNotNull(sourceVersion);

		// Comparing ordinals assumes the enum lists versions oldest first, so a later constant is
		// always a newer version. Migrating downward is rejected here because the loops below only
		// walk forward.
		if (sourceVersion.ordinal() > EStorageSystemVersion.CURRENT_VERSION.ordinal()) {
			throw new StorageException("Can not migrate from a version that is newer than the current version!");
		}

		this.sourceVersion = sourceVersion;
		this.tempStoreCreator = tempStoreCreator;
		this.storageMigrationRegistry = storageMigrationRegistry;
	}

	/** Creates a migrator using the migrations registered in {@link StorageMigrationRegistry#MELNEVO_INSTANCE}. */
	public StorageMigrator(EStorageSystemVersion sourceVersion, IFactory<IStore, StorageException> tempStoreCreator)
			throws StorageException {
		this(sourceVersion, tempStoreCreator, StorageMigrationRegistry.MELNEVO_INSTANCE);
	}

	/**
	 * Starts all batch migrations of the migrating storage systems, in reverse
	 * order of their creation. This should get called when all storage systems to
	 * migrate are open
	 */
	public void flushBatchMigrationsForOpenStorageSystems(Consumer<String> statusConsumer) throws StorageException {
		// The decorators are created from the current version down to the source version, so
		// reversing the list runs the migration that reads the raw source stores first. Each later
		// step then sees the output of the step before it.
		List<MigratingStorageSystem> reverseCopy = CollectionUtils.reverse(migratingStorageSystems);
		for (MigratingStorageSystem migratingStore : reverseCopy) {
			migratingStore.batchMigrate(statusConsumer);
		}
		// A fresh list is created so that the next set of opened storage systems starts empty and
		// does not batch migrate the same systems twice.
		migratingStorageSystems = new ArrayList<>();
	}

	/**
	 * Dummy index to be returned from {@link MigratedIndexSchema#getEntry(String)}
	 * if the effective schema does not contain any index but the store is needed
	 * as input for a migration.
	 */
	public static class DummyIndex extends IndexBase {

		protected DummyIndex(IStore store) {
			super(store);
		}

	}

	/** Whether the store should be imported to the current version. */
	public boolean shouldImportStore(String storeName) {
		// The store name is followed forward through each version's renames. For example, with
		// source v3 and current v5, a store renamed at v4 is checked under its new name against
		// the v5 deletion patterns.
		for (int i = sourceVersion.ordinal() + 1; i <= EStorageSystemVersion.CURRENT_VERSION.ordinal(); i++) {
			EStorageSystemVersion targetVersion = EStorageSystemVersion.values()[i];
			Map<String, String> storeRenames = storageMigrationRegistry.getStoreRenames(targetVersion);
			// Deletion is checked before the rename of the same version, so the deletion patterns
			// match the name the store had going into that version.
			if (storageMigrationRegistry.getStoreDeletionPatterns(targetVersion).matchesAny(storeName)) {
				return false;
			}
			if (storeRenames.containsKey(storeName)) {
				storeName = storeRenames.get(storeName);
			}
		}
		return true;
	}

	/**
	 * Creates a decorator of type {@link SchemaAwareMigratedStorageSystemProvider}.
	 */
	public SchemaAwareMigratedStorageSystemProvider decorate(IStorageSystemProvider rootStorageSystem,
			StorageCacheProvider storageCacheProvider) {
		return new SchemaAwareMigratedStorageSystemProvider(rootStorageSystem, storageCacheProvider);
	}

	/** Creates a decorator of the raw storage of the given index layer. */
	public SchemaAwareMigratedStorageSystemProvider decorate(IndexLayer indexLayer) {
		return decorate(indexLayer.getRawStorageSystemProvider(), indexLayer.getStorageCacheProvider());
	}

	/**
	 * Creates a {@link SchemaAwareStorageSystem} from a source
	 * {@link IStorageSystem}.
	 */
	private SchemaAwareStorageSystem decorate(IStorageSystem storageSystem,
			StorageCacheProvider.StorageSystemCacheProvider storageSystemCacheProvider,
			Function<EStorageSystemVersion, Map<String, IStorageMigrator>> storeMigrationsFactory,
			IStorageMigrator.MigrationContext migrationContext) throws StorageException {
		IStorageSystem currentStorageSystem = storageSystem;
		// The schema is read from the undecorated system, so it describes the stores as they exist
		// at the source version.
		IndexSchema schema = new SchemaAwareStorageSystem(currentStorageSystem, storageSystemCacheProvider).getSchema();
		SetMap<EStorageSystemVersion, String> neededInputStoresByVersion = new SetMap<>();
		// This walks downward so that each newer version wraps the system produced for the version
		// below it. The outermost layer then presents the current version's view, and the
		// innermost layer is closest to the raw storage.
		for (int i = EStorageSystemVersion.CURRENT_VERSION.ordinal(); i > sourceVersion.ordinal(); i--) {
			EStorageSystemVersion targetVersion = EStorageSystemVersion.values()[i];
			Map<String, IStorageMigrator> storageMigrators = storeMigrationsFactory.apply(targetVersion);
			// Set migration context on all store migrators
			for (IStorageMigrator storageMigrator : storageMigrators.values()) {
				// The context must be set before the migrators are handed to the migrating system,
				// because they may run during batchMigrate.
				storageMigrator.setContext(migrationContext);
			}
			MigratingStorageSystem migratingStorageSystem = new MigratingStorageSystem(targetVersion,
					currentStorageSystem, schema, tempStoreCreator, storageMigrators,
					storageMigrationRegistry.getGeneralMigrator(targetVersion));
			neededInputStoresByVersion.addAll(targetVersion, determineStoresNeededInSchema(storageMigrators));
			migratingStorageSystems.add(migratingStorageSystem);
			// Renames and deletions for this version apply on top of this version's migrating
			// system, so the next, newer layer sees the store names after those renames and
			// deletions.
			currentStorageSystem = new RenamingAndRemovingStorageSystem(
					storageMigrationRegistry.getStoreRenames(targetVersion),
					storageMigrationRegistry.getStoreDeletionPatterns(targetVersion), migratingStorageSystem);
		}
		return new SchemaAwareStorageSystem(currentStorageSystem,
				new MigratedIndexSchema(schema, neededInputStoresByVersion), storageSystemCacheProvider);
	}

	/**
	 * Checks which stores must be added to the schema as store or index because
	 * they are just temporary inputs for other stores
	 */
	private static List<String> determineStoresNeededInSchema(Map<String, IStorageMigrator> storageMigrators) {
		List<String> neededStoreNames = new ArrayList<>();
		for (IStorageMigrator migrator : storageMigrators.values()) {
			// Only multi-store migrators declare extra inputs. Single-store migrators read just
			// the store they migrate.
			if (migrator instanceof IMultiStoreMigrator) {
				neededStoreNames.addAll(((IMultiStoreMigrator) migrator).getInputStoreNames());
			}
		}
		return neededStoreNames;
	}

	/**
	 * An index schema that takes indices and stores into it's own if they are input
	 * stores needed in some migration
	 */
	public class MigratedIndexSchema extends IndexSchema {
		/** ID for serialization. */
		private static final long serialVersionUID = 1L;

		/** The schema to base this upon. */
		private final IndexSchema underlyingIndexSchema;
		/**
		 * The stores that are migrated in v migrations anf therefore may appear in the
		 * schema as indices even though they are not accessed after the migration
		 */
		private final SetMap<EStorageSystemVersion, String> neededInputStoresByVersion;

		/** Constructor */
		private MigratedIndexSchema(IndexSchema underlyingIndexSchema,
				SetMap<EStorageSystemVersion, String> neededInputStoresByVersion) {
			this.underlyingIndexSchema = underlyingIndexSchema;
			this.neededInputStoresByVersion = neededInputStoresByVersion;
		}

		@Override
		public SchemaEntry getEntry(String indexName) {
			// A lookup uses the current name, so it walks forward through the renames like
			// shouldImportStore.
			for (int i = sourceVersion.ordinal() + 1; i <= EStorageSystemVersion.CURRENT_VERSION.ordinal(); i++) {
				EStorageSystemVersion targetVersion = EStorageSystemVersion.values()[i];
				Map<String, String> storeRenames = storageMigrationRegistry.getStoreRenames(targetVersion);
				// A name that is deleted at some version, or that is the target of a rename,
				// returns no entry. In the rename case the store is reached through its old name
				// instead.
				if (storageMigrationRegistry.getStoreDeletionPatterns(targetVersion).matchesAny(indexName)
						|| storeRenames.containsValue(indexName)) {
					return null;
				}
				if (storeRenames.containsKey(indexName)) {
					indexName = storeRenames.get(indexName);
				}

				// A store needed only as migration input gets a placeholder entry. This keeps it
				// open even when the underlying schema no longer lists it.
				if (neededInputStoresByVersion.getCollectionOrEmpty(targetVersion).contains(indexName)) {
					return new SchemaEntry(DummyIndex.class, new EStorageOption[0]);
				}
			}
			// Names that are not touched by any migration fall back to the schema read at the
			// source version.
			return underlyingIndexSchema.getEntry(indexName);
		}
	}

	/**
	 * A provider for schema aware project storage systems. Returns {@link IStore}-s
	 * that have been migrated and a {@link MigratedIndexSchema} that already
	 * contains the new indices.
	 */
	public class SchemaAwareMigratedStorageSystemProvider {
		/** The actual root storage to use */
		private final IStorageSystemProvider rootStorageSystemProvider;
		/** The cache provider */
		private final StorageCacheProvider storageCacheProvider;

		/** Constructor */
		public SchemaAwareMigratedStorageSystemProvider(IStorageSystemProvider rootStorageSystemProvider,
				StorageCacheProvider storageCacheProvider) {
			this.rootStorageSystemProvider = rootStorageSystemProvider;
			this.storageCacheProvider = storageCacheProvider;
		}

		/** Opens the global storage system. */
		public SchemaAwareStorageSystem openGlobalStorageSystem(IStorageMigrator.MigrationContext migrationContext)
				throws StorageException {
			// The global system is opened under a fixed name and uses the global migrators, while
			// project systems use their project id.
			return decorate(rootStorageSystemProvider.openStorageSystem("__global__"),
					storageCacheProvider.getCacheProvider("__global__"),
					storageMigrationRegistry::getGlobalMigrators, migrationContext);
		}

		/** Opens the global storage system. */
		public SchemaAwareStorageSystem openGlobalStorageSystem() throws StorageException {
			return openGlobalStorageSystem(new IStorageMigrator.MigrationContext("__global__"));
		}

		/** Opens the storage system of the given project. */
		public SchemaAwareStorageSystem openProjectStorageSystem(InternalProjectId projectId) throws StorageException {
			return openProjectStorageSystem(projectId.toString(),
					new IStorageMigrator.MigrationContext(projectId.toString()));
		}

		/**
		 * Opens a storage system for a projectId.
		 */
		public SchemaAwareStorageSystem openProjectStorageSystem(String projectId,
				IStorageMigrator.MigrationContext migrationContext) throws StorageException {
			return decorate(rootStorageSystemProvider.openStorageSystem(projectId),
					storageCacheProvider.getCacheProvider(projectId), storageMigrationRegistry::getProjectMigrators,
					migrationContext);
		}
	}

}
