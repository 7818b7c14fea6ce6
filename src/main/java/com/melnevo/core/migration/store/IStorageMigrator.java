package com.melnevo.core.migration.store;

import java.util.Set;

import org.atteo.classindex.IndexSubclasses;
import org.jspecify.annotations.Nullable;

/**
 * Migrates stored data of the previous storage system version into the version returned by {@link #getVersion()}.
 * Migrators either work entry by entry ({@link IPointwiseStorageMigrator}), on a whole store
 * ({@link IBatchStorageMigrator}) or on several stores together ({@link IMultiStoreMigrator}).
 * <p>
 * Migrators are registered under the names of their stores in the
 * {@code org.solmerio.engine.index.migration.StorageMigrationRegistry}: either explicitly or, if they describe their
 * store with {@link #getStoreName()} and {@link #getType()}, by being found in the class index.
 */
@IndexSubclasses
public interface IStorageMigrator {

	/** Returns the storage version into which this migrator migrates. */
	EStorageSystemVersion getVersion();

	/**
	 * Returns the name of the migrated store, or null if the migrator is registered explicitly under the names of the
	 * stores it migrates.
	 */
	default @Nullable String getStoreName() {
		return null;
	}

	/** Returns the names of further stores migrated the same way as {@link #getStoreName()}. */
	default Set<String> getAdditionalStoreNames() {
		return Set.of();
	}

	/**
	 * Returns whether the migrated store is global or belongs to projects, or null if the migrator is registered
	 * explicitly.
	 */
	default @Nullable EStorageMigratorType getType() {
		return null;
	}

	/**
	 * Called with the context of the migrated storage system before the migrator is used on it. Migrators that do not
	 * depend on the storage system they migrate ignore it.
	 */
	default void setContext(MigrationContext context) {
		// the migration of most stores does not depend on the storage system
	}

	/**
	 * The context of a migration.
	 *
	 * @param storageSystemName
	 *            the name of the migrated storage system: {@code __global__} or the internal ID of a project.
	 */
	record MigrationContext(String storageSystemName) {
	}
}
