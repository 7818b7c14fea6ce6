package com.melnevo.core.migration.store;

import com.melnevo.core.migration.migrators.DashboardMigratorBase;
import com.melnevo.core.migration.migrators.MigrateVersion100RepositoryCloneOption;
import com.melnevo.core.migration.migrators.MigrateVersion101Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion102AutoBackupSettingOption;
import com.melnevo.core.migration.migrators.MigrateVersion103GithubAppOptionToMultiOption;
import com.melnevo.core.migration.migrators.MigrateVersion105Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion105PolarionSpecItemQueries;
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
import com.melnevo.core.migration.migrators.MigrateVersion82AddIntroductionDiffSlideParameter;
import com.melnevo.core.migration.migrators.MigrateVersion83AddCloneCompareParameter;
import com.melnevo.core.migration.migrators.MigrateVersion84RenameTaskDetailSlideProjectParameter;
import com.melnevo.core.migration.migrators.MigrateVersion85PylintFindingTypeId;
import com.melnevo.core.migration.migrators.MigrateVersion87LegacyGerritBranchLabels;
import com.melnevo.core.migration.migrators.MigrateVersion92AddSlideIdMigration;
import com.melnevo.core.migration.migrators.MigrateVersion93RemoveDebuggerEnabledOption;
import com.melnevo.core.migration.migrators.MigrateVersion95Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion96Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion96IssueMetricDescriptor;
import com.melnevo.core.migration.migrators.MigrateVersion96PermissionIndex;
import com.melnevo.core.migration.migrators.MigrateVersion98RemoveFindingIdCriteria;
import com.melnevo.core.migration.migrators.MigrateVersion99CodeReviewBaselineOptionTypo;

import java.util.regex.Pattern;

import com.melnevo.core.migration.store.EStorageSystemVersion;
import org.solmerio.engine.index.migration.StorageMigrationRegistry;

/** Registers the store migrators of all storage system versions. */
public class StoreMigrations {

	/**
	 * Shared by every migrator that rewrites quality report slides, so they all target the same
	 * store.
	 */
	private static final String QUALITY_REPORTS_INDEX_NAME = "quality-reports-index";

	/**
	 * Calls run in ascending version order. The gaps at 97, 104, 106 and 116 are versions with no
	 * store migration.
	 */
	public static void registerMigrators() {
		registerVersion82Migrators();
		registerVersion83Migrators();
		registerVersion84Migrators();
		registerVersion85Migrators();
		registerVersion87Migrators();
		registerVersion88Migrators();
		registerVersion92Migrators();
		registerVersion93Migrators();
		// Version 95 only has a dashboard migrator, so it is registered directly.
		registerDashboardMigrator(new MigrateVersion95Dashboards());
		registerVersion96Migrators();
		// we don't have version 97
		registerVersion98Migrators();
		registerVersion99Migrators();
		registerVersion100Migrators();
		registerVersion101Migrators();
		registerVersion102Migrators();
		registerVersion103Migrators();
		// we don't have version 104
		registerVersion105Migrators();
		// we don't have version 106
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

	}

	private static void registerVersion117Migrators() {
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
		// The store is renamed at version 109 and then migrated under its new name, so the
		// migrator below must use the new name.
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerStoreRenaming("user-recently-viewed-branches",
				EStorageSystemVersion.STORAGE_SYSTEM_V109, "user-recently-interacted-branches");
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerProjectMigrator("user-recently-interacted-branches",
				new MigrateVersion109UserRecentActivityIndices());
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

	private static void registerVersion105Migrators() {
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerProjectMigrator("spec-item-queries",
				new MigrateVersion105PolarionSpecItemQueries());
		registerDashboardMigrator(new MigrateVersion105Dashboards());
	}

	private static void registerVersion103Migrators() {
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerGlobalMigrator("server-options",
				new MigrateVersion103GithubAppOptionToMultiOption());
	}

	private static void registerVersion101Migrators() {
		registerDashboardMigrator(new MigrateVersion101Dashboards());
		// Version 102 is registered here and again from registerMigrators, so its migrator is
		// registered twice.
		registerVersion102Migrators();
	}

	private static void registerVersion102Migrators() {
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerGlobalMigrator("server-options",
				new MigrateVersion102AutoBackupSettingOption());
	}

	private static void registerVersion100Migrators() {
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerGlobalMigrator("server-options",
				new MigrateVersion100RepositoryCloneOption());
	}

	private static void registerVersion99Migrators() {
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerProjectMigrator("project-options",
				new MigrateVersion99CodeReviewBaselineOptionTypo());
	}

	private static void registerVersion98Migrators() {
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerProjectMigrator("finding-identification",
				new MigrateVersion98RemoveFindingIdCriteria());
	}

	private static void registerVersion96Migrators() {
		// The three renamed stores are then migrated under their new names by one descriptor
		// migrator.
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerStoreRenaming("issue-metrics",
				EStorageSystemVersion.STORAGE_SYSTEM_V96, "issue-queries");
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerStoreRenaming("spec-item-metrics",
				EStorageSystemVersion.STORAGE_SYSTEM_V96, "spec-item-queries");
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerStoreRenaming("test-query-metrics",
				EStorageSystemVersion.STORAGE_SYSTEM_V96, "test-queries");
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerProjectMigrator("issue-queries",
				new MigrateVersion96IssueMetricDescriptor());
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerProjectMigrator("spec-item-queries",
				new MigrateVersion96IssueMetricDescriptor());
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerProjectMigrator("test-queries",
				new MigrateVersion96IssueMetricDescriptor());
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerGlobalMigrator("permissions",
				new MigrateVersion96PermissionIndex());
		registerDashboardMigrator(new MigrateVersion96Dashboards());
	}

	private static void registerVersion93Migrators() {
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerGlobalMigrator("user-options",
				new MigrateVersion93RemoveDebuggerEnabledOption());
	}

	private static void registerVersion92Migrators() {
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerGlobalMigrator(QUALITY_REPORTS_INDEX_NAME,
				new MigrateVersion92AddSlideIdMigration());
	}

	private static void registerVersion88Migrators() {
		StorageMigrationRegistry.MELNEVO_INSTANCE
				.registerStoreDeletion(EStorageSystemVersion.STORAGE_SYSTEM_V88, "requirement-metrics");
	}

	private static void registerVersion87Migrators() {
		// The pattern matches every store whose name ends in "-git-repository-infos", so each
		// repository info store gets the cleanup.
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerProjectMigrator(Pattern.compile(".*-git-repository-infos"),
				new MigrateVersion87LegacyGerritBranchLabels());
	}

	/** Migrations for storage system version 85. */
	private static void registerVersion85Migrators() {
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerProjectMigrator("external-analysis-results",
				new MigrateVersion85PylintFindingTypeId());
	}

	/** Migrations for storage system version 84. */
	private static void registerVersion84Migrators() {
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerGlobalMigrator(QUALITY_REPORTS_INDEX_NAME,
				new MigrateVersion84RenameTaskDetailSlideProjectParameter());
	}

	/** Migrations for storage system version 83. */
	private static void registerVersion83Migrators() {
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerGlobalMigrator(QUALITY_REPORTS_INDEX_NAME,
				new MigrateVersion83AddCloneCompareParameter());
	}

	/**
	 * Migrations for storage system version 82.
	 * <p>
	 * 
	 * @see MigrateVersion82AddIntroductionDiffSlideParameter
	 */
	private static void registerVersion82Migrators() {
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerGlobalMigrator(QUALITY_REPORTS_INDEX_NAME,
				new MigrateVersion82AddIntroductionDiffSlideParameter());
	}

	/**
	 * Dashboards and dashboard templates share one format, so one migrator instance is registered
	 * for both stores.
	 */
	private static void registerDashboardMigrator(DashboardMigratorBase dashboardMigrator) {
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerGlobalMigrator("dashboards", dashboardMigrator);
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerGlobalMigrator("dashboard-templates",
				dashboardMigrator);
	}

}
