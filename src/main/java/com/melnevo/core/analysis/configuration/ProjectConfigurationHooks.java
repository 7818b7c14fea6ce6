package com.melnevo.core.analysis.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;

/**
 * Registry of the configurators that adjust every project when it is configured (e.g. by adding the indexes and
 * triggers of the external storage the project uses).
 */
public final class ProjectConfigurationHooks {

	private static final ProjectConfigurationHooks INSTANCE = new ProjectConfigurationHooks();

	/** The configurators by their id; re-registering an id replaces the configurator. */
	private final Map<UUID, IProjectConfigurator> configurators = new LinkedHashMap<>();

	private ProjectConfigurationHooks() {
		// singleton
	}

	/** Returns the singleton instance. */
	public static ProjectConfigurationHooks getInstance() {
		return INSTANCE;
	}

	/** Registers the given configurator. */
	public synchronized void registerConfigurator(IProjectConfigurator configurator) {
		registerConfigurator(UUID.randomUUID(), configurator);
	}

	/** Registers the given configurator under the given id, replacing one registered before with that id. */
	public synchronized void registerConfigurator(UUID id, IProjectConfigurator configurator) {
		configurators.put(id, configurator);
	}

	/** Applies all registered configurators to the project being created. */
	public void configureProject(ProjectCreationProxy proxy, ConfigurationInitializationContext context,
			boolean validateProject) throws ProjectConfigurationException {
		List<IProjectConfigurator> currentConfigurators;
		synchronized (this) {
			currentConfigurators = new ArrayList<>(configurators.values());
		}
		for (IProjectConfigurator configurator : currentConfigurators) {
			configurator.configure(proxy, context, validateProject);
		}
	}

	/** Adjusts a project when it is configured. */
	@FunctionalInterface
	public interface IProjectConfigurator {

		/**
		 * Adjusts the project being created.
		 *
		 * @param validateProject whether the project's settings are to be validated (e.g. connections tested)
		 */
		void configure(ProjectCreationProxy proxy, ConfigurationInitializationContext context,
				boolean validateProject) throws ProjectConfigurationException;
	}
}
