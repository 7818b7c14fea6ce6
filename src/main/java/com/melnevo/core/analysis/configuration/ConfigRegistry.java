package com.melnevo.core.analysis.configuration;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptor;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.spi.MelnevoServiceLoader;
import com.melnevo.index.repository.artifact_store.DeletePartitionsWithoutUploadsConnectorConsistencyChecker;

import eu.galriro.check.framework.scanner.ELanguage;

import jakarta.annotation.PostConstruct;
import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.inject.spi.CDI;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.classindex.ClassIndexReader;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.collections.UnmodifiableMap;

/** Contains the registry for available connectors and analysis drivers */
@ApplicationScoped
public class ConfigRegistry {

	/** The list of analysis contributors, sorted by their ordering hint. */
	private UnmodifiableList<IAnalysisContributor> analysisContributors;

	/** The enabled connector descriptor classes, mapped by connector name. */
	private UnmodifiableMap<String, Class<? extends ConnectorDescriptorBase>> connectors;

	@PostConstruct
	private void discoverContributorsAndConnectors() {
		// Both collections are set once after injection and never replaced, so later reads need no
		// locking.
		analysisContributors = CollectionUtils.asUnmodifiable(discoverAnalysisContributors());
		connectors = CollectionUtils.asUnmodifiable(discoverConnectors());
		ConnectorUtils.registerConnectorConsistencyValidator(
				DeletePartitionsWithoutUploadsConnectorConsistencyChecker.getInstance());
	}

	/**
	 * Discover all connectors that are annotated with {@link ConnectorDescriptor}.
	 */
	private static Map<String, Class<? extends ConnectorDescriptorBase>> discoverConnectors() {
		Map<String, Class<? extends ConnectorDescriptorBase>> connectors = new HashMap<>();
		Set<String> allConnectorNames = new HashSet<>();

		Iterable<Class<?>> connectorDescriptorClasses = ClassIndexReader.getAnnotated(ConnectorDescriptor.class);
		for (Class<?> clazz : connectorDescriptorClasses) {
			// Every class carrying the annotation must extend ConnectorDescriptorBase; any other
			// class stops discovery with an AssertionError rather than being skipped.
			if (!ConnectorDescriptorBase.class.isAssignableFrom(clazz)) {
				throw new AssertionError("Expecting " + clazz + " to implement "
						+ String.valueOf(ConnectorDescriptorBase.class));
			}
			Class<? extends ConnectorDescriptorBase> connectorDescriptorClass = clazz
					.asSubclass(ConnectorDescriptorBase.class);
			// A throwaway instance is built only to read its name, which is the map key; the map
			// stores classes so each later request gets a fresh instance.
			ConnectorDescriptorBase connector = createConnectorDescriptor(connectorDescriptorClass);
			CCSMAssert.isNotNull(connector);

			String name = connector.getName();
			// Names are checked for uniqueness across every annotated class, including disabled
			// ones, so a disabled connector still reserves its name and a clash fails startup even
			// if only one side is enabled.
			CCSMAssert.isFalse(allConnectorNames.contains(name), "Duplicate connector with name " + name);
			allConnectorNames.add(name);

			// Disabled connectors are left out of the map, so createConnectorDescriptor(String)
			// returns null for their names just as for unknown names.
			if (isConnectorEnabled(connectorDescriptorClass)) {
				connectors.put(name, connectorDescriptorClass);
			}
		}
		return connectors;
	}

	/**
	 * Checks whether the connector class is enabled or disabled based on the two feature toggles enabledByFeatureToggle
	 * and disabledByFeatureToggle.
	 */
	private static boolean isConnectorEnabled(Class<? extends ConnectorDescriptorBase> connectorClass) {
		ConnectorDescriptor annotation = connectorClass.getAnnotation(ConnectorDescriptor.class);
		// NONE means no toggle applies. A connector is kept only if its enabling toggle, when set,
		// is on and its disabling toggle, when set, is off; with both set, both conditions must
		// hold.
		if (annotation.enabledByFeatureToggle() != EFeatureToggle.NONE
				&& !annotation.enabledByFeatureToggle().isEnabled()) {
			return false;
		}
		if (annotation.disabledByFeatureToggle() != EFeatureToggle.NONE
				&& annotation.disabledByFeatureToggle().isEnabled()) {
			return false;
		}
		return true;
	}

	/** Loads all analysis contributors, sorted by their ordering hint. */
	private static List<IAnalysisContributor> discoverAnalysisContributors() {
		// Contributors run in ascending orderingHint order, so a contributor with a lower hint
		// contributes to the templates before those with higher hints.
		return MelnevoServiceLoader.loadAll(IAnalysisContributor.class) //
				.sorted(Comparator.comparingInt(IAnalysisContributor::orderingHint)) //
				.toList();
	}

	/** Should only be used in configuration related code. */
	@Deprecated
	public static ConfigRegistry getInstance() {
		// Looks the bean up from the current CDI container on each call, so it only works where a
		// container is running.
		return CDI.current().select(ConfigRegistry.class).get();
	}

	/** Returns an instance of the connector descriptor for the given connector descriptor class. */
	private static ConnectorDescriptorBase createConnectorDescriptor(
			Class<? extends ConnectorDescriptorBase> descriptorClass) {
		try {
			// Uses the no-argument constructor, which may be non-public since it is made
			// accessible; a descriptor class without one fails construction.
			Constructor<? extends ConnectorDescriptorBase> constructor = descriptorClass.getDeclaredConstructor();
			constructor.setAccessible(true);
			return constructor.newInstance();
		} catch (InstantiationException | IllegalAccessException | IllegalArgumentException
				| InvocationTargetException | NoSuchMethodException | SecurityException e) {
			// Any reflection failure ends in an assertion failure; the null return only satisfies
			// the compiler.
			CCSMAssert.fail("Construction of connector descriptor failed: " + e.getMessage(), e);
			return null;
		}
	}

	/** Returns an instance of the connector descriptor for the given connector name. */
	public ConnectorDescriptorBase createConnectorDescriptor(String name) {
		Class<? extends ConnectorDescriptorBase> connectorClass = connectors.get(name);
		if (connectorClass == null) {
			return null;
		}
		return createConnectorDescriptor(connectorClass);
	}

	/** Creates an initial configuration template reflecting the given languages and analysis tools. */
	public synchronized ConfigurationTemplate createConfigurationTemplate(Set<ELanguage> languages,
			Set<EAnalysisTool> analysisTools, GlobalStorageSystem storageSystem) throws ProjectConfigurationException {
		ConfigurationTemplateManager templateManager = initializeConfigurationTemplateManager(
				CodeScopeAware.defaultCodeScopeWithValue(languages),
				CodeScopeAware.defaultCodeScopeWithValue(analysisTools),
				List.of(CodeScopeAware.DEFAULT_CODE_SCOPE), storageSystem);
		return templateManager.getConfigurationTemplate(CodeScopeAware.DEFAULT_CODE_SCOPE);
	}

	/**
	 * Creates a configuration template manager which contains one configuration template for each given code scope
	 * name. Each configuration template will contain groups and elements specific to the languages and analysis tools
	 * of the corresponding code scope.
	 */
	public synchronized ConfigurationTemplateManager initializeConfigurationTemplateManager(
			CodeScopeAware<Set<ELanguage>> languages, CodeScopeAware<Set<EAnalysisTool>> analysisTools,
			Collection<CodeScopeName> codeScopeNames, GlobalStorageSystem storageSystem)
			throws ProjectConfigurationException {
		ConfigurationTemplateManager templateManager = new ConfigurationTemplateManager();
		// All templates must be registered before any contributor runs, because contributors look
		// them up by code scope in the manager.
		for (CodeScopeName codeScopeName : codeScopeNames) {
			ConfigurationTemplate configurationTemplate = new ConfigurationTemplate(codeScopeName, templateManager,
					languages.getValue(codeScopeName));
			templateManager.setConfigurationTemplate(codeScopeName, configurationTemplate);
		}
		for (IAnalysisContributor contributor : analysisContributors) {
			contributor.contributeToTemplates(templateManager, languages, analysisTools, storageSystem);
		}
		// Empty groups are dropped only after every contributor has run, since a later contributor
		// may still fill a group an earlier one created.
		for (ConfigurationTemplate configurationTemplate : templateManager.getConfigurationTemplates()) {
			configurationTemplate.removeEmptyGroups();
		}
		return templateManager;
	}

	/** Returns instances for all possible connectors. */
	public List<ConnectorDescriptorBase> createAllDescriptors() {
		List<ConnectorDescriptorBase> result = new ArrayList<>();
		for (Class<? extends ConnectorDescriptorBase> descriptorClass : connectors.values()) {
			result.add(createConnectorDescriptor(descriptorClass));
		}
		// Sorted by the descriptors' natural order, so the result does not depend on the map's
		// iteration order.
		Collections.sort(result);
		return result;
	}
}
