package org.solmerio.engine.index.configuration;

import com.melnevo.core.analysis.configuration.ConfigurationTemplateManager;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import eu.galriro.check.framework.core.QualityModel;
import eu.galriro.check.framework.scanner.ELanguage;

import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import com.melnevo.core.analysis.configuration.model.option.ConfigOptionDescriptorBase;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.QualityIndicatorTemplate;
import org.solmerio.engine.index.findings.FindingsDescriptionOverrideCache;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.jspecify.annotations.Nullable;

/**
 * A configuration template offers configuration items that can be selected to
 * define an analysis profile, quality indicator templates that define groups
 * (and by that indirectly also configuration items) and is the entry point for
 * accessing all registered configurations.
 */
@ExportToTypeScript
public class ConfigurationTemplate {

	/**
	 * A comparator comparing classes by their simple class names. This is used
	 * to introduce a stable ordering that in contrast to comparing by the
	 * qualified names does not depend on the package of the classes.
	 */
	private static final Comparator<Class<?>> STABLE_CONFIGURATION_CLASS_COMPARATOR = Comparator
			.comparing(Class::getSimpleName);

	/** Comparator for quality indicators. */
	private static final Comparator<QualityIndicatorTemplate> QUALITY_INDICATOR_COMPARATOR = Comparator
			.comparing(QualityIndicatorTemplate::getName);

	/** Map from quality indicator names to quality indicators. */
	@XStreamOmitField
	@JsonIgnore
	private final Map<String, QualityIndicatorTemplate> qualityIndicatorsByName = new HashMap<>();

	/** The defined quality indicators. The list is always sorted. */
	@JsonProperty("qualityIndicators")
	private final List<QualityIndicatorTemplate> qualityIndicators = new ArrayList<>();

	/** Map from group names to analysis groups. */
	@XStreamOmitField
	@JsonIgnore
	private final Map<String, AnalysisGroupDescriptor> analysisGroupsByName = new HashMap<>();

	/** The defined analysis groups. */
	@JsonProperty("analysisGroups")
	private final List<AnalysisGroupDescriptor> analysisGroups = new ArrayList<>();

	/**
	 * Map from global option names to the global options.
	 */
	@XStreamOmitField
	@JsonIgnore
	private final Map<String, ConfigOptionDescriptorBase> globalOptionsByName = new HashMap<>();

	/**
	 * The defined global options.
	 */
	@JsonProperty("globalOptions")
	private final List<ConfigOptionDescriptorBase> globalOptions = new ArrayList<>();

	/** Map from option names to quality indicator options. */
	@XStreamOmitField
	@JsonIgnore
	private final Map<String, ConfigOptionDescriptorBase> qualityIndicatorOptionsByName = new HashMap<>();

	/**
	 * The defined quality indicator options.
	 */
	@JsonProperty("qualityIndicatorOptions")
	private final List<ConfigOptionDescriptorBase> qualityIndicatorOptions = new ArrayList<>();

	/**
	 * All registered configurations by their class.
	 */
	@XStreamOmitField
	@JsonIgnore
	private final Map<Class<? extends AnalysisConfigurationBase>, AnalysisConfigurationBase> allConfigurations = new HashMap<>();

	/** The code scope this template is for. */
	@JsonProperty("codeScope")
	private final CodeScopeName codeScope;

	/** The manager holding the templates of all code scopes of the project, or null if there is none. */
	@XStreamOmitField
	@JsonIgnore
	private final @Nullable ConfigurationTemplateManager templateManager;

	/** The languages of the code scope. */
	@JsonProperty("languages")
	private final Set<ELanguage> languages;

	/** Creates a template for the default code scope with no languages. */
	public ConfigurationTemplate() {
		this(CodeScopeName.DEFAULT, null, Set.of());
	}

	/** Creates the template of the given code scope, held by the given manager, with the scope's languages. */
	public ConfigurationTemplate(CodeScopeName codeScope, @Nullable ConfigurationTemplateManager templateManager,
			@Nullable Set<ELanguage> languages) {
		this.codeScope = codeScope;
		this.templateManager = templateManager;
		this.languages = CollectionUtils.emptyIfNull(languages);
	}

	/** Returns the code scope this template is for. */
	public CodeScopeName getCodeScope() {
		return codeScope;
	}

	/** Returns the languages of the code scope. */
	public Set<ELanguage> getLanguages() {
		return languages;
	}

	/** Returns the manager holding the templates of all code scopes, or null if there is none. */
	public @Nullable ConfigurationTemplateManager getTemplateManager() {
		return templateManager;
	}

	/** Registers configuration items to the given group, under the quality indicator of the group's category. */
	public void registerConfigurationItems(QualityModel.EGroup group,
			Collection<? extends ConfigurationItemBase> configurationItems) {
		registerConfigurationItems(group.getName(), categoryNameOf(group), configurationItems);
	}

	/**
	 * Registers configuration items to the given group (see {@link #registerConfigurationItems(QualityModel.EGroup,
	 * Collection)}), declaring them code scope aware if codeScopeAware is set.
	 */
	public void registerConfigurationItems(QualityModel.EGroup group,
			Collection<? extends ConfigurationItemBase> configurationItems, boolean codeScopeAware) {
		if (codeScopeAware) {
			registerConfigurationItemsCodeScopeAware(group, configurationItems);
		} else {
			registerConfigurationItems(group, configurationItems);
		}
	}

	/** Registers configuration items to the given group and declares that they have a value per code scope. */
	public void registerConfigurationItemsCodeScopeAware(QualityModel.EGroup group,
			Collection<? extends ConfigurationItemBase> configurationItems) {
		registerConfigurationItemsCodeScopeAware(group.getName(), categoryNameOf(group), configurationItems);
	}

	/** Returns the name of the category (quality indicator) of the given group, or null if it has none. */
	private static @Nullable String categoryNameOf(QualityModel.EGroup group) {
		return group.getCategory().map(QualityModel.ECategory::getName).orElse(null);
	}

	/**
	 * Registers configuration items to a quality indicator (see {@link #registerConfigurationItems(String, String,
	 * Collection)}) and declares that they have a value per code scope.
	 */
	public void registerConfigurationItemsCodeScopeAware(String analysisGroupName, String qualityIndicatorName,
			Collection<? extends ConfigurationItemBase> configurationItems) {
		configurationItems.forEach(ConfigurationItemBase::declareCodeScopeAware);
		registerConfigurationItems(analysisGroupName, qualityIndicatorName, configurationItems);
	}

	/** Adds a global option that has a value per code scope. */
	public void registerGlobalOptionCodeScopeAware(ConfigOptionDescriptorBase option) {
		option.declareCodeScopeAware();
		registerGlobalOption(option);
	}

	/**
	 * Registers configuration items to a quality indicator.
	 * 
	 * @param analysisGroupName
	 *            name of the group to be registered.
	 * @param qualityIndicatorName
	 *            name of the quality indicator to which the group is to be
	 *            registered or null if the group is shared across quality
	 *            indicators and should not be collected.
	 */
	public void registerConfigurationItems(String analysisGroupName,
			String qualityIndicatorName,
			Collection<? extends ConfigurationItemBase> configurationItems) {
		// An empty item collection is rejected so no group is created without items.
		CCSMAssert.isNotEmpty(configurationItems,
				"At least one configuration item expected for analysis group "
						+ analysisGroupName + " in quality indicator "
						+ qualityIndicatorName);

		AnalysisGroupDescriptor analysisGroupDescriptor = analysisGroupsByName
				.get(analysisGroupName);

		if (analysisGroupDescriptor == null) {
			// did not previously register a group with given name
			analysisGroupDescriptor = new AnalysisGroupDescriptor(
					analysisGroupName,
					configurationItems.toArray(new ConfigurationItemBase[0]));
			registerAnalysisGroup(analysisGroupDescriptor);
			// Only active groups are attached to a quality indicator; a null indicator name means
			// the group is shared and attached to none.
			if (analysisGroupDescriptor.isActive()
					&& qualityIndicatorName != null) {
				getOrCreateQualityIndicatorTemplate(qualityIndicatorName)
						.addGroup(analysisGroupDescriptor);
			}

		} else {

			// A group already bound to one quality indicator may not be re-registered under a
			// different one; the same name or null passes only if no indicator holds the group
			// under another name.
			for (QualityIndicatorTemplate qualityIndicator : qualityIndicators) {

				CCSMAssert.isFalse(
						qualityIndicator.getGroupNames()
								.contains(analysisGroupName)
								&& !qualityIndicator.getName()
										.equals(qualityIndicatorName),
						"Analysis group " + analysisGroupName
								+ " to be registered for quality indicator "
								+ qualityIndicatorName
								+ " was registered before for "
								+ qualityIndicator.getName());
			}

			// Captured before adding items so the group is attached exactly when it turns active,
			// not again if it was active already.
			boolean wasActive = analysisGroupDescriptor.isActive();

			for (ConfigurationItemBase item : configurationItems) {
				analysisGroupDescriptor.add(item);
			}

			if (!wasActive && analysisGroupDescriptor.isActive()
					&& qualityIndicatorName != null) {
				getOrCreateQualityIndicatorTemplate(qualityIndicatorName)
						.addGroup(analysisGroupDescriptor);
			}
		}
	}

	/**
	 * Registers an analysis group.
	 */
	public void registerAnalysisGroup(
			AnalysisGroupDescriptor analysisGroupDescriptor) {
		String name = analysisGroupDescriptor.getName();
		CCSMAssert.isFalse(analysisGroupsByName.containsKey(name),
				"Duplicate analysis group name: " + name);
		// The map and list are kept in step; every lookup by name relies on both holding the same
		// groups.
		analysisGroupsByName.put(name, analysisGroupDescriptor);
		analysisGroups.add(analysisGroupDescriptor);

		// Configurations are collected before the group is marked registered.
		collectConfigurations(analysisGroupDescriptor);

		analysisGroupDescriptor.setRegistered();
	}

	/**
	 * Registers a quality indicator template.
	 */
	public void registerQualityIndicatorTemplate(
			QualityIndicatorTemplate qualityIndicatorTemplate) {
		String name = qualityIndicatorTemplate.getName();
		CCSMAssert.isFalse(qualityIndicatorsByName.containsKey(name),
				"Duplicate quality indicator name: " + name);
		qualityIndicatorsByName.put(name, qualityIndicatorTemplate);
		qualityIndicators.add(qualityIndicatorTemplate);
		// Re-sorted on each insert to keep the list ordered by name.
		qualityIndicators.sort(QUALITY_INDICATOR_COMPARATOR);
	}

	/**
	 * Removes the quality indicator templates with the given names from this.
	 */
	public void removeQualityIndicatorTemplates(
			Collection<String> qualityIndicatorTemplateNames) {
		// Identity sets compare by reference, so only these exact template objects are removed
		// even if equals is overridden.
		Collection<QualityIndicatorTemplate> qualityIndicatorsToRemove = new IdentityHashSet<>();
		for (String qualityIndicatorTemplateName : qualityIndicatorTemplateNames) {
			QualityIndicatorTemplate qualityIndicatorTemplate = qualityIndicatorsByName
					.get(qualityIndicatorTemplateName);
			// Every name must exist; an unknown name fails the assertion before the list is
			// changed.
			CCSMAssert.isNotNull(qualityIndicatorTemplate, "Quality indicator "
					+ qualityIndicatorTemplateName + " not found!");
			qualityIndicatorsToRemove.add(qualityIndicatorTemplate);
			qualityIndicatorsByName.remove(qualityIndicatorTemplateName);
		}

		Collection<QualityIndicatorTemplate> newQualityIndicators = new IdentityHashSet<>(
				qualityIndicators);
		newQualityIndicators.removeAll(qualityIndicatorsToRemove);
		// The list is rebuilt from an unordered set, so it must be sorted again afterwards.
		qualityIndicators.clear();
		qualityIndicators.addAll(newQualityIndicators);
		qualityIndicators.sort(QUALITY_INDICATOR_COMPARATOR);
	}

	/**
	 * Returns the existing quality indicator template with the given name or
	 * creates a new one if it does not yet exist.
	 */
	public QualityIndicatorTemplate getOrCreateQualityIndicatorTemplate(
			String qualityIndicatorName) {
		QualityIndicatorTemplate qualityIndicator = qualityIndicatorsByName
				.get(qualityIndicatorName);
		if (qualityIndicator == null) {
			qualityIndicator = new QualityIndicatorTemplate(
					qualityIndicatorName);
			registerQualityIndicatorTemplate(qualityIndicator);
		}

		return qualityIndicator;
	}

	/** Returns the quality indicator with the given name or null if unknown. */
	public QualityIndicatorTemplate getQualityIndicator(String name) {
		return qualityIndicatorsByName.get(name);
	}

	/** Returns the defined quality indicators. */
	public UnmodifiableList<QualityIndicatorTemplate> getQualityIndicators() {
		return CollectionUtils.asUnmodifiable(qualityIndicators);
	}

	/** Returns the group with the given name or null if unknown. */
	public AnalysisGroupDescriptor getAnalysisGroup(String name) {
		return analysisGroupsByName.get(name);
	}

	/** Returns the defined analysis groups. */
	public UnmodifiableList<AnalysisGroupDescriptor> getAnalysisGroups() {
		return CollectionUtils.asUnmodifiable(analysisGroups);
	}

	/** Collects all configurations from the given group. */
	private void collectConfigurations(AnalysisGroupDescriptor group) {
		try {
			for (AnalysisConfigurationBase configuration : group
					.getReferencedConfigurations(EnumSet
							.allOf(EAnalysisTool.class))) {
				registerConfiguration(configuration);
			}
		} catch (ProjectConfigurationException e) {
			// A failing lookup of referenced configurations is turned into an assertion failure,
			// since this path declares no checked exception.
			CCSMAssert.fail(e.getMessage());
		}
	}

	/**
	 * Registers a configuration to this template. This is usually only used by
	 * the group registration. Previously existing configurations with the same
	 * class name are overridden.
	 */
	public void registerConfiguration(AnalysisConfigurationBase configuration) {
		// At most one configuration per class; re-registering the very same instance is allowed, a
		// different instance of the same class fails.
		AnalysisConfigurationBase oldEntry = allConfigurations
				.put(configuration.getClass(), configuration);
		CCSMAssert.isTrue(oldEntry == null || oldEntry == configuration,
				"Had different configurations for class "
						+ configuration.getClass());
	}

	/**
	 * Returns the list of configurations that are to be executed, that is the
	 * system core configurations followed by the selected configurations
	 * together with their recursively required configurations, in an order such
	 * that all dependencies are executed before depending configurations are
	 * executed.
	 */
	public List<AnalysisConfigurationBase> getExecutedConfigurations(
			Set<AnalysisConfigurationBase> selectedConfigurations) {
		SetMap<Class<? extends AnalysisConfigurationBase>, Class<? extends AnalysisConfigurationBase>> requiredClasses = new SetMap<>();
		for (AnalysisConfigurationBase configuration : selectedConfigurations) {
			// Core configurations are skipped here because obtainOrderedCoreConfigurations always
			// places them first.
			if (!configuration.isCoreConfiguration())
				insertConfigurationToRequired(configuration, requiredClasses);
		}
		completeRequiredClasses(requiredClasses);

		List<AnalysisConfigurationBase> executionList = obtainOrderedCoreConfigurations();
		// Non-core configurations follow the core ones; core requirements were removed from the
		// map so they cannot block the sort.
		executionList.addAll(topologicalSortConfigs(requiredClasses));
		return executionList;
	}

	/**
	 * Adds all required classes to the required classes map.
	 */
	private void completeRequiredClasses(
			SetMap<Class<? extends AnalysisConfigurationBase>, Class<? extends AnalysisConfigurationBase>> requiredClasses) {
		int lastSize = 0;
		// Repeats until a pass adds no new keys, the fixed point of the transitive requirement
		// closure.
		while (requiredClasses.getKeys().size() > lastSize) {
			lastSize = requiredClasses.getKeys().size();
			// we create the keys from the list of requirees to avoid Concurrent
			// Modification Exceptions (CMEs)
			for (Class<? extends AnalysisConfigurationBase> key : new ArrayList<>(
					requiredClasses.getKeys())) {
				addRequiredClassesForKey(key, requiredClasses);
			}
		}
	}

	/**
	 * Adds all the required classes for the given key to the required classes
	 * map.
	 */
	private void addRequiredClassesForKey(
			Class<? extends AnalysisConfigurationBase> key,
			SetMap<Class<? extends AnalysisConfigurationBase>, Class<? extends AnalysisConfigurationBase>> requiredClasses) {
		AnalysisConfigurationBase configuration = allConfigurations.get(key);
		CCSMAssert.isNotNull(configuration, "No configuration '" + key
				+ "' registered");
		for (Class<? extends AnalysisConfigurationBase> required : configuration
				.getRequiredConfigurations()) {
			AnalysisConfigurationBase requiredConfig = allConfigurations
					.get(required);
			CCSMAssert.isNotNull(requiredConfig,
					"No configuration '" + required + "' registered");
			// Core requirements are dropped from the edge set since every core configuration
			// already runs before any non-core one.
			if (requiredConfig.isCoreConfiguration()) {
				requiredClasses.remove(key, required);
				continue;
			}

			// if we already handled the non-core configurations, we do not
			// want the subsequent operation to happen, or we would loop
			// infinitely.
			if (!requiredClasses.containsCollection(required)) {
				insertConfigurationToRequired(requiredConfig, requiredClasses);
			}
		}
	}

	/**
	 * Returns the ordered list of core configurations that need to be executed
	 * as the first configurations. The order of the configurations is such that
	 * each configuration is executed after its dependencies have.
	 */
	private List<AnalysisConfigurationBase> obtainOrderedCoreConfigurations() {
		SetMap<Class<? extends AnalysisConfigurationBase>, Class<? extends AnalysisConfigurationBase>> requiredClasses = new SetMap<>();
		for (AnalysisConfigurationBase configuration : allConfigurations
				.values()) {
			if (configuration.isCoreConfiguration())
				insertConfigurationToRequired(configuration, requiredClasses);
		}
		return topologicalSortConfigs(requiredClasses);
	}

	/**
	 * Topologically sorts the configurations in the given required classes map.
	 * In case of cyclic dependencies, this results in a
	 * {@link java.lang.AssertionError}
	 */
	private List<AnalysisConfigurationBase> topologicalSortConfigs(
			SetMap<Class<? extends AnalysisConfigurationBase>, Class<? extends AnalysisConfigurationBase>> requiredClasses) {
		List<AnalysisConfigurationBase> result = new ArrayList<>();
		// Kahn-style layering: each round takes all keys with no open requirements. For example,
		// with A needing B and B needing nothing, B is emitted in round one and A in round two.
		while (!requiredClasses.getKeys().isEmpty()) {
			List<Class<? extends AnalysisConfigurationBase>> found = new ArrayList<>();
			Iterator<Class<? extends AnalysisConfigurationBase>> keyIterator = requiredClasses
					.getKeys().iterator();
			while (keyIterator.hasNext()) {
				Class<? extends AnalysisConfigurationBase> configClass = keyIterator
						.next();
				if (requiredClasses.getCollection(configClass).isEmpty()) {
					found.add(configClass);
				}
			}
			// No key free of requirements while keys remain means a cycle.
			if (found.isEmpty()) {
				// this fires in case there is a cycle in the requirement
				// declarations.
				throw new AssertionError(
						"Configurations are not top-sortable! Requirement map is: "
								+ requiredClasses);
			}
			// Sorting defines a stable order independent of the map order.
			found.sort(STABLE_CONFIGURATION_CLASS_COMPARATOR);
			for (Class<? extends AnalysisConfigurationBase> configClass : found) {
				// Lookup assumes every key class was registered; an unregistered one would add
				// null.
				result.add(allConfigurations.get(configClass));
				requiredClasses.removeCollection(configClass);
			}
			// clean up the stuff from the required classes set, since the
			// "reqirements" are now met
			Iterator<Class<? extends AnalysisConfigurationBase>> removalKeyIterator = requiredClasses
					.getKeys().iterator();
			while (removalKeyIterator.hasNext()) {
				Class<? extends AnalysisConfigurationBase> key = removalKeyIterator
						.next();
				// Emitted classes are struck from the remaining requirement sets so their
				// dependents become free in the next round.
				requiredClasses.getCollection(key).removeAll(found);
			}
		}
		return result;
	}

	/** Inserts the given configuration and its required keys to the given map. */
	private static void insertConfigurationToRequired(
			AnalysisConfigurationBase configuration,
			SetMap<Class<? extends AnalysisConfigurationBase>, Class<? extends AnalysisConfigurationBase>> requiredClasses) {
		// Registers the key with an empty set first so a configuration without requirements still
		// appears in the map and gets sorted.
		requiredClasses.addAll(configuration.getClass(),
				CollectionUtils.emptyList());
		for (Class<? extends AnalysisConfigurationBase> required : configuration
				.getRequiredConfigurations()) {
			requiredClasses.add(configuration.getClass(), required);
		}
	}

	/** Adds global option. */
	public void registerGlobalOption(ConfigOptionDescriptorBase option) {
		registerOption(option, "global option", globalOptionsByName,
				globalOptions);
	}

	/** Returns the global options. */
	public List<ConfigOptionDescriptorBase> getGlobalOptions() {
		// Returns the live list; changes by callers affect this template.
		return globalOptions;
	}

	/** Adds a quality indicator option. */
	public void registerQualityIndicatorOption(ConfigOptionDescriptorBase option) {
		registerOption(option, "quality indicator option",
				qualityIndicatorOptionsByName, qualityIndicatorOptions);
	}

	/** Registers an option. */
	private void registerOption(ConfigOptionDescriptorBase option,
			String optionTypeName, Map<String, ConfigOptionDescriptorBase> optionsByName,
			List<ConfigOptionDescriptorBase> options) {
		String name = option.getName();
		CCSMAssert.isFalse(optionsByName.containsKey(name),
				"Duplicate " + optionTypeName + " name: " + name);
		// Each option also registers its configuration, so options pull their configurations into
		// the template just as groups do.
		optionsByName.put(option.getName(), option);
		options.add(option);

		// The option's configuration must be an analysis configuration, since it is cast to one
		// for registration.
		CCSMAssert.isInstanceOf(option.getConfiguration(),
				AnalysisConfigurationBase.class);
		registerConfiguration(
				(AnalysisConfigurationBase) option.getConfiguration());

	}

	/** Looks up a global option by name or <code>null</code> if not found. */
	public ConfigOptionDescriptorBase getGlobalOption(String name) {
		return globalOptionsByName.get(name);
	}

	/**
	 * Looks up a quality indicator option by name or <code>null</code> if not
	 * found.
	 */
	public ConfigOptionDescriptorBase getQualityIndicatorOption(String name) {
		return qualityIndicatorOptionsByName.get(name);
	}

	/**
	 * Checks for analysis groups that have no configuration items and removes
	 * them from the template.
	 */
	public void removeEmptyGroups() {
		Set<String> namesOfGroupsToRemove = new HashSet<>();

		for (AnalysisGroupDescriptor group : analysisGroups) {
			// Only groups with no items at all are removed.
			if (group.getConfigurationItems().isEmpty())
				namesOfGroupsToRemove.add(group.getName());
		}

		if (namesOfGroupsToRemove.isEmpty())
			return;

		// Delete the now empty groups from the general groups
		analysisGroups.removeIf(
				analysisGroup -> namesOfGroupsToRemove.contains(analysisGroup.getName()));

		// Delete the now empty groups from the groups by name cache
		analysisGroupsByName.keySet().removeAll(namesOfGroupsToRemove);

		// Update the quality indicators view at the template
		for (QualityIndicatorTemplate indicator : qualityIndicators) {
			indicator.removeGroups(namesOfGroupsToRemove);
		}
	}

	/**
	 * Adjusts all cached finding descriptions to match a cached description
	 * overwrite, if one is stored.
	 * 
	 * @param cacheAccess
	 *            The cache access, initialized to contain the
	 *            {@link FindingsDescriptionOverrideCache}
	 */
	public void adjustFindingDescriptionsWithOverrideCache(
			SynchronizedCacheAccess<FindingsDescriptionOverrideCache> cacheAccess)
			throws StorageException {

		// Cache keys pair a tool with a finding name; names alone are used to find candidate items
		// and the full pair is checked afterwards.
		Set<Pair<EAnalysisTool, String>> availableDescriptions = cacheAccess
				.getOrUpdate(cache -> cache.getAllCacheKeys());

		Set<String> findingNames = availableDescriptions.stream()
				.map(ImmutablePair::getSecond).collect(Collectors.toSet());

		for (AnalysisGroupDescriptor group : analysisGroups) {
			List<ConfigurationItemBase> findingsWithCustomDescription = findingNames
					.stream().map(group::getConfigurationItem)
					.filter(Objects::nonNull)
					.map(item -> (FindingDescriptor) item)
					.filter(item -> availableDescriptions
							.contains(Pair.createPair(item.getTool(),
									item.getName())))
					.collect(Collectors.toList());
			// Matched items are removed first and then re-added in adjusted form, so each group
			// ends with one adjusted item per match.
			group.removeItems(findingsWithCustomDescription);
			for (ConfigurationItemBase match : findingsWithCustomDescription) {
				group.add(cacheAccess.getOrUpdate(cache -> cache
						.adjustDescription((FindingDescriptor) match)));
			}
		}
	}
}
