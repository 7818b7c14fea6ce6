/*
 * Fills the shared StorageMigrationRegistry.MELNEVO_INSTANCE with store migrators for versions 107
 * to 117 and for later versions. The early versions are wired by hand: each private method binds a
 * migrator instance to a store name as either a global or a project migrator. Later migrators are
 * found through the class index by package prefix, created with their no-argument constructors,
 * and registered under the stores they report. The class keeps no state of its own, so
 * registerMigrators is meant to run once against the registry.
 */
package com.melnevo.core.migration.store;

import com.melnevo.core.migration.migrators.DashboardMigratorBase;
import com.melnevo.core.migration.migrators.MigrateVersion107GitHubInstallationUrl;
import com.melnevo.core.migration.migrators.MigrateVersion108AddHideThresholdParameter;
import com.melnevo.core.migration.migrators.MigrateVersion109UserRecentActivityIndices;
import com.melnevo.core.migration.migrators.MigrateVersion110QualityArtifacts;
import com.melnevo.core.migration.migrators.MigrateVersion111SystemQualityOverviewSlideDelta;
import com.melnevo.core.migration.migrators.MigrateVersion112Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion113AddCodeFontSizeParameter;
import com.melnevo.core.migration.migrators.MigrateVersion114EventAnnouncementFieldsRename;
import com.melnevo.core.migration.migrators.MigrateVersion115Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion117RemoveSapProjectOption;

import com.melnevo.core.migration.migrators.MigrateVersion215CommitIsolatedExternalAnalysisResults;

import java.lang.reflect.Constructor;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.index.migration.StorageMigrationRegistry;
import org.solmerio.lib.commons.classindex.ClassIndexReader;

/** Registers the store migrators of all storage system versions. */
public class StoreMigrations {

	/**
	 * Shared by the migrators of versions 108, 110, 111 and 113, so all four target the same
	 * global store.
	 */
	private static final String QUALITY_REPORTS_INDEX_NAME = "quality-reports-index";

	/** The package prefix of the packages {@code v<N>} holding the store migrators of storage version N. */
	private static final String VERSION_MIGRATOR_PACKAGE_PREFIX = "com.melnevo.migration.impl.storage.v";

	/**
	 * Calls run in ascending version order. The gap at 116 is a version with no store migration. Storage versions
	 * before 107 cannot be migrated ({@link EStorageSystemVersion} starts at 107). The migrators of the later versions
	 * describe their stores themselves.
	 */
	public static void registerMigrators() {
		registerVersion107Migrators();
		registerVersion108Migrators();
		registerVersion109Migrators();
		registerVersion110Migrators();
		registerVersion111Migrators();
		registerVersion112Migrators();
		registerVersion113Migrators();
		registerVersion114Migrators();
		registerVersion115Migrators();
		// we don't have version 116
		registerVersion117Migrators();
		// Runs after the hand-wired registrations, so every migrator found by package is added to
		// the registry after those of versions 107 to 117.
		registerSelfDescribingMigrators();
		// the only migrator of version 215 stands beside the explicitly registered ones
		registerSelfDescribingMigrator(new MigrateVersion215CommitIsolatedExternalAnalysisResults());
	}

	/**
	 * Registers the migrators found in the packages {@code com.melnevo.migration.impl.storage.v<N>} under the stores
	 * they name.
	 */
	private static void registerSelfDescribingMigrators() {
		// ClassIndexReader supplies the concrete implementations of IStorageMigrator; the
		// migrators wired by hand live in another package, so the prefix test below skips them.
		for (Class<? extends IStorageMigrator> migratorClass : ClassIndexReader
				.getConcreteSubclasses(IStorageMigrator.class)) {
			// This is a plain string prefix test, so any class whose qualified name begins with
			// the prefix matches, whatever digits or subpackages follow the v.
			if (migratorClass.getName().startsWith(VERSION_MIGRATOR_PACKAGE_PREFIX)) {
				try {
					Constructor<? extends IStorageMigrator> constructor = migratorClass.getDeclaredConstructor();
					// Allows a private or package-private no-argument constructor; a class without
					// one fails with NoSuchMethodException.
					constructor.setAccessible(true);
					registerSelfDescribingMigrator(constructor.newInstance());
				} catch (ReflectiveOperationException e) {
					// Any reflective failure, including an exception thrown by the constructor
					// itself, ends the whole loop instead of skipping that class.
					throw new IllegalStateException("Cannot create the store migrator " + migratorClass.getName(), e);
				}
			}
		}
	}

	/**
	 * Registers the migrator under the stores it names: its store and additional stores, for multi-store migrators
	 * the stores it reads.
	 */
	private static void registerSelfDescribingMigrator(IStorageMigrator migrator) {
		// Copying into a HashSet removes duplicates, so a store named both as an additional store
		// and as the main store gets the migrator only once.
		Set<String> storeNames = new HashSet<>(migrator.getAdditionalStoreNames());
		// A multi-store migrator adds its input stores in place of getStoreName, which is not read
		// for it.
		if (migrator instanceof IMultiStoreMigrator multiStoreMigrator) {
			storeNames.addAll(multiStoreMigrator.getInputStoreNames());
		} else {
			storeNames.add(migrator.getStoreName());
		}
		// The check runs after all names are gathered, so a null from the additional, input or
		// main store names is caught before anything is registered.
		if (migrator.getType() == null || storeNames.contains(null)) {
			throw new IllegalStateException(migrator.getClass().getName() + " names no store or no store type");
		}
		for (String storeName : storeNames) {
			// Only GLOBAL goes to the global registry; every other type is registered per project.
			if (migrator.getType() == EStorageMigratorType.GLOBAL) {
				StorageMigrationRegistry.MELNEVO_INSTANCE.registerGlobalMigrator(storeName, migrator);
			} else {
				StorageMigrationRegistry.MELNEVO_INSTANCE.registerProjectMigrator(storeName, migrator);
			}
		}
	}

	private static void registerVersion117Migrators() {
		// Apart from version 109, this is the only project migrator registered by hand.
		StorageMigrationRegistry.MELNEVO_INSTANCE
				.registerProjectMigrator("project-options", new MigrateVersion117RemoveSapProjectOption());
	}

	private static void registerVersion115Migrators() {
		registerDashboardMigrator(new MigrateVersion115Dashboards());
	}

	private static void registerVersion114Migrators() {
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerGlobalMigrator("event-announcement-index",
				new MigrateVersion114EventAnnouncementFieldsRename());
	}

	private static void registerVersion113Migrators() {
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerGlobalMigrator(QUALITY_REPORTS_INDEX_NAME,
				new MigrateVersion113AddCodeFontSizeParameter());
	}

	private static void registerVersion112Migrators() {
		registerDashboardMigrator(new MigrateVersion112Dashboards());
	}

	private static void registerVersion111Migrators() {
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerGlobalMigrator(QUALITY_REPORTS_INDEX_NAME,
				new MigrateVersion111SystemQualityOverviewSlideDelta());
	}

	private static void registerVersion110Migrators() {
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerGlobalMigrator(QUALITY_REPORTS_INDEX_NAME,
				new MigrateVersion110QualityArtifacts());
	}

	private static void registerVersion109Migrators() {
		// The renaming is tied to version 109 and maps the old store name to the new one; the
		// project migrator below is registered under the new name.
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerStoreRenaming("user-recently-viewed-branches",
				EStorageSystemVersion.STORAGE_SYSTEM_V109, "user-recently-interacted-branches");
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerProjectMigrator("user-recently-interacted-branches",
				new MigrateVersion109UserRecentActivityIndices());
		// Each of these global stores gets its own new instance of the same migrator class.
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerGlobalMigrator("user-dashboard-favorites",
				new MigrateVersion109UserRecentActivityIndices());
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerGlobalMigrator("user-event-announcement-preferences",
				new MigrateVersion109UserRecentActivityIndices());
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerGlobalMigrator("user-recently-viewed-projects",
				new MigrateVersion109UserRecentActivityIndices());
	}

	private static void registerVersion108Migrators() {
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerGlobalMigrator(QUALITY_REPORTS_INDEX_NAME,
				new MigrateVersion108AddHideThresholdParameter());
	}

	private static void registerVersion107Migrators() {
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerGlobalMigrator("github-installations",
				new MigrateVersion107GitHubInstallationUrl());
	}

	/**
	 * One instance is registered under both the dashboards and the dashboard templates stores, so
	 * versions 112 and 115 each migrate both global stores with a single object.
	 */
	private static void registerDashboardMigrator(DashboardMigratorBase dashboardMigrator) {
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerGlobalMigrator("dashboards", dashboardMigrator);
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerGlobalMigrator("dashboard-templates",
				dashboardMigrator);
	}

}
