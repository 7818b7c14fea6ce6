package org.solmerio.engine.index.configuration;

import com.melnevo.core.analysis.configuration.IAnalysisContributor;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import eu.galriro.check.framework.scanner.ELanguage;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Provides access to the singleton analysis configuration collector.
 * 
 */
public class ConfigRegistry {

	/** The singleton instance. */
	private static ConfigRegistry instance;

	/** Contributors that make up the configuration units. */
	private final List<IAnalysisContributor> contributors = new ArrayList<>();

	/** Registered connector names to connector class. */
	private final Map<String, Class<? extends ConnectorDescriptorBase>> connectors = new HashMap<>();

	/** Singleton. */
	private ConfigRegistry() {
	}

	/**
	 * Returns the configuration registry instance.
	 */
	public static synchronized ConfigRegistry getInstance() {
		// Lazily created under the class lock, so concurrent first calls still yield a single
		// instance.
		if (instance == null) {
			instance = new ConfigRegistry();
		}

		return instance;
	}

	/**
	 * Adds an analysis contributor.
	 */
	public synchronized void addContributor(IAnalysisContributor contributor) {
		contributors.add(contributor);
	}

	/**
	 * Adds a connector descriptor.
	 */
	public synchronized void addConnectorDescriptor(
			Class<? extends ConnectorDescriptorBase> descriptorClass) {
		// An instance is built only to read its name; the map keeps the class so each lookup
		// creates a fresh descriptor.
		ConnectorDescriptorBase connector = createConnectorDescriptor(descriptorClass);
		String name = connector.getName();
		// Names must be unique; a second class with the same name fails the assertion rather than
		// replacing the first.
		CCSMAssert.isFalse(connectors.containsKey(name),
				"Duplicate connector with name " + name);
		connectors.put(name, descriptorClass);
	}

	/**
	 * Creates a new connector descriptor for the given class. In case
	 * creation of an instance of the given class fails, this method returns
	 * <code>null</code>
	 */
	private static ConnectorDescriptorBase createConnectorDescriptor(
			Class<? extends ConnectorDescriptorBase> descriptorClass) {
		try {
			return descriptorClass.getDeclaredConstructor().newInstance();
		} catch (InstantiationException | IllegalAccessException
				| IllegalArgumentException | InvocationTargetException
				| NoSuchMethodException | SecurityException e) {
			// If assertions do not throw, null is returned and callers must tolerate it.
			CCSMAssert.fail("Construction of connector descriptor failed: "
					+ e.getMessage());
			return null;
		}
	}

	/**
	 * Creates a new connector descriptor for the given name. In case creation
	 * fails or the connector does not exist, <code>null</code> is returned.
	 */
	public synchronized ConnectorDescriptorBase createConnectorDescriptor(
			String name) {
		Class<? extends ConnectorDescriptorBase> connectorClass = connectors
				.get(name);
		// Unknown names yield null instead of an exception.
		if (connectorClass == null) {
			return null;
		}

		return createConnectorDescriptor(connectorClass);
	}

	/**
	 * Creates a configuration template based on the given parameters and the
	 * given storage system.
	 * 
	 * @throws ProjectConfigurationException
	 *             in case a contributor fails to contribute to the template.
	 */
	public synchronized ConfigurationTemplate createConfigurationTemplate(
			Set<ELanguage> languages, Set<EAnalysisTool> tools,
			SchemaAwareStorageSystem storageSystem)
			throws ProjectConfigurationException {
		ConfigurationTemplate configurationTemplate = new ConfigurationTemplate();

		for (IAnalysisContributor contributor : contributors) {
			// Contributors run in registration order, so later ones see the groups and options
			// added by earlier ones.
			contributor.contributeToTemplate(configurationTemplate, languages,
					tools, storageSystem);
		}

		// Done after all contributors, since a group may stay empty only once every contributor
		// has had its turn.
		configurationTemplate.removeEmptyGroups();

		return configurationTemplate;
	}

	/**
	 * Returns a sorted list of all connector descriptors.
	 */
	public synchronized List<ConnectorDescriptorBase> createAllDescriptors() {
		List<ConnectorDescriptorBase> result = new ArrayList<>();
		for (Class<? extends ConnectorDescriptorBase> descriptorClass : connectors
				.values()) {
			// A failed construction can add null here, which the sort would then have to handle.
			result.add(createConnectorDescriptor(descriptorClass));
		}
		// Sorts by the descriptors' natural order, since the map iteration order is unspecified.
		Collections.sort(result);
		return result;
	}

}
