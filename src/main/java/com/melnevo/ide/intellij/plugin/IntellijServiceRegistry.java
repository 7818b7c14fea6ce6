/*
 * Builds the plugin's service registries and hands them out by scope. ApplicationScope registers
 * IDE-wide services such as the task executor, server manager and connector, while ProjectScope
 * registers per-project services and first migrates legacy project mappings to .melnevo.toml
 * files. Callers go through forApplicationScope or forProjectScope, which fetch the registries
 * from the IntelliJ application and project. For a project, the two are wrapped in a CombinedScope
 * that checks project services before application ones.
 */
package com.melnevo.ide.intellij.plugin;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.intellij.ide.BrowserUtil;
import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.melnevo.config.MelnevoConfig;
import com.melnevo.ide.commons.client.services.impl.MelnevoConnectorService;
import com.melnevo.ide.commons.findings.services.impl.FetchFindingsTaskCache;
import com.melnevo.ide.commons.findings.services.impl.FindingFetchStateService;
import com.melnevo.ide.commons.mappings.IDEProjectSettings;
import com.melnevo.ide.commons.mappings.SettingsMigrationUtils;
import com.melnevo.ide.commons.mappings.services.impl.MelnevoTomlResourceMappingService;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.IPluginService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.impl.ServiceRegistry;
import com.melnevo.ide.commons.plugin.services.IPersistenceService;
import com.melnevo.ide.commons.servers.services.CachingMelnevoServerManager;
import com.melnevo.ide.commons.servers.services.IServerStateBroadcastService;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;
import com.melnevo.ide.commons.servers.services.impl.ServerStateBroadcastService;
import com.melnevo.ide.intellij.model.IntellijIDEProject;
import com.melnevo.ide.intellij.notification.services.IntellijNotificationService;
import com.melnevo.ide.intellij.notification.util.NotificationUtils;
import com.melnevo.ide.intellij.plugin.services.IntellijPersistenceService;
import com.melnevo.ide.intellij.plugin.services.IntellijResourceResolutionService;
import com.melnevo.ide.intellij.plugin.services.IntellijTaskExecutor;
import com.melnevo.ide.intellij.plugin.services.IntellijWebBrowserService;
import com.melnevo.ide.intellij.servers.services.IntellijMelnevoServerManager;
import com.melnevo.ide.intellij.vcs.services.IntelliJCheckoutFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;

/** Handles {@link IPluginService} availability. */
public class IntellijServiceRegistry {
	/**
	 * Used only by the legacy-mapping migration.
	 */
	private static final Logger LOGGER = LogManager.getLogger(IntellijServiceRegistry.class);

	/** Returns the {@link IPluginService} registry for {@link ApplicationScope}. */
	public static IServiceRegistry forApplicationScope() {
		// A null project makes getInstance return the application registry alone, without
		// combining.
		return getInstance(null);
	}

	/** Returns the {@link IPluginService} registry for {@link ProjectScope}. */
	public static IServiceRegistry forProjectScope(Project project) {
		// Rejects null so a project caller never silently falls back to application-only services.
		Preconditions.checkNotNull(project);
		return getInstance(project);
	}

	private static IServiceRegistry getInstance(@Nullable Project project) {
		// Fetched first because both branches need the application registry.
		IServiceRegistry applicationScope = ApplicationManager.getApplication().getService(IServiceRegistry.class);
		if (project == null) {
			return applicationScope;
		}

		// Project services take precedence over application services
		IServiceRegistry projectScope = project.getService(IServiceRegistry.class);
		// Argument order sets lookup order: CombinedScope asks the project registry first and the
		// application registry second.
		return new CombinedScope(projectScope, applicationScope);
	}

	/**
	 * Services shared by every project, plus the platform notification settings set up as a side
	 * effect of construction.
	 */
	private static class ApplicationScope extends ServiceRegistry {
		private ApplicationScope() {
			registerService(new IntellijResourceResolutionService());

			registerService(new IntellijTaskExecutor());
			// A null project here leaves the notification service without a fixed project.
			final INotificationService notificationService = new IntellijNotificationService(null);
			// The same instance is also given to the server manager below, so both use one
			// notification service.
			registerService((IPluginService) notificationService);

			registerService(new IntellijWebBrowserService());

			// The IntelliJ server manager is wrapped in CachingMelnevoServerManager, and only the
			// wrapper is registered.
			registerService(new CachingMelnevoServerManager(new IntellijMelnevoServerManager(notificationService)));
			// One broadcast instance is registered and also passed to the connector service, so
			// both share the same server-state channel.
			IServerStateBroadcastService broadcastService = new ServerStateBroadcastService();
			registerService((IPluginService) broadcastService);
			registerService(createMelnevoConnectorService(broadcastService));

			registerService(new FetchFindingsTaskCache());

			// Gives the balloon group BALLOON display and the log-only group NONE, so log text
			// reaches only the event log.
			NotificationUtils.registerNotificationSettings();
		}

		private static MelnevoConnectorService createMelnevoConnectorService(IServerStateBroadcastService broadcastService) {
			// Plugin id, version and name come from the descriptor that loaded this class; each
			// may be null if no descriptor is found.
			String pluginUserAgent = MelnevoConnectorService.buildUserAgent(
					getPluginInformation(IntellijServiceRegistry.class, pluginDescriptor -> pluginDescriptor.getPluginId().getIdString()),
					getPluginInformation(IntellijServiceRegistry.class, IdeaPluginDescriptor::getVersion),
					getPluginInformation(IntellijServiceRegistry.class, IdeaPluginDescriptor::getName)
			);

			// Pairs the id of the plugin or platform owning ApplicationInfo with the IDE's strict
			// version and version name.
			String ideUserAgent = MelnevoConnectorService.buildUserAgent(
					getPluginInformation(ApplicationInfo.class, pluginDescriptor -> pluginDescriptor.getPluginId().getIdString()),
					ApplicationInfo.getInstance().getStrictVersion(),
					ApplicationInfo.getInstance().getVersionName()
			);

			String javaUserAgent = MelnevoConnectorService.buildJavaUserAgent();

			return new MelnevoConnectorService(broadcastService, pluginUserAgent, ideUserAgent, javaUserAgent);
		}
	}

	/**
	 * Resolves the descriptor of whatever loaded the given class and applies the getter to it,
	 * returning null when no descriptor is found.
	 */
	@Nullable
	private static <T> T getPluginInformation(Class<?> clazz, Function<IdeaPluginDescriptor, T> getter) {
		IdeaPluginDescriptor ideaPluginDescriptor = PluginManagerCore.getPlugin(
				PluginManagerCore.getPluginOrPlatformByClassName(clazz.getName()));
		if (ideaPluginDescriptor != null) {
			return getter.apply(ideaPluginDescriptor);
		} else {
			return null;
		}
	}

	/**
	 * Per-project services; its constructor also migrates legacy mappings before the mapping
	 * service is registered.
	 */
	private static class ProjectScope extends ServiceRegistry {
		private ProjectScope(Project project) {
			// Taken from the application registry so migration and the mapping service use the
			// same server manager as the rest of the IDE.
			IMelnevoServerManager serverManager = IntellijServiceRegistry.getInstance(null).getService(IMelnevoServerManager.class);
			registerService(new IntellijResourceResolutionService());
			final INotificationService notificationService = new IntellijNotificationService(project);
			registerService((IPluginService) notificationService);
			registerService(new IntelliJCheckoutFactory(project));
			// The persistence service is also what migrateLegacySettings uses to read the legacy
			// file.
			IPersistenceService persistenceService = new IntellijPersistenceService(notificationService);
			registerService(persistenceService);

			// migrate legacy project mappings to .melnevo.toml files
			migrateLegacySettings(project, persistenceService, serverManager);

			// Created after migrateLegacySettings returns, so any .melnevo.toml files it wrote
			// already exist at that point.
			registerService(new MelnevoTomlResourceMappingService(serverManager));

			registerService(new FindingFetchStateService());
		}
	}

	/**
	 * Read-only view over several registries, queried in constructor order; the first one holding
	 * a service wins.
	 */
	private static class CombinedScope implements IServiceRegistry {

		private final ImmutableList<IServiceRegistry> delegates;

		private CombinedScope(IServiceRegistry... delegates) {
			// Copies the arguments into an immutable list, fixing the precedence order.
			this.delegates = ImmutableList.copyOf(delegates);
		}

		@Override
		public <T extends IPluginService> boolean hasService(Class<T> serviceClass) {
			// True if any delegate holds the service.
			for (IServiceRegistry delegate : delegates) {
				if (delegate.hasService(serviceClass)) {
					return true;
				}
			}
			return false;
		}

		@Override
		public <T extends IPluginService> T getService(Class<T> serviceClass) {
			// Example: IMelnevoServerManager exists only in the application registry, so the
			// project delegate fails hasService and the application delegate supplies it.
			for (IServiceRegistry delegate : delegates) {
				if (delegate.hasService(serviceClass)) {
					return delegate.getService(serviceClass);
				}
			}
			// Thrown only when no delegate holds the service.
			throw new IllegalArgumentException("Could not find service for " + serviceClass);
		}
	}

	/**
	 * Converts legacy project mappings into .melnevo.toml files and deletes the legacy file. If
	 * nothing converts, the legacy file stays so a later run can retry.
	 */
	private static void migrateLegacySettings(Project project, IPersistenceService persistenceService, IMelnevoServerManager serverManager) {
		// Without a base directory, migration is skipped entirely.
		if (project.getBaseDir() == null) {
			return;
		}
		IntellijIDEProject ideProject = new IntellijIDEProject(project);
		Path legacySettingsFile = IntellijPersistenceService.getProjectMappingSettingsFile(ideProject).toPath();
		// A missing or unreadable legacy file means there is nothing to migrate, so project setup
		// continues with no change.
		if (!Files.isReadable(legacySettingsFile)) {
			LOGGER.debug("No mappings file to migrate: {}", legacySettingsFile);
			return;
		}

		IDEProjectSettings legacySettings = persistenceService.loadSettings(ideProject);
		List<MelnevoConfig> convertedSettings =
				SettingsMigrationUtils.convertLegacySettings(legacySettings, ideProject.getRootDirectory(), serverManager);
		// Returning here keeps the legacy file on disk.
		if (convertedSettings.isEmpty()) {
			return;
		}

		// The balloon appears only if at least one file was written; the paths are sorted and
		// joined with ", ".
		List<Path> writtenPaths = SettingsMigrationUtils.writeMelnevoTomls(convertedSettings);
		if (!writtenPaths.isEmpty()) {
			// The action text and handler are passed together, as displayBalloon requires both or
			// neither; the link opens the .melnevo.toml docs in a browser.
			NotificationUtils.displayBalloon(NotificationType.INFORMATION, project,
					"Project Mappings Have Been Auto-Migrated",
					"Your existing Melnevo > Project Mapping settings have been automatically migrated to .melnevo.toml format. Please check the following files into version control:\n" +
							writtenPaths.stream().sorted().map(Path::toString).collect(Collectors.joining(", ")),
					"Consult the Melnevo documentation", event -> BrowserUtil.browse(SettingsMigrationUtils.MELNEVO_TOML_DOCS));
		}

		// Reached whenever conversion produced configs, whether or not any file paths came back
		// from writing.
		try {
			Files.delete(legacySettingsFile);
		} catch (IOException e) {
			// A failed delete is only logged, so ProjectScope construction still finishes.
			LOGGER.catching(e);
			LOGGER.error("Could not delete migrated mappings file: {}", legacySettingsFile);
		}
	}
}
