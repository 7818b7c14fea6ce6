package org.solmerio.engine.index.migration;

import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.IPointwiseStorageMigrator;
import com.melnevo.core.migration.store.IStorageMigrator;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.core.pattern.PatternList;

/**
 * Holds what changes in the stores from one storage system version to the next: the migrators of the global and of
 * the project stores (by store name), the renamed and the deleted stores, and a migrator for all other stores.
 * Each migrator is registered for the version it returns from {@link IStorageMigrator#getVersion()}.
 */
public class StorageMigrationRegistry {

	/** The registry of the stores of Melnevo, filled when the bundle registers its migrators. */
	public static final StorageMigrationRegistry MELNEVO_INSTANCE = new StorageMigrationRegistry();

	/** The migrators of the global stores by version and store name. */
	private final Map<EStorageSystemVersion, Map<String, IStorageMigrator>> globalMigrators = new EnumMap<>(
			EStorageSystemVersion.class);

	/** The migrators of the project stores by version and store name. */
	private final Map<EStorageSystemVersion, Map<String, IStorageMigrator>> projectMigrators = new EnumMap<>(
			EStorageSystemVersion.class);

	/** The new store names by version and old store name. */
	private final Map<EStorageSystemVersion, Map<String, String>> storeRenames = new EnumMap<>(
			EStorageSystemVersion.class);

	/** The patterns of the names of the stores deleted in a version. */
	private final Map<EStorageSystemVersion, PatternList> storeDeletions = new EnumMap<>(EStorageSystemVersion.class);

	/** The migrators of all stores without own migrator by version. */
	private final Map<EStorageSystemVersion, IPointwiseStorageMigrator> generalMigrators = new EnumMap<>(
			EStorageSystemVersion.class);

	/** Registers the migrator of the global store of the given name (a later registration replaces it). */
	public synchronized void registerGlobalMigrator(String storeName, IStorageMigrator migrator) {
		globalMigrators.computeIfAbsent(migrator.getVersion(), version -> new HashMap<>()).put(storeName, migrator);
	}

	/** Registers the migrator of the project store of the given name (a later registration replaces it). */
	public synchronized void registerProjectMigrator(String storeName, IStorageMigrator migrator) {
		projectMigrators.computeIfAbsent(migrator.getVersion(), version -> new HashMap<>()).put(storeName, migrator);
	}

	/** Registers that the store of the given name is called by the new name from the given version on. */
	public synchronized void registerStoreRenaming(String oldStoreName, EStorageSystemVersion version,
			String newStoreName) {
		storeRenames.computeIfAbsent(version, key -> new HashMap<>()).put(oldStoreName, newStoreName);
	}

	/** Registers that the store of the given name does not exist any more from the given version on. */
	public synchronized void registerStoreDeletion(EStorageSystemVersion version, String storeName) {
		storeDeletions.computeIfAbsent(version, key -> new PatternList()).add(Pattern.compile(Pattern.quote(storeName)));
	}

	/** Registers the migrator of all stores of its version that have no migrator of their own. */
	public synchronized void registerGeneralMigrator(IPointwiseStorageMigrator migrator) {
		generalMigrators.put(migrator.getVersion(), migrator);
	}

	/** Returns the migrators of the global stores into the given version by store name. */
	public synchronized Map<String, IStorageMigrator> getGlobalMigrators(EStorageSystemVersion version) {
		return Map.copyOf(globalMigrators.getOrDefault(version, Map.of()));
	}

	/** Returns the migrators of the project stores into the given version by store name. */
	public synchronized Map<String, IStorageMigrator> getProjectMigrators(EStorageSystemVersion version) {
		return Map.copyOf(projectMigrators.getOrDefault(version, Map.of()));
	}

	/** Returns the new store names by old store name of the stores renamed in the given version. */
	public synchronized Map<String, String> getStoreRenames(EStorageSystemVersion version) {
		return Map.copyOf(storeRenames.getOrDefault(version, Map.of()));
	}

	/** Returns the patterns matching the names of the stores deleted in the given version. */
	public synchronized PatternList getStoreDeletionPatterns(EStorageSystemVersion version) {
		return new PatternList(storeDeletions.getOrDefault(version, new PatternList()));
	}

	/** Returns the migrator of the given version for the stores without own migrator, if any. */
	public synchronized @Nullable IPointwiseStorageMigrator getGeneralMigrator(EStorageSystemVersion version) {
		return generalMigrators.get(version);
	}
}
