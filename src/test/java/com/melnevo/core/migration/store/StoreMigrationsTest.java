package com.melnevo.core.migration.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.GlobalSchemaRegistry;
import org.solmerio.engine.index.migration.StorageMigrationRegistry;
import org.solmerio.engine.index.migration.StorageMigrator;
import org.solmerio.engine.persistence.cache.StorageCacheProvider;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.IndexSchemaCache;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.persistence.store.util.PartitionedStorageSystem;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.persistence.store.util.StoreFactory;
import org.solmerio.lib.commons.classindex.ClassIndexReader;

import com.melnevo.index.dashboard.DashboardDescriptor;
import com.melnevo.index.dashboard.DashboardIndex;

/** Tests the store migrations as the core bundle registers them and a storage import runs them. */
class StoreMigrationsTest {

	private static final Pattern VERSION_PACKAGE = Pattern
			.compile("com\\.melnevo\\.migration\\.impl\\.storage\\.v(\\d+)\\.\\w+");

	@BeforeAll
	static void registerMigrators() {
		StoreMigrations.registerMigrators();
	}

	/**
	 * Every migrator of a package {@code impl.storage.v<N>} is registered for version N (the steps run in version
	 * order), and the explicitly registered versions 107 to 117 (there is no 116) have their migrators.
	 */
	@Test
	void everyMigratorIsRegisteredForTheVersionOfItsPackage() {
		StorageMigrationRegistry registry = StorageMigrationRegistry.MELNEVO_INSTANCE;
		int found = 0;
		for (Class<? extends IStorageMigrator> migratorClass : ClassIndexReader
				.getConcreteSubclasses(IStorageMigrator.class)) {
			Matcher matcher = VERSION_PACKAGE.matcher(migratorClass.getName());
			if (matcher.matches()) {
				EStorageSystemVersion version = EStorageSystemVersion.valueOf("STORAGE_SYSTEM_V" + matcher.group(1));
				assertTrue(registeredMigrators(registry, version).stream().anyMatch(migratorClass::isInstance),
						migratorClass.getName() + " is not registered for " + version);
				found++;
			}
		}
		assertTrue(found > 50, "only " + found + " migrators found in the class index");
		for (int number = 107; number <= 117; number++) {
			EStorageSystemVersion version = EStorageSystemVersion.valueOf("STORAGE_SYSTEM_V" + number);
			assertEquals(number == 116, registeredMigrators(registry, version).isEmpty(), version.name());
		}
	}

	private static List<IStorageMigrator> registeredMigrators(StorageMigrationRegistry registry,
			EStorageSystemVersion version) {
		List<IStorageMigrator> migrators = new ArrayList<>(registry.getGlobalMigrators(version).values());
		migrators.addAll(registry.getProjectMigrators(version).values());
		return migrators;
	}

	/**
	 * A dashboards store written by storage version 206 (widgets with an "Assessment filter", renamed to "Severity
	 * filter" in 207) is imported through the storage migrator into an in-memory storage and reads back migrated.
	 */
	@Test
	void olderDashboardStoreIsUpgradedAndReadsBack() throws Exception {
		DashboardDescriptor dashboard = new DashboardDescriptor();
		dashboard.generateId();
		dashboard.name = "Overview";
		dashboard.setDescriptor(JsonUtils.deserializeFromJson(
				"{\"widgets\":[{\"type\":\"findings-chart\",\"Assessment filter\":[\"RED\"],\"Path\":\"<PATH>\"}]}"));
		InMemoryStore oldStore = new InMemoryStore();
		new DashboardIndex(new CompressingStore(oldStore)).storeDashboard(dashboard);

		IndexLayer indexLayer = createInMemoryIndexLayer();
		StorageMigrator migrator = new StorageMigrator(EStorageSystemVersion.STORAGE_SYSTEM_V206, new StoreFactory());
		IStore importedStore = migrator.decorate(indexLayer).openGlobalStorageSystem()
				.openStore(DashboardIndex.INDEX_NAME);
		oldStore.scan(new byte[0], importedStore::put);
		migrator.flushBatchMigrationsForOpenStorageSystems(status -> {
			// no progress shown
		});

		DashboardDescriptor migrated = indexLayer.openGlobalIndex(DashboardIndex.class)
				.getDashboard(dashboard.getId());
		assertEquals("Overview", migrated.getName());
		String widget = migrated.getDescriptor().get("widgets").get(0).toString();
		assertTrue(widget.contains("\"Severity filter\":[\"RED\"]"), widget);
		assertFalse(widget.contains("Assessment filter"), widget);
		assertTrue(widget.contains("<PATH>"), widget);
	}

	/**
	 * A storage whose meta index holds a storage version newer than this one (a name this version does not know, as a
	 * newer instance writes it) is refused where the start reads the stored version, instead of being taken for a new
	 * storage.
	 */
	@Test
	void newerStorageVersionIsRefused() throws Exception {
		IndexLayer indexLayer = createInMemoryIndexLayer();
		String current = EStorageSystemVersion.CURRENT_VERSION.name();
		String newer = current.replaceAll("\\d", "9");
		byte[] stored = StorageUtils.serialize(EStorageSystemVersion.CURRENT_VERSION);
		stored = new String(stored, StandardCharsets.ISO_8859_1).replace(current, newer)
				.getBytes(StandardCharsets.ISO_8859_1);
		indexLayer.openRawGlobalStorageSystem().openStore(MetaIndex.STORE_NAME)
				.put(EStorageSystemVersion.class.getName().getBytes(StandardCharsets.UTF_8), stored);

		StorageException refusal = assertThrows(StorageException.class,
				() -> indexLayer.openMetaIndex().getValue(EStorageSystemVersion.class));
		assertTrue(refusal.getMessage().contains(newer), refusal.getMessage());
	}

	/** Creates an index layer on an in-memory storage with the global schema saved as the start saves it. */
	private static IndexLayer createInMemoryIndexLayer() throws StorageException {
		StorageCacheProvider caches = StorageCacheRegistry.createCacheProvider(new LocalMessageBroker());
		IndexLayer indexLayer = new IndexLayer(new PartitionedStorageSystem(new InMemoryStore()), caches,
				new LocalMessageBroker());
		GlobalSchemaRegistry.getInstance().registerGlobalIndices(List.of(DashboardIndex.class));
		GlobalSchemaRegistry.getInstance().getSchema().save(indexLayer.openRawGlobalStorageSystem(),
				indexLayer.getStorageSystemCacheProvider("__global__").getCacheAccess(IndexSchemaCache.class));
		return indexLayer;
	}
}
