package com.melnevo.service;

import com.melnevo.index.backup.TemporaryFileIndexCleanupTrigger;
import com.melnevo.index.external.status.ExternalAnalysisReportArchiveCleanupTrigger;
import com.melnevo.index.option.ProjectOptionRegistry;
import com.melnevo.index.simulink.tracing.SimulinkCodeTraceLinkProvider;
import com.melnevo.service.admin.DiskspaceMonitoringTrigger;
import com.melnevo.service.admin.compaction.DatabaseCleanupMaintenanceTrigger;
import com.melnevo.service.audit.benchmark.BenchmarkMetaDataOption;
import com.melnevo.service.debug.DebugCommitDescriptorDumpService;
import com.melnevo.service.debug.DebugCommitTreeDumpService;
import com.melnevo.service.external.input.RejectOldUploadsOption;
import com.melnevo.service.github.SynchronizeGithubPermissionsTrigger;
import com.melnevo.service.testimpact.TestMinimizationCleanupTrigger;

import java.util.List;

import org.solmerio.engine.core.bundle.BundleContextBase;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import com.melnevo.core.index.CommitDescriptorIndex;
import org.solmerio.engine.index.debug.DebugDumper;
import org.solmerio.engine.index.debug.IDebugDumper;
import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.index.run.scheduling.PeriodicMaintenanceJobRegistry;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.service.authentication.OutdatedSessionCleanupTrigger;
import org.solmerio.engine.service.logs.OldLogsCleanupTrigger;
import org.solmerio.engine.service.persistence.PersistenceMaintenanceTrigger;
import com.melnevo.service.resource.TokenElementServiceUtils;

/**
 * Bundle context for the default CCSM services. This should be used as an entry point for
 * all CCSM external dependencies. Global state outside {@link com.melnevo.index.BundleContext} and this class
 * should be avoided. See {@link BundleContextBase} for more details.
 *
 * @see BundleContextBase
 */
public class BundleContext extends BundleContextBase {

	/** Program-wide instance of global bundle context. */
	private static BundleContext instance;

	/** Create global bundle context, if not already existing. */
	public BundleContext() {
		// The lock is on the class, not on the instance, so two contexts built at once cannot both
		// see a null instance and both run the registrations below.
		synchronized (BundleContext.class) {
			if (instance != null) {
				// Only the first constructed context registers anything. Later instances return
				// here and stay unused, so getInstance keeps handing out the first one.
				return;
			}
			// The instance is published before the registrations run. Code called from them that
			// asks for getInstance therefore gets this object rather than failing its null
			// assertion.
			instance = this;

			registerProjectOptions();
			registerDebugDumpers();
			TokenElementServiceUtils.registerCodeLinkProviderFactory(SimulinkCodeTraceLinkProvider::new);

			registerMaintenanceTriggers();
		}
	}

	/** Registers the Melnevo-specific project options (see {@link ProjectOptionRegistry}). */
	private static void registerProjectOptions() {
		ProjectOptionRegistry projectOptionRegistry = ProjectOptionRegistry.getInstance();
		projectOptionRegistry.registerOptionDescriptor("upload.max-age",
				"The maximum upload age to accept. This option can prevent huge rollbacks by refusing uploads with timestamps too far in the past. A value of 0 will reject all uploads.",
				RejectOldUploadsOption.class, false, false);
		// The last argument is true exactly when no audit license is present. The license is
		// checked once here, when the option is registered, and not on each use.
		projectOptionRegistry.registerOptionDescriptor("benchmark.metadata",
				"Metadata for the project to be used in the benchmark", BenchmarkMetaDataOption.class, false,
				!LicenseManager.getInstance().isAuditLicensed());
	}

	/** Register debug dumpers. */
	private static void registerDebugDumpers() {
		DebugDumper.register(
				IDebugDumper.create("commit-tree", true, (rootStorageSystem, projectName, writer) -> DebugCommitTreeDumpService.generateDump(
						rootStorageSystem.openProjectStorageSystem(projectName), false, writer, null)));
		// This dump reads the commit descriptor index of one project and writes every commit it
		// holds, so its output grows with the project's history.
		DebugDumper.register(IDebugDumper.create("commit-descriptors", true, (rootStorageSystem, projectName, writer) -> {
			List<ParentedCommitDescriptor> commits = rootStorageSystem.openProjectStorageSystem(projectName)
					.openProjectIndex(CommitDescriptorIndex.class, null).getAllCommits();
			DebugCommitDescriptorDumpService.dumpCommits(commits, writer);
		}));
	}

	/** Gets the current object. */
	public static synchronized BundleContext getInstance() {
		// This fails if no context has been constructed yet. Callers must make sure a
		// BundleContext exists before they use it.
		assertInstanceIsNotNull(instance);
		return instance;
	}

	/**
	 * Register all project maintenance triggers that should run periodically.
	 * <p>
	 * Those are divided into hourly, daily or crontab scheduled triggers
	 * You can specify them in the registerMaintenanceTriggers method.
	 */
	private static void registerMaintenanceTriggers() {
		com.melnevo.index.BundleContext.registerHourlyMaintenanceTrigger(OutdatedSessionCleanupTrigger.class);
		com.melnevo.index.BundleContext.registerHourlyMaintenanceTrigger(OldLogsCleanupTrigger.class);
		com.melnevo.index.BundleContext.registerHourlyMaintenanceTrigger(PersistenceMaintenanceTrigger.class);
		com.melnevo.index.BundleContext.registerHourlyMaintenanceTrigger(ExternalAnalysisReportArchiveCleanupTrigger.class);

		// Feature toggles are read once, at registration time. Enabling one later does not add its
		// trigger until the process restarts.
		if (EFeatureToggle.MELNEVO_IO_MODE.isEnabled()) {
			com.melnevo.index.BundleContext.registerDailyMaintenanceTrigger(SynchronizeGithubPermissionsTrigger.class);
		}
		if (EFeatureToggle.CLEANUP_ORPHANED_DATABASE_ENTIRES.isEnabled()) {
			com.melnevo.index.BundleContext.registerDailyMaintenanceTrigger(DatabaseCleanupMaintenanceTrigger.class);
		}

		// For our maintenance, Melnevo uses the cron format for scheduling tasks.

		// Run every 5 minutes
		PeriodicMaintenanceJobRegistry.getInstance().addScheduledTrigger("*/5 * * * *",
				DiskspaceMonitoringTrigger.class);

		// Every 4 hours
		PeriodicMaintenanceJobRegistry.getInstance().addScheduledTrigger("0 */4 * * *",
				TestMinimizationCleanupTrigger.class);

		// Run the temporary file index cleanup once a day.
		// At 3:35 in the morning.
		PeriodicMaintenanceJobRegistry.getInstance().addScheduledTrigger("35 3 * * *",
				TemporaryFileIndexCleanupTrigger.class);
	}
}
