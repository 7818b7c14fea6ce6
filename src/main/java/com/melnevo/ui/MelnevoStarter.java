/*
 * Starts the server process and brings it to a running state. The static main sets process-wide
 * settings (proxy authenticator, feature toggles, periodic triggers), exports generated
 * definitions in UI dev server mode, and then passes the arguments to execute; the @Option setters
 * store command-line values in fields that initialize reads later. run builds a CDI container and
 * calls initialize inside it. initialize works through a fixed order: TLS setup, crypto keys,
 * configuration, lock provider and message broker, storage restore and version check, monitoring,
 * workers, startup files, service server and scheduled triggers. The shared indexLayer field is
 * replaced once monitoring wraps it, and any exception there ends the process with exit code 1.
 */
package com.melnevo.ui;

import com.google.common.reflect.Reflection;
import com.melnevo.commons.MelnevoInstallationUtils;
import com.melnevo.core.EStartableComponent;
import com.melnevo.core.accounts.ExternalAccountProviderRegistry;
import com.melnevo.core.analysis.configuration.ProjectConfigurationHooks;
import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;
import com.melnevo.core.cdi.CdiInitializationContext;
import com.melnevo.core.cdi.ScopedSeContainer;
import com.melnevo.core.cdi.MelnevoInfrastructureProducer;
import com.melnevo.core.config.IDistributionLayerConfiguration;
import com.melnevo.core.config.ServerConfiguration;
import com.melnevo.core.config.MelnevoSystemProperties;
import com.melnevo.core.index.CriticalSystemStateIndex;
import org.solmerio.engine.index.configuration.GlobalSchemaRegistry;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.license.LicenseManager;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.InstanceIdOption;
import com.melnevo.core.rest.client.ProxyAuthenticationUtils;
import com.melnevo.core.rest.client.Retrofit;
import com.melnevo.core.runtime.api.ProcessIdManager;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.api.scheduling.SchedulingReason;
import com.melnevo.core.runtime.impl.WarmUpStorageSystemTrigger;
import org.solmerio.engine.index.run.progress.GlobalAnalysisProgressIndex;
import org.solmerio.engine.index.run.scheduling.PeriodicMaintenanceJobRegistry;
import org.solmerio.engine.index.run.worker.WorkerCluster;
import org.solmerio.engine.index.run.shutdown.ShutdownManager;
import com.melnevo.core.startup.ServerStartupState;
import com.melnevo.core.tfs.MelnevoTfsConnectionAdvisor;
import com.melnevo.core.user.ProvisionedUserUtils;
import com.melnevo.core.user.UserUtils;
import com.melnevo.core.utils.FileWatcher;
import com.melnevo.index.ai.reviewagent.ReviewAgentUtils;
import com.melnevo.index.backup.snapshot.AutoStorageSnapshotTrigger;
import com.melnevo.index.backup.snapshot.DatabaseSnapshotRestorer;
import com.melnevo.index.backup.snapshot.IDatabaseSnapshotRestorer;
import com.melnevo.index.backup.snapshot.StorageSnapshotExportTrigger;
import com.melnevo.index.check.ChecksDescriptionsLoader;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.configuration.ArtifactVersionUtil;
import com.melnevo.index.configuration.MelnevoIoAnalysisProfileUtils;
import com.melnevo.index.external.input.external_storage.ExternalStorageConfigurators;
import com.melnevo.index.external.input.external_storage.ExternalStorageLookup;
import com.melnevo.index.external.tools.ToolAvailabilityCheckTrigger;
import com.melnevo.index.fileloaders.FileLoaderRegistry;
import com.melnevo.index.fileloaders.IFileLoader;
import com.melnevo.index.fileloaders.MelnevoBackupFileLoader;
import com.melnevo.index.monitoring.prometheus.PrometheusMetricsUploader;
import com.melnevo.index.repository.git.GitConfigSystemReader;
import com.melnevo.index.repository.sap.abapsystem.importer.snc.SncCredentialsManager;
import com.melnevo.index.requirements_tracing.index.SpecItemDescriberInitializer;
import com.melnevo.index.sap.AbapMelnevoSyncIndex;
import org.solmerio.engine.index.system_info.JavaSystemInfoFragment;
import com.melnevo.index.system_info.StorageSystemPerformanceInfoFragment;
import org.solmerio.engine.index.system_info.SystemInfoCollector;
import org.solmerio.engine.index.system_info.SystemInfoIndex;
import com.melnevo.index.system_info.MelnevoSystemInfoFragment;
import com.melnevo.index.utils.ClockDriftDetector;
import com.melnevo.service.DevFolderLocator;
import com.melnevo.service.admin.compaction.DatabaseCleanupMaintenanceTrigger;
import com.melnevo.service.framework.IServiceServerFactory;
import com.melnevo.service.monitoring.prometheus.PrometheusMetricService;
import com.melnevo.service.project.DefaultArtifacts;
import com.melnevo.service.project.wizard.ImportWizardRegistry;
import com.melnevo.service.system.health.GlobalStorageMetricsProvider;

import eu.galriro.check.framework.core.registry.CheckRegistry;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.configuration.ConfigurationException;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.core.logging.MelnevoCustomLogAppender;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.config.DatabaseConfiguration;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.IndexSchemaCache;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.crypto.EncryptedStorageHandler;
import org.solmerio.engine.persistence.store.monitoring.MonitoringToggle;
import org.solmerio.engine.persistence.store.monitoring.OperationMonitor;
import org.solmerio.engine.persistence.store.monitoring.StorageSystemMonitor;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.error.NeverThrownRuntimeException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.net.TrustAllCertificatesManager;
import org.solmerio.lib.commons.options.CommandLineBase;
import org.solmerio.lib.commons.options.Option;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.resources.ResourceUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.system.SystemUtils;
import org.eclipse.jgit.util.SystemReader;

/**
 * Main entry point for the CCSM startup.
 */
public class MelnevoStarter extends CommandLineBase<NeverThrownRuntimeException> {

	/**
	 * Path of the generated definitions folder, resolved against the web app root that
	 * getWebAppBundleRoot finds, so the result is <webapp>/src/typedefs.
	 */
	private static final String GENERATED_TYPEDEFS_DIR = "src/typedefs";

	/** Error message for crypto failures. */
	private static final String CRYPTO_FAILED_MESSAGE =
			"Testing cryptography failed. Most likely your JVM does not support the Unlimited Strength Jurisdiction Policy. Please see the user guide for details and install a recent version of Java. \nCurrent version used: ";

	/** The filename in which an encryption key may be provided. */
	private static final String CRYPTO_FILE_NAME = "melnevo.key";

	/** The filename in which a config file may be provided. */
	private static final String DEFAULT_CONFIG_FILE_NAME = "melnevo.properties";

	/** The filename for admin settings in the installation directory. */
	private static final String ADMIN_SETTINGS_FILE_NAME = "admin-settings.json";

	/** The filename for the git config. */
	private static final String MELNEVO_GIT_CONFIG_FILE_NAME = "melnevo-git.config";

	/**
	 * Flag that allows to completely disable certificate validation. The alternative is to put all certificates to be
	 * trusted either in the default TrustStore, or to configure it as custom TrustStore via the corresponding system
	 * properties. This toggle is a workaround to ease handling with self-signed certificates. Note that this is very
	 * dangerous and it is strongly advised to never run Melnevo with this enabled unless you understand the
	 * implications of this and accept the associated security concerns.
	 */
	private static final boolean DISABLE_SSL_CERTIFICATE_VALIDATION_COMPLETELY = (boolean) MelnevoSystemProperties.DISABLE_SSL_CERTIFICATE_VALIDATION
			.getValue();

	private static final Logger LOGGER = LogManager.getLogger();

	/** The main index layer. */
	private IndexLayer indexLayer;

	/** The lock provider used for the clustering. */
	private ILockProvider lockProvider;

	/** The message broker used for the clustering. */
	private IMessageBroker messageBroker;

	/** Startup files to load after Melnevo has started. */
	private final List<File> startupFiles = new ArrayList<>();

	/** Determines whether the application will exit after startup. */
	private boolean exitAfterStartup = false;

	/**
	 * A config file explicitly set via command-line arguments. Null, if no config file was given. This config file take
	 * precedence over the default config file provided using {@link #DEFAULT_CONFIG_FILE_NAME}.
	 */
	private File configFile;

	/**
	 * A backup file to write as soon as the application and the store is fully initialized (before listeners are
	 * opened).
	 */
	private File backupFileToWriteOnStart;

	/**
	 * File to write store size statistics once storage is initialized and loaded
	 */
	private File storeSizeFileToWriteOnStart;

	/** Supports sharding if configured */
	private StorageShardingSupport shardingSupport;

	/** Watches for changes in the admin-settings.json file */
	private FileWatcher adminSettingsFileWatcher;

	/** Loads admin settings from the file */
	private MelnevoStartUtils.AdminSettingsFileLoader adminSettingsLoader;

	/** Main entry point for CCSM server */
	public static void main(String[] args) {
		LoggingUtils.OPERATIONS_LOGGER.info("Starting Melnevo");

		// Sets the JVM-wide java.net Authenticator, so every java.net connection in the process
		// can answer proxy authentication challenges with it, including those opened during later
		// startup.
		Authenticator.setDefault(ProxyAuthenticationUtils.createJdkProxyAuthenticator());
		// These toggles are set in main before execute, so they are already fixed when option
		// parsing and initialize run.
		activateCppcheckPremiumIfLicensed();
		if (EFeatureToggle.ENABLE_DEV_MODE.isEnabled()) {
			// Dev mode forces the audit toggle on. Outside dev mode the audit toggle keeps
			// whatever value it already had.
			EFeatureToggle.AUDIT_FEATURES.setFeatureToggle(true);
		}

		// Returns at once unless the UI dev server mode is on. This runs before the CDI container
		// or storage exist, so it may only touch the file system.
		executeTypedefExporter();
		registerMaintenanceTriggers();
		// The three bundle contexts are constructed here in this order, before execute hands
		// control to run.
		new com.melnevo.core.BundleContext();
		new com.melnevo.service.BundleContext();
		new BundleContext();

		execute(MelnevoStarter::new, args);
	}

	/**
	 * Enables Cppcheck Premium if it is licensed. On arm64 machines it stays disabled, since the Premium build is only
	 * published for amd64.
	 */
	private static void activateCppcheckPremiumIfLicensed() {
		// There are two early returns, so the toggle is set only when the license is present and
		// the JVM is not arm64. For example, a licensed arm64 machine logs a warning and leaves
		// the toggle untouched.
		if (!LicenseManager.getInstance().isCppcheckPremiumLicensed()) {
			return;
		}
		if (SystemUtils.isArm64Architecture()) {
			LOGGER.warn(
					"Cppcheck Premium is licensed, but it is only published as an amd64 build and therefore cannot be executed on this {} machine. Falling back to the open-source Cppcheck. Analysis profiles that are already configured for Cppcheck Premium have to be converted via the 'api/analysis-profiles/convert-cppcheck' service with target=CPPCHECK_INTERNAL.",
					SystemUtils.getJVMArchitectureName());
			return;
		}
		EFeatureToggle.CPPCHECK_PREMIUM_LICENSED.setFeatureToggle(true);
	}

	/**
	 * Writes generated data classes into the generated definitions folder, but only in UI dev
	 * server mode. The assert fails startup when the UI module cannot be found from the working
	 * directory.
	 */
	private static void executeTypedefExporter() {
		if (!EFeatureToggle.isInUiDevServerMode()) {
			// Execute the typedef-exporter only if a dev server is in use.
			return;
		}

		File webappBundleRoot = getWebAppBundleRoot();
		// getWebAppBundleRoot returns null whenever getUiBundleRoot finds no UI module directory,
		// and this assert turns that into a failure with a readable message.
		CCSMAssert.isNotNull(webappBundleRoot, "com.melnevo.ui module not found!");
		File generatedTypedefsFolder = new File(webappBundleRoot, GENERATED_TYPEDEFS_DIR);

		TypedefExportWrapper.generateTsDataClasses(generatedTypedefsFolder);
	}

	/**
	 * Finds the UI module folder, named after this class's package, under a "server" folder. It
	 * tries three places in turn: the nearest ancestor of the working directory named "server",
	 * then ./server, then ../server next to the nearest ".idea" ancestor. It returns null when
	 * none holds the module. Example: started in repo/server/x/bin, the search finds repo/server
	 * and returns repo/server/com.melnevo.ui if that folder exists.
	 */
	private static File getUiBundleRoot() {
		File server = findParentFolderNamed(new File("").getAbsoluteFile(), "server");
		String melnevoUiPackageName = Reflection.getPackageName(MelnevoStarter.class);

		if (server == null) {
			if (new File("server", melnevoUiPackageName).isDirectory()) {
				// We're probably standing in the root melnevo directory
				server = new File("server");
			} else {
				// If no ".idea" ancestor exists, idea is null, and new File(null, "../server")
				// resolves relative to the working directory.
				File idea = findParentFolderNamed(new File("").getAbsoluteFile(), ".idea");
				server = new File(idea, "../server");
				if (!new File(server, melnevoUiPackageName).isDirectory()) {
					return null;
				}
			}
		}

		// A "server" folder found by name may still lack the module, so existence is checked again
		// here and null is returned when it is absent.
		File uiModule = new File(server, melnevoUiPackageName);
		if (uiModule.isDirectory()) {
			return uiModule;
		} else {
			return null;
		}
	}

	/** Returns the Melnevo web app root */
	public static File getWebAppBundleRoot() {
		File uiBundleRoot = getUiBundleRoot();
		if (uiBundleRoot != null) {
			// This resolves two levels above the UI module, a sibling of the server folder, for
			// example repo/server/com.melnevo.ui/../../webapp. The method does not check that the
			// folder exists.
			return new File(uiBundleRoot, "../../webapp");
		} else {
			return null;
		}
	}

	/**
	 * Returns the root folder of the docs {@link File} object.
	 */
	public static File getDocsProjectRoot() {
		File uiBundleRoot = getUiBundleRoot();
		if (uiBundleRoot != null) {
			// Like the web app root, this points to a sibling of the server folder, and the folder
			// is not checked for existence.
			return new File(uiBundleRoot, "../../docs");
		} else {
			return null;
		}
	}

	/**
	 * Walks upward from folder, checking folder itself first, and returns the nearest folder whose
	 * name matches exactly. It returns null once the file system root has no parent. Callers pass
	 * absolute files, because a relative empty path has no parent to walk.
	 */
	private static File findParentFolderNamed(File folder, String searchedFolderName) {
		File parentFolder = folder;
		do {
			if (parentFolder.getName().equals(searchedFolderName)) {
				return parentFolder;
			}
			parentFolder = parentFolder.getParentFile();
		} while (parentFolder != null);

		return null;
	}

	/** Main execution entry point */
	@Override
	protected void run() {
		// Any exception from building the container or from initialize is logged as fatal, echoed
		// to stderr, and ends the JVM with code 1.
		try {
			ScopedSeContainer cdiContainer = CdiInitializationContext.buildDefault()
					.initialize();

			// initialize runs inside runOp, so every startup step runs inside the container's
			// operation.
			cdiContainer.runOp(() -> {
				initialize(cdiContainer);
			});
		} catch (Exception e) {
			String message = "Error during startup: " + e.getMessage() + ". Terminating!";
			LOGGER.fatal(message, e);
			System.err.println(message);
			System.exit(1);
		}
	}

	private void initialize(ScopedSeContainer cdiContainer) throws Exception {
		// Exactly one of the two paths runs: either the JVM-wide trust-all TLS setup or the trust
		// store configuration check.
		if (DISABLE_SSL_CERTIFICATE_VALIDATION_COMPLETELY) {
			disableCertificateValidationCompletely();
		} else {
			TrustStoreValidator.validateTrustStoreConfiguration();
		}

		// Crypto keys are set up and test-encrypted before configuration is read and storage is
		// opened, so a JVM without usable cryptography stops startup here.
		setupCryptoKeys();
		ServerConfiguration configuration = getConfiguration();
		configuration.logConfigSettings();
		// Only creates the admin settings loader and file watcher. The loader gets the index layer
		// and validates further down, once storage is open.
		loadAdminSettingsFile();
		loadGitConfigFile();

		// Note that storage system is not yet initialized at this point
		CheckRegistry.getInstance().registerCustomChecksDirectory(configuration.getCustomChecksDirectory());

		// This must come before the index layer is created, because
		// startInitializationOfIndexLayerAndStorageSupport passes the messageBroker field to the
		// IndexLayer constructor and to the cache provider.
		configureDistributionInfrastructure(configuration);

		DatabaseConfiguration databaseConfiguration = configuration.getDatabaseConfiguration();
		ExternalStorageConfigurators.registerProjectConfigurators(ProjectConfigurationHooks.getInstance(),
				ExternalStorageLookup.getInstance(),
				ExternalAccountProviderRegistry.getInstance());

		initializeIndexLayerAndStorage(configuration, databaseConfiguration, cdiContainer);

		// Both dumps run on the unmonitored index layer, before workers or the service server
		// start. Each does nothing unless its command-line option set the file.
		MelnevoStartUtils.dumpBackupIfRequested(backupFileToWriteOnStart, indexLayer, lockProvider,
				configuration.toInstanceConfiguration());

		MelnevoStartUtils.dumpStoreSizesIfRequested(storeSizeFileToWriteOnStart, indexLayer);

		// From here on the field holds the monitored layer when monitoring is enabled. Every later
		// step uses that layer, and so does the shutdown hook, because it reads the field when it
		// runs.
		indexLayer = installStorageMonitoring(indexLayer);
		initializeInfrastructureProducer(cdiContainer, indexLayer);

		ChecksDescriptionsLoader.loadCheckDescriptions(this::readCheckDescriptionFromMarkdownFile, indexLayer,
				configuration.getCustomChecksDirectory());

		InstanceIdOption.ensureIdPresent(indexLayer);
		// shardingSupport is non-null only when the database configuration held a sharding
		// description.
		if (shardingSupport != null) {
			shardingSupport.connectToStorageLayer(indexLayer);
		}

		initializeIndicesAndHelper();
		MelnevoCustomLogAppender.configure(indexLayer);

		// The loader is null when no admin settings file was located.
		if (adminSettingsLoader != null) {
			adminSettingsLoader.setIndexLayer(indexLayer);
			adminSettingsLoader.validate();
		}
		SncCredentialsManager.createSNCCredentials();

		createWorkerCluster(configuration, cdiContainer);
		ClockDriftDetector.setup(messageBroker);
		startSystemInfoCollection(configuration);

		loadStartupFiles(configuration);
		// Sample projects are registered if either dev mode or the project wizard toggle is on.
		if (EFeatureToggle.ENABLE_DEV_MODE.isEnabled() || EFeatureToggle.ENABLE_PROJECT_WIZARD.isEnabled()) {
			loadSampleProjects();
		}

		// The service server starts only after the startup files are loaded and the workers are
		// created.
		createServiceServer(configuration, cdiContainer);
		registerPrometheusMonitoring(configuration, indexLayer);

		// Both maintenance triggers are queued on every start, after the service server is up.
		ISchedulerCommunicator.getInstance().scheduleMaintenanceTrigger(
				TriggerId.ofPrivilegedTrigger(WarmUpStorageSystemTrigger.class),
				SchedulingReason.of("Warming up storage system for Melnevo start"),
				indexLayer);

		ISchedulerCommunicator.getInstance().scheduleMaintenanceTrigger(
				TriggerId.ofPrivilegedTrigger(ToolAvailabilityCheckTrigger.class),
				SchedulingReason.of("Tool availability check"),
				indexLayer);

		// Startup is marked complete before the success message. With --exit-after-startup, the
		// process then exits with code 0.
		ServerStartupState.getInstance().markStartupComplete();
		printStartupSuccessMessage(configuration);
		if (exitAfterStartup) {
			System.exit(0);
		}
	}

	private static void registerPrometheusMonitoring(ServerConfiguration serverConfiguration, IndexLayer indexLayer) {
		PrometheusMetricsUploader.setInstanceName(serverConfiguration.getInstanceName());
		PrometheusMetricService.registerAll(indexLayer);
	}

	/**
	 * Registers up to three sample-project sources, each independent of the others: the
	 * repository's data/sample-projects folder as DEV, ~/.melnevo/sample-projects as USER, and
	 * ".toml" classpath resources under "sample-projects" as PUBLIC. A missing folder or an empty
	 * resource list is skipped.
	 */
	private static void loadSampleProjects() {
		File devSampleProjectsFolder = DevFolderLocator.getFileInMelnevoRepository("data/sample-projects");
		if (devSampleProjectsFolder != null && devSampleProjectsFolder.exists()) {
			ImportWizardRegistry.registerPath(devSampleProjectsFolder.toPath(),
					ImportWizardRegistry.EProjectType.DEV);
		}
		File userFolder = new File(FileSystemUtils.getUserHomeDir(), ".melnevo/sample-projects");
		if (userFolder.exists()) {
			ImportWizardRegistry.registerPath(userFolder.toPath(), ImportWizardRegistry.EProjectType.USER);
		}
		List<Resource> resources = ResourceUtils.listResourcesRecursively(MelnevoStarter.class, "sample-projects")
				.stream()
				.filter(resource -> resource.hasExtension("toml"))
				.toList();
		if (!resources.isEmpty()) {
			ImportWizardRegistry.registerResources(resources, ImportWizardRegistry.EProjectType.PUBLIC);
		}
	}

	/**
	 * Called from main before execute. Today it registers only the database cleanup trigger, and
	 * only when its toggle is enabled.
	 */
	private static void registerMaintenanceTriggers() {
		if (EFeatureToggle.CLEANUP_ORPHANED_DATABASE_ENTIRES.isEnabled()) {
			registerDailyMaintenanceTrigger(DatabaseCleanupMaintenanceTrigger.class);
		}
	}

	/**
	 * Registers the trigger class with the daily cron expression of the periodic maintenance
	 * registry.
	 */
	private static void registerDailyMaintenanceTrigger(Class<? extends PrivilegedTriggerBase> triggerClass) {
		PeriodicMaintenanceJobRegistry.getInstance()
				.addScheduledTrigger(PeriodicMaintenanceJobRegistry.DAILY_CRON_EXPRESSION, triggerClass);
	}

	/**
	 * The order matters here. The native backup swaps storage directories before anything is
	 * opened. Next the index layer is created and the shutdown hook is registered. Then the
	 * key-value backup is restored, and only after that are the schema, version check, sharding
	 * meta index and defaults applied.
	 */
	private void initializeIndexLayerAndStorage(
			ServerConfiguration configuration,
			DatabaseConfiguration databaseConfiguration,
			ScopedSeContainer cdiContainer)
			throws StorageException, MigrationException, ConfigurationException {
		IDatabaseSnapshotRestorer restorer = initializeDatabaseRestorer(databaseConfiguration);
		// swap out directories of the storage before the storage system is opened
		restorer.restoreFromNativeBackup();

		startInitializationOfIndexLayerAndStorageSupport(configuration, databaseConfiguration);

		// The hook is added as soon as the index layer exists, because it closes the raw storage
		// provider through that field.
		addShutdownHook(cdiContainer);

		// restore the database before persisting anything
		restorer.restoreFromKeyValueBackup(indexLayer);

		// This throws a ConfigurationException on a version mismatch, so the sharding meta index
		// and the defaults below are only written to a compatible store.
		GlobalStorageSystem globalStorageSystem = initializeGlobalStorageSystem(configuration);

		finishInitializationOfIndexLayerAndStorageSupport();

		// only remove snapshot jobs if a DB backup was restored
		if (restorer.hasRestoredBackup()) {
			removeSnapshotJobsFromJobQueue();
		}
		// Defaults are written after any restore and after the version check, so they go into the
		// final store.
		loadMelnevoDefaults(globalStorageSystem);
	}

	private static IDatabaseSnapshotRestorer initializeDatabaseRestorer(DatabaseConfiguration databaseConfiguration) {
		// Without a configured snapshot load location, the NO_OP restorer is returned, and both
		// restore calls go to it.
		return MelnevoSystemProperties.STORAGE_SNAPSHOT_LOAD_LOCATION.getValue().<IDatabaseSnapshotRestorer>map(
				location -> new DatabaseSnapshotRestorer(databaseConfiguration, location))
				.orElse(IDatabaseSnapshotRestorer.NO_OP);
	}

	/**
	 * Remove all {@link AutoStorageSnapshotTrigger} and {@link StorageSnapshotExportTrigger} jobs from the job queue
	 * after restoring a snapshot
	 */
	private void removeSnapshotJobsFromJobQueue() throws StorageException {
		// Removes every job in the assigned-jobs set whose trigger id equals either snapshot
		// trigger's id. All other jobs stay queued.
		GlobalAnalysisProgressIndex index = indexLayer.openGlobalIndex(GlobalAnalysisProgressIndex.class);

		index.createAssignedJobsSet().removeIf(job -> job.getTriggerId().equals(TriggerId.ofPrivilegedTrigger(AutoStorageSnapshotTrigger.class)) ||
				job.getTriggerId().equals(TriggerId.ofPrivilegedTrigger(StorageSnapshotExportTrigger.class)));
	}

	/**
	 * Reads the classpath resource /check-descriptions/<checkName>.md as UTF-8 and joins its lines
	 * with newlines, then trims the result. For example, "Foo" reads /check-descriptions/Foo.md. A
	 * missing resource or an IOException logs a warning and returns an empty Optional.
	 */
	private Optional<String> readCheckDescriptionFromMarkdownFile(String checkName) {
		String descriptionsMarkdownFilePath = "/check-descriptions/" + checkName + ".md";

		try (InputStream inputStream = getClass().getResourceAsStream(descriptionsMarkdownFilePath)) {
			if (inputStream != null) {

				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream,
						StandardCharsets.UTF_8));
				StringBuilder stringBuilder = new StringBuilder();
				reader.lines().forEach(line -> stringBuilder.append(line).append("\n"));

				return Optional.of(stringBuilder.toString().trim());
			}
			LOGGER.warn("Markdown file [" + descriptionsMarkdownFilePath + "] not found in loaded check libraries");
		} catch (IOException e) {
			LOGGER.warn("Could not read description for check: " + descriptionsMarkdownFilePath + " Error: " + e);
		}
		return Optional.empty();
	}

	/**
	 * Initializes the spec item describer and clears the SAP system update index.
	 */
	private void initializeIndicesAndHelper() throws StorageException {
		SpecItemDescriberInitializer.initializeDescriber(indexLayer);

		clearSapSystemUpdateIndex(indexLayer);
	}

	/** Must be called first during the initialization, creates the index layer */
	private void startInitializationOfIndexLayerAndStorageSupport(
			ServerConfiguration configuration, DatabaseConfiguration databaseConfiguration)
			throws StorageException {
		// The provider type is chosen by whether a sharding description is present: none gives a
		// single local provider, and one gives a sharded provider whose support object is kept in
		// a field for later steps.
		IStorageSystemProvider rawStorageSystemProvider;
		Optional<String> shardingDescription = databaseConfiguration.getShardingDescription();
		if (shardingDescription.isEmpty()) {
			rawStorageSystemProvider = createSingleStorageSystemProvider(configuration, databaseConfiguration);
		} else {
			shardingSupport = new StorageShardingSupport(configuration, databaseConfiguration);
			rawStorageSystemProvider = shardingSupport.createStorageSystemProvider(shardingDescription.get());
		}

		// Wraps the provider for storage metrics when that is enabled; otherwise the provider may
		// be returned as it was.
		rawStorageSystemProvider = GlobalStorageMetricsProvider.installIfEnabled(rawStorageSystemProvider);

		// messageBroker must already be set by configureDistributionInfrastructure, since it feeds
		// both the cache provider and the layer.
		indexLayer = new IndexLayer(rawStorageSystemProvider,
				StorageCacheRegistry.createCacheProvider(messageBroker),
				messageBroker,
				databaseConfiguration.getStorageDirectory());
	}

	/** Must be called last during the initialization */
	private void finishInitializationOfIndexLayerAndStorageSupport() throws StorageException {
		if (shardingSupport != null) {
			// we can only create the global meta index once the backup was restored
			shardingSupport.setGlobalMetaIndex(indexLayer.openMetaIndex());
		}
	}

	/** Creates and opens the (single) local storage system. */
	public static IStorageSystemProvider createSingleStorageSystemProvider(
			ServerConfiguration configuration,
			DatabaseConfiguration databaseConfiguration)
			throws StorageException {
		// The worker count from the configuration is passed through to the database
		// configuration's provider factory.
		return databaseConfiguration.createStorageSystemProvider(configuration.getNumWorkers());
	}

	/** Wraps the storage system provider with a monitoring layer, if monitoring is enabled */
	private static IndexLayer installStorageMonitoring(IndexLayer indexLayer) throws StorageException {
		// With monitoring off, the same layer is returned and no timer is started.
		if (!MonitoringToggle.ENABLE_STORAGE_MONITORING) {
			return indexLayer;
		}
		// install storage monitoring if requested
		long threshold = Long.MAX_VALUE;
		OperationMonitor.ISlowOperationReporter reporter = OperationMonitor.ISlowOperationReporter.EMPTY;
		if (MonitoringToggle.ENABLE_SLOW_OPERATION_REPORTING) {
			threshold = MonitoringToggle.SLOW_OPERATION_MONITORING_THRESHOLD_NANOS;
			// The runtime is converted from nanoseconds to milliseconds by dividing by 1E6; for
			// example, 2,500,000 ns is logged as 2.5. The arguments are passed in placeholder
			// order: operation, store, key count, runtime.
			reporter = (operationName, storeName, runtimeNanos, keyCount) -> LOGGER.atWarn().withLocation()
					.log("Slow operation monitoring has been enabled. The following stack-trace is not a bug, but the call location of the slow operation.\n"
									+ "Operation of type {} on store {} and {} keys took {} milliseconds",
							operationName, storeName, keyCount, runtimeNanos / 1E6);
		}
		StorageSystemMonitor monitor = new StorageSystemMonitor(threshold, reporter);
		// decorate returns a new layer, and that layer is what gets returned to the caller.
		indexLayer = indexLayer.decorate(monitor);
		startStorageSystemPerformanceDataCollection(indexLayer, monitor);
		return indexLayer;
	}

	/** Start collecting periodic monitoring data */
	private static void startStorageSystemPerformanceDataCollection(IndexLayer indexLayer, StorageSystemMonitor monitor)
			throws StorageException {
		SystemInfoIndex systemInfoIndex = indexLayer.openGlobalIndex(SystemInfoIndex.class);
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				try {
					systemInfoIndex.insertFragment(
							new StorageSystemPerformanceInfoFragment(monitor.reportAndResetAll()));
				} catch (StorageException e) {
					LOGGER.error("Error while collecting storage system performance data: " + e.getMessage(), e);
				}
			}
		};
		// The timer thread is a daemon, so it never keeps the JVM alive. The task first runs after
		// 5 seconds and then every 5 seconds, and each run inserts one fragment with the numbers
		// reported by reportAndResetAll.
		new Timer("Storage monitoring", true).scheduleAtFixedRate(task, 5000, 5000);
	}

	/** Checks the version and initializes the global storage system. */
	private GlobalStorageSystem initializeGlobalStorageSystem(ServerConfiguration configuration)
			throws StorageException, ConfigurationException, MigrationException {
		// The raw global partition gets its schema before the global storage system is opened on
		// top of it.
		prepareGlobalSchema(indexLayer);

		GlobalStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();

		checkMelnevoVersion(globalStorageSystem, configuration);

		CriticalSystemStateIndex index = indexLayer.openGlobalIndex(CriticalSystemStateIndex.class);
		// The critical system state is cleared on every start that passes the version check.
		index.clearStatus();

		return globalStorageSystem;
	}

	private void configureDistributionInfrastructure(ServerConfiguration configuration) {
		IDistributionLayerConfiguration layerConfiguration = configuration.getDistributionConfiguration()
				.getLayerConfiguration();
		// Both fields are read later by the index layer, the worker cluster, the service server,
		// backup dumps and startup file loading.
		lockProvider = layerConfiguration.getLockProvider();
		messageBroker = layerConfiguration.getMessageBroker();
	}

	/**
	 * Creates a fake SSL context that does not do any certificate validation. This is dangerous and should only be used
	 * if handling of certificates is not possible otherwise.
	 */
	private static void disableCertificateValidationCompletely() throws SolmeRioException {
		// disable all SSL certificate checks
		SSLContext sslContext;
		try {
			// Builds a TLS context whose only trust manager is TrustAllCertificatesManager. It
			// then installs that context as the JVM default and as the HttpsURLConnection socket
			// factory, accepts every host name, and hands it to two HTTP clients. Checked setup
			// exceptions are wrapped in a SolmeRioException.
			sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, new TrustManager[] { new TrustAllCertificatesManager() }, new
					SecureRandom());
		} catch (KeyManagementException | NoSuchAlgorithmException e) {
			throw new SolmeRioException("Could not disable SSL", e);
		}
		SSLContext.setDefault(sslContext);
		HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
		HttpsURLConnection.setDefaultHostnameVerifier((host, sslSession) -> true);
		MelnevoTfsConnectionAdvisor.overwriteSslContext(sslContext);
		Retrofit.overwriteSslContext(sslContext);
	}

	/** Prints the startup success message and the configured listening addresses. */
	private static void printStartupSuccessMessage(ServerConfiguration configuration) {
		// The listening addresses are printed only when the service server component is enabled,
		// and each one only if its protocol is configured.
		printInfo("Melnevo started successfully");
		if (EStartableComponent.SERVICE_SERVER.isEnabled()) {
			if (configuration.isHttpConfigured()) {
				printInfo("-> Listening on http://localhost:" + configuration.getHttpPort());
			}
			if (configuration.isHttpsConfigured()) {
				printInfo("-> Listening on https://localhost:" + configuration.getHttpsPort());
			}
		}
	}

	/** Adds default entries like a default user */
	private void loadMelnevoDefaults(GlobalStorageSystem globalStorageSystem)
			throws StorageException, MigrationException {
		// Runs after the version check. The extra user group and analysis profile are added only
		// in io mode, and the remaining defaults are loaded in every mode.
		UserUtils.createDefaultUser(indexLayer);
		AnalysisProfileUtils.createDefaultAnalysisProfiles(globalStorageSystem);
		if (EFeatureToggle.MELNEVO_IO_MODE.isEnabled()) {
			ProvisionedUserUtils.createProvisionedUsersGroupWithRoles(globalStorageSystem);
			MelnevoIoAnalysisProfileUtils.createAnalysisProfile(globalStorageSystem);
		}
		ReviewAgentUtils.insertDefaultReviewAgents(globalStorageSystem, LOGGER);
		DefaultArtifacts.loadDefaultDashboardTemplates(globalStorageSystem);
		DefaultArtifacts.loadDefaultThresholdProfiles(globalStorageSystem);
	}

	/** Create the worker cluster */
	private void createWorkerCluster(ServerConfiguration configuration, ScopedSeContainer cdiContainer)
			throws StorageException {
		// The cluster is created only when the worker component is enabled. It runs embedded,
		// sharing this process's index layer and lock provider.
		if (EStartableComponent.WORKER.isEnabled()) {
			new WorkerCluster(configuration.getNumWorkers(), configuration.getNumLightweightWorkers(),
					configuration.toInstanceConfiguration(), ProcessIdManager.getProcessId(), cdiContainer)
					.runEmbedded(indexLayer, lockProvider);
		}
	}

	/** Create service server */
	private void createServiceServer(ServerConfiguration configuration, ScopedSeContainer cdiContainer)
			throws StorageException {
		// The server is created and started only when the service server component is enabled. It
		// uses the same index layer and lock provider.
		if (EStartableComponent.SERVICE_SERVER.isEnabled()) {
			// Create the native service server.
			IServiceServerFactory.getInstance().createServer(configuration, cdiContainer).startServer(indexLayer,
					lockProvider);
		}
	}

	/** Collect and regularly refresh system meta information */
	private void startSystemInfoCollection(ServerConfiguration configuration) throws StorageException {
		// storageDirectory stays null for database types that are not local-disk based, and it is
		// passed to the collector as null.
		File storageDirectory = null;
		DatabaseConfiguration databaseConfiguration = configuration.getDatabaseConfiguration();
		if (databaseConfiguration.getDatabaseType().isLocalDiskBased()) {
			storageDirectory = databaseConfiguration.getStorageDirectory();
		}

		SystemInfoCollector collector = new SystemInfoCollector(
				indexLayer.openGlobalIndex(ServerOptionIndex.class), openSystemInfoIndex(), indexLayer,
				storageDirectory);
		collector.insertFragment(new MelnevoSystemInfoFragment(configuration, indexLayer));
		collector.start();
	}

	/**
	 * Precedence is the -c file, then the default properties file found by the installation
	 * utilities, then the built-in default configuration. The local Optional below shadows the
	 * configFile field.
	 */
	private ServerConfiguration getConfiguration() throws IOException, ConfigurationException {
		if (configFile != null) {
			LOGGER.info("Using explicit configuration file: " + configFile.getAbsolutePath());
			return ServerConfiguration.loadFromPropertiesFile(configFile);
		}

		Optional<File> configFile = MelnevoInstallationUtils.locateConfigFile(DEFAULT_CONFIG_FILE_NAME);
		if (configFile.isPresent()) {
			LOGGER.info("Using default configuration file: " + configFile.get().getAbsolutePath());
			return ServerConfiguration.loadFromPropertiesFile(configFile.get());
		}

		LOGGER.info("Using default configuration");
		return ServerConfiguration.defaultConfiguration();
	}

	/**
	 * Locates the admin settings JSON file and sets up a file watcher that loads the settings whenever the file
	 * changes.
	 */
	private void loadAdminSettingsFile() {
		// Without a settings file both fields stay null, and initialize and the shutdown hook
		// check for that. Otherwise the watcher passes the file content to the loader whenever the
		// file changes.
		Optional<File> adminSettingsFile = MelnevoInstallationUtils.locateConfigFile(ADMIN_SETTINGS_FILE_NAME);

		if (adminSettingsFile.isEmpty()) {
			return;
		}

		String filePath = adminSettingsFile.get().getAbsolutePath();
		LOGGER.info("Using admin settings configuration file: " + filePath);

		adminSettingsLoader = new MelnevoStartUtils.AdminSettingsFileLoader();
		adminSettingsFileWatcher = FileWatcher.builder(adminSettingsFile.get().toPath()).onChange(fileContent -> {
			LOGGER.info("Loading admin settings from configuration file: " + filePath);
			adminSettingsLoader.load(fileContent);
		}).build();
	}

	private void loadGitConfigFile() {
		// The JGit SystemReader is replaced in both cases: with the default reader when no git
		// config file is found, or with one that reads the located file.
		Optional<File> gitConfigFile = MelnevoInstallationUtils.locateConfigFile(MELNEVO_GIT_CONFIG_FILE_NAME);

		if (gitConfigFile.isEmpty()) {
			SystemReader.setInstance(new GitConfigSystemReader());
			return;
		}

		String filePath = gitConfigFile.get().getAbsolutePath();
		LOGGER.info("Using git configuration file: " + filePath);

		File melnevoGitConfig = new File(filePath);
		SystemReader.setInstance(new GitConfigSystemReader(melnevoGitConfig));
	}

	/** Sets up the primary and other available crypto keys. */
	private static void setupCryptoKeys() throws SolmeRioException {
		// The default key is always loaded. If a key file is present, that key becomes primary and
		// the default key is kept as an alternative; otherwise the default key is primary. Every
		// config file ending in ".key" is then added as an alternative.
		try {
			// make sure the default key is always available
			SecretKeySpec defaultKey = EncryptedStorageHandler.getDefaultKey();

			Optional<File> keyFile = MelnevoInstallationUtils.locateConfigFile(CRYPTO_FILE_NAME);
			if (keyFile.isPresent()) {
				LOGGER.info("Using encryption key from " + keyFile.get().getAbsolutePath());

				EncryptedStorageHandler.setPrimaryKey(EncryptedStorageHandler.createKey(keyFile.get()));
				// keep the default key as an alternative to be able to read old data, that was written
				// before a custom key was configured.
				EncryptedStorageHandler.addAlternativeKey(defaultKey);
			} else {
				LOGGER.info("Using default key for encryption");

				EncryptedStorageHandler.setPrimaryKey(defaultKey);
			}

			// other available keys can only be used as alternatives
			for (File alternativeKey : MelnevoInstallationUtils.listConfigFiles()
					.filter(file -> file.getName().endsWith(".key"))
					.toList()) {
				LOGGER.info("Using alternate encryption key from " + alternativeKey.getAbsolutePath());
				EncryptedStorageHandler.addAlternativeKey(EncryptedStorageHandler.createKey(alternativeKey));
			}
		} catch (NoSuchAlgorithmException | InvalidKeySpecException | IOException e) {
			handleCryptoFailedError(e);
		}

		// A test encryption of 20 random characters with the primary key checks that the JVM's
		// cryptography works. A failure in the first block already throws, so this step is reached
		// only if key setup succeeded.
		try {
			EncryptedStorageHandler.encrypt(StringUtils.randomString(20).getBytes(StandardCharsets.UTF_8),
					EncryptedStorageHandler.getPrimaryKey());
		} catch (StorageException e) {
			handleCryptoFailedError(e);
		}
	}

	/** Throws a {@link SolmeRioException} with a message explaining how to resolve the crypto issue on the JVM. */
	private static void handleCryptoFailedError(Exception e) throws SolmeRioException {
		// Prints the stack trace to stderr, then throws with the Java runtime info and the cause
		// message appended to the fixed hint.
		e.printStackTrace();
		throw new SolmeRioException(CRYPTO_FAILED_MESSAGE + new JavaSystemInfoFragment().toJavaInfo() + " (" + e.getMessage() + ")", e);
	}

	/** Loads the startup files supplied on the command line. */
	private void loadStartupFiles(ServerConfiguration configuration) {
		// Files load in the order they were given on the command line, and each loader's result
		// text is logged. A file with no matching loader, an IOException or a reflection error
		// ends the process with code 1, and the remaining files are not loaded.
		try {
			for (File startupFile : startupFiles) {
				IFileLoader loader = FileLoaderRegistry.getInstance().getFileLoader(startupFile, LOGGER);
				if (loader == null) {
					System.exit(1);
					return;
				}

				LOGGER.info(loader.loadFile(startupFile, indexLayer, lockProvider, configuration.toInstanceConfiguration()));
			}
		} catch (IOException | ReflectiveOperationException e) {
			LOGGER.fatal("Problem loading the given startup files: " + e.getMessage(), e);
			System.exit(1);
		}
	}

	/** Adds the shutdown hook, that closes the store */
	private void addShutdownHook(ScopedSeContainer cdiContainer) {
		// The hook closes the settings watcher, then removes this process's system info entries,
		// then closes the raw storage and the CDI container. The entries must be removed while
		// storage is still open. A StorageException skips the remaining steps and is logged.
		ShutdownManager.getInstance().addShutdownHook(() -> {
			try {
				if (adminSettingsFileWatcher != null) {
					adminSettingsFileWatcher.close();
				}
				openSystemInfoIndex().removeEntries(ProcessIdManager.getProcessId());
				LOGGER.info("Shut down of storage system.");
				indexLayer.getRawStorageSystemProvider().close();
				cdiContainer.close();
				LoggingUtils.OPERATIONS_LOGGER.info("Melnevo shutdown finished");
			} catch (StorageException e) {
				LOGGER.error("Unclean shutdown: " + e.getMessage(), e);
			}
		});
	}

	/** Accesses the system info index */
	private SystemInfoIndex openSystemInfoIndex() throws StorageException {
		return indexLayer.openGlobalIndex(SystemInfoIndex.class);
	}

	/** Initializes the global schema, if applicable. */
	private static void prepareGlobalSchema(IndexLayer indexLayer) throws StorageException {
		// The global schema is saved only when the raw global partition has none yet, so it is
		// written on the first start with a new store.
		IStorageSystem globalStoragePartition = indexLayer.openRawGlobalStorageSystem();
		if (!IndexSchema.hasSchema(globalStoragePartition)) {
			LOGGER.info("Applying global schema");
			GlobalSchemaRegistry.getInstance().getSchema()
					.save(globalStoragePartition, indexLayer.getStorageSystemCacheProvider("__global__")
							.getCacheAccess(IndexSchemaCache.class));
		}
	}

	/**
	 * Ensures that the current storage store is compatible with the current Melnevo version. If it is not, it creates
	 * a backup and throws an exception, aborting the startup.
	 */
	private void checkMelnevoVersion(
			GlobalStorageSystem globalStorageSystem, ServerConfiguration configuration)
			throws StorageException, ConfigurationException {
		// No stored version means a new database, and the current version is written. A different
		// version logs a fatal error, writes a backup to the first free file name in the working
		// directory, and throws, which aborts startup.
		MetaIndex metaIndex = globalStorageSystem.openGlobalIndex(MetaIndex.class);
		EStorageSystemVersion storedVersion = metaIndex.getValue(EStorageSystemVersion.class);
		if (storedVersion == null) {
			// if database is new, store current version no need to dump backup
			ArtifactVersionUtil.writeCurrentVersionInfoToMetaIndex(metaIndex);
		} else if (storedVersion != EStorageSystemVersion.CURRENT_VERSION) {
			LOGGER.fatal("Storage system has format for Melnevo version " + storedVersion +
					" but this instance is Version " + EStorageSystemVersion.CURRENT_VERSION);

			File backupFile = new File("melnevo-backup.zip");
			int counter = 1;
			// Example: if melnevo-backup.zip and melnevo-backup-1.zip exist, the loop tries -1 and
			// then -2, and the backup is written to melnevo-backup-2.zip.
			while (backupFile.exists()) {
				backupFile = new File("melnevo-backup-" + counter++ + ".zip");
			}

			MelnevoStartUtils.dumpBackupFile(backupFile, indexLayer, lockProvider, configuration.toInstanceConfiguration());
			throw new ConfigurationException("Version mismatch of storage system data! See log for details.");
		}
	}

	@Option(shortName = 'c', longName = "config-file", description = "Sets the config file.")
	public void setConfigFile(String configFile) {
		// The explicit file is not checked here; getConfiguration reads it as given and takes it
		// over the default file.
		this.configFile = new File(configFile);
	}

	@Option(shortName = 'b', longName = "dump-backup", description = "Dumps a backup during startup")
	public void setDumpBackup(String backupFilePath) {
		this.backupFileToWriteOnStart = new File(backupFilePath);
	}

	@Option(longName = "dump-store-size", description = "Dumps statistics on store size during startup")
	public void setDumpStoreSize(String soreSizeFilePath) {
		this.storeSizeFileToWriteOnStart = new File(soreSizeFilePath);
	}

	@Option(shortName = 'l', longName = "load", greedy = true, description = "File to load after startup.")
	public void addStartupFile(String startupFilename) {
		// The option is greedy, and each given path must already exist, or an
		// IllegalArgumentException is thrown while arguments are parsed.
		File startupFile = new File(startupFilename);
		if (!startupFile.exists()) {
			throw new IllegalArgumentException("File to load at startup not found (file does not exist): " + startupFilename);
		}
		startupFiles.add(startupFile);
	}

	/**
	 * If set, the application exits immediately after all startup is complete, with a return code of 0.
	 * <p>
	 * This option also sets {@link MelnevoBackupFileLoader#enableSkipValidationOnBackupImport} which disables
	 * validation of the loaded backup file.
	 */
	@Option(longName = "exit-after-startup", description = "If set, Melnevo will immediately exit after a successful startup. "
			+ "This will also disable validation for projects imported via -l/--load.")
	public void exitAfterStartup() {
		exitAfterStartup = true;
		// Besides exiting after startup, this turns off validation for backups imported via
		// --load.
		MelnevoBackupFileLoader.enableSkipValidationOnBackupImport();
	}

	private static void clearSapSystemUpdateIndex(IndexLayer indexLayer) throws StorageException {
		// All SAP sync states are removed on every startup, through initializeIndicesAndHelper.
		AbapMelnevoSyncIndex abapMelnevoSyncIndex = indexLayer.openGlobalIndex(AbapMelnevoSyncIndex.class);
		abapMelnevoSyncIndex.removeAllStates();
	}

	/** Initializes the infrastructure producer with the current index layer */
	private static void initializeInfrastructureProducer(ScopedSeContainer cdiContainer, IndexLayer indexLayer) {
		// Looks up the producer bean in the container and gives it the index layer, which is the
		// monitored one when monitoring is enabled.
		cdiContainer.select(MelnevoInfrastructureProducer.class).get().initialize(indexLayer);
	}
}
