package org.solmerio.engine.index.configuration.instance;

import com.melnevo.core.analysis.configuration.index.model.NamedConfigurableObjectBase;

import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.MetricThreshold;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.io.SerializationUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Represents a metric threshold configuration, that is a set of metric threshold groups. It also has a name. A
 * threshold configuration may inherit metric threshold groups from a base configuration.
 * <p>
 * The full set of groups of a configuration with a base configuration is obtained via
 * {@link #createEvaluatedConfigurationFromBaseConfigurations()}.
 */
@ExportToTypeScript
public class MetricThresholdConfiguration extends NamedConfigurableObjectBase {

	/** Serial Version UID. */
	private static final long serialVersionUID = 1;

	/** Name of the base configuration. */
	@JsonProperty("baseConfigurationName")
	@Nullable
	private String baseConfigurationName;

	/**
	 * Base configuration. This is marked as transient, so that it will be taken out upon serialization. The information
	 * is duplicated by the name.
	 */
	private transient Optional<MetricThresholdConfiguration> baseConfiguration = Optional.empty();

	/** List of metric threshold groups. */
	@JsonProperty("metricThresholdGroupList")
	private final List<MetricThresholdGroup> metricThresholdGroupList = new ArrayList<>();

	/**
	 * Creates a MetricThresholdConfiguration with given name and without metric threshold groups. It will not have a
	 * base configuration.
	 *
	 * @param name
	 *            Name of the configuration.
	 */
	@JsonCreator
	public MetricThresholdConfiguration(@JsonProperty("name") String name) {
		super(name);
	}

	/**
	 * Creates a MetricThresholdConfiguration with given name having given base configuration and no metric threshold
	 * groups.
	 *
	 * @param name
	 *            Name of the configuration.
	 * @param baseConfiguration
	 *            The base configuration to set. Can be <code>null</code>.
	 */
	public MetricThresholdConfiguration(String name, MetricThresholdConfiguration baseConfiguration) {
		this(name);
		// A null base leaves the name unset, so hasBaseConfiguration() stays false and the
		// instance behaves like one built without a base.
		setBaseConfiguration(baseConfiguration);
	}

	/**
	 * Creates a MetricThresholdConfiguration with given name containing given list of metric threshold groups and no
	 * base configuration.
	 *
	 * @param name
	 *            Name of the configuration.
	 * @param groups
	 *            List of metric threshold groups
	 */
	public MetricThresholdConfiguration(String name, List<MetricThresholdGroup> groups) {
		this(name);
		metricThresholdGroupList.addAll(groups);
	}

	/** Get name of base configuration. */
	public String getBaseConfigurationName() {
		return baseConfigurationName;
	}

	/** Set name of base configuration. */
	public void setBaseConfigurationName(String baseConfigurationName) {
		this.baseConfigurationName = baseConfigurationName;
	}

	/** Sets the base configuration. */
	public void setBaseConfiguration(MetricThresholdConfiguration baseConfiguration) {
		// Passing null clears the object but keeps any earlier name, so hasBaseConfiguration()
		// stays true and verifyBaseConfigurationsLoaded() then reports the base as not loaded.
		this.baseConfiguration = Optional.ofNullable(baseConfiguration);
		if (this.baseConfiguration.isPresent()) {
			baseConfigurationName = this.baseConfiguration.get().getName();
		}
	}

	/** Returns the base configuration. */
	public Optional<MetricThresholdConfiguration> getBaseConfiguration() {
		// As the field is transient, the object may be created by deserialization
		// without initializing it
		if (baseConfiguration == null) {
			baseConfiguration = Optional.empty();
		}
		return baseConfiguration;
	}

	/** Returns true if a base configuration has been set. */
	public boolean hasBaseConfiguration() {
		// Only the name counts here: a configuration whose base is named but not yet loaded still
		// reports having a base.
		return !StringUtils.isEmpty(baseConfigurationName);
	}

	/**
	 * Create a new metric threshold group with given name and add it to this configuration. The newly created metric
	 * threshold group is returned. No validation takes place.
	 */
	public MetricThresholdGroup addMetricThresholdGroup(String metricThresholdGroupName) {
		MetricThresholdGroup group = new MetricThresholdGroup(metricThresholdGroupName);
		metricThresholdGroupList.add(group);
		return group;
	}

	/** Add given metric threshold group to this configuration. No validation takes place. */
	public void addMetricThresholdGroup(MetricThresholdGroup metricThresholdGroup) {
		metricThresholdGroupList.add(metricThresholdGroup);
	}

	/** Returns all metric threshold groups of this configuration. */
	protected List<MetricThresholdGroup> getMetricThresholdGroupsOfThisConfiguration() {
		// Returns the live backing list, so changes to it change this configuration directly.
		return metricThresholdGroupList;
	}

	/**
	 * This function depends on the state of the configuration and has different results depending on its configuration.
	 * If a base configuration has been set, all metric threshold groups of all base configurations, starting with the
	 * base base configuration and adding all specific groups / thresholds are going to be retrieved here. In case that
	 * there are duplicate thresholds within different metric threshold configurations in the inheritance hierarchy, the
	 * threshold of the more specific configuration wins.
	 * <p>
	 * If no base configuration is set, the direct threshold groups are returned. They can not be altered in any sense
	 * and are provided unmodifiable.
	 * <p>
	 * After modifying the returned list of metric threshold groups, make sure to call {@link #validateData()}.
	 * <p>
	 * See also: {@link #getMetricThresholdGroupsOfThisConfiguration()}
	 */
	public List<MetricThresholdGroup> computeTransitiveMetricThresholdGroups()
			throws MetricThresholdConfigurationException {
		// With a base, the result is a fresh mutable list of new group objects that holds copies
		// of the base's thresholds. Without one, it is a read-only view of the own groups, and
		// order hints are not applied.
		if (hasBaseConfiguration()) {
			List<MetricThresholdGroup> thresholdGroups = createMergedMetricThresholdGroups();
			applyOrderHints(thresholdGroups);
			return thresholdGroups;
		}
		return CollectionUtils.asUnmodifiable(getMetricThresholdGroupsOfThisConfiguration());
	}

	/**
	 * Creates a new evaluated configuration from the base configuration(s) with the same name and base configuration
	 * having the full metric threshold groups i.e. also the ones from base configuration(s). The method
	 * {@link #computeTransitiveMetricThresholdGroups()} is used for this computation. This method returns itself if
	 * there is no base configuration.
	 * <p>
	 * If there are duplicate thresholds and groups the outer definition wins.
	 */
	public MetricThresholdConfiguration createEvaluatedConfigurationFromBaseConfigurations()
			throws MetricThresholdConfigurationException {
		if (!hasBaseConfiguration()) {
			return this;
		}

		// Checked first because getBaseConfiguration() is empty when only the name is set, and the
		// get() below would then throw NoSuchElementException instead of a configuration
		// exception.
		verifyBaseConfigurationsLoaded();

		MetricThresholdConfiguration configuration = new MetricThresholdConfiguration(getName());
		// set base configuration overwrites the base configuration name in case
		// it was different
		configuration.setBaseConfiguration(getBaseConfiguration().get());

		configuration.metricThresholdGroupList.addAll(computeTransitiveMetricThresholdGroups());

		return configuration;
	}

	/**
	 * Create merged metric threshold groups from all metric threshold configurations in the configuration hierarchy of
	 * this configuration.
	 */
	private List<MetricThresholdGroup> createMergedMetricThresholdGroups() throws MetricThresholdConfigurationException {
		LinkedHashMap<String, LinkedHashMap<String, MetricThreshold>> groupNameToThresholdNameMap = collectThresholdsInHierarchy();

		// Now we can create the group instances.
		List<MetricThresholdGroup> result = new ArrayList<>();
		// Groups keep the order of their first appearance starting from the root. Example: the
		// root has group A with x, y and the child has A with y', z. The merged A is x, y', z,
		// because a replaced key keeps its original position in the LinkedHashMap.
		for (Map.Entry<String, LinkedHashMap<String, MetricThreshold>> entry : groupNameToThresholdNameMap.entrySet()) {
			MetricThresholdGroup group = new MetricThresholdGroup(entry.getKey());
			group.addMetricThresholds(entry.getValue().values());
			result.add(group);
		}
		return result;
	}

	/** Order the thresholds based on their order hints. */
	private static void applyOrderHints(List<MetricThresholdGroup> metricThresholdGroups) {
		// Runs after merging because the merged order follows root-first insertion, not the hints.
		metricThresholdGroups.forEach(group -> group.reorderThresholdsBasedOnOrderHints());
	}

	/**
	 * Traverses the groups and thresholds in the configuration hierarchy. Within each group, the thresholds are put
	 * into a mapping of their display names and the thresholds. The result is an ordered map of groups (which map each
	 * threshold by their threshold display name their thresholds).
	 */
	private LinkedHashMap<String, LinkedHashMap<String, MetricThreshold>> collectThresholdsInHierarchy()
			throws MetricThresholdConfigurationException {
		// Keys are kept in the order of their first insertion.
		LinkedHashMap<String, LinkedHashMap<String, MetricThreshold>> groupNameToThresholdNameMap = new LinkedHashMap<>();

		// The hierarchy lists this configuration first. Example: [this, base, baseOfBase] becomes
		// [baseOfBase, base, this], so puts from more specific configurations come last and win.
		List<MetricThresholdConfiguration> configurationHierarchy = getConfigurationHierarchy();
		// We iterate the configurations from root, since they should be
		// overwritten anyway
		Collections.reverse(configurationHierarchy);
		for (MetricThresholdConfiguration configuration : configurationHierarchy) {
			for (MetricThresholdGroup thresholdGroup : configuration.getMetricThresholdGroupsOfThisConfiguration()) {
				collectMetricThresholdsFromGroups(configuration, thresholdGroup, groupNameToThresholdNameMap);
			}
		}
		return groupNameToThresholdNameMap;
	}

	/** Collect the thresholds from the given group within a given configuration. */
	private void collectMetricThresholdsFromGroups(MetricThresholdConfiguration configuration,
			MetricThresholdGroup thresholdGroup, LinkedHashMap<String, LinkedHashMap<String, MetricThreshold>> groupNameToThresholdNameMap) {
		String groupName = thresholdGroup.getName();

		groupNameToThresholdNameMap.computeIfAbsent(groupName, name -> new LinkedHashMap<String, MetricThreshold>());

		LinkedHashMap<String, MetricThreshold> thresholdNameToThreshold = groupNameToThresholdNameMap.get(groupName);

		for (MetricThreshold threshold : thresholdGroup.getMetricThresholdList()) {
			// A later occurrence (lower hierarchy) overwrites the one in the
			// higher hierarchy!
			String displayName = threshold.getDisplayName();
			// Keyed by display name only. A duplicate display name within one configuration, or a
			// group name repeated in one configuration, also collapses here, with the later entry
			// winning silently.
			// A threshold taken from a base group is copied before it is marked, so the base's own
			// threshold stays unmarked. Thresholds of this configuration are never marked.
			if (configuration != this) {
				threshold = SerializationUtils.cloneBySerialization(threshold);
				threshold.setInheritedFrom(configuration);
			}
			thresholdNameToThreshold.put(displayName, threshold);
		}
	}

	/**
	 * Get the base configuration. In case that the given visitedConfigurations already contains the base configuration,
	 * a {@link MetricThresholdConfigurationException} is thrown as this would lead to a cycle. If not,
	 * <code>this</code> base configuration will be added to given visitedConfigurations.
	 */
	private Optional<MetricThresholdConfiguration> getBaseConfigurationWithCycleCheck(
			Set<MetricThresholdConfiguration> alreadyVisitedConfigurations) throws MetricThresholdConfigurationException {
		// Membership uses equals(), which compares names only, so two distinct configurations with
		// the same name are reported as a loop.
		if (getBaseConfiguration().isPresent()) {
			if (alreadyVisitedConfigurations.contains(getBaseConfiguration().get())) {
				throw new MetricThresholdConfigurationException(
						"Loop detected: " + getBaseConfiguration().get().getName());
			}
			alreadyVisitedConfigurations.add(getBaseConfiguration().get());
		}
		return getBaseConfiguration();
	}

	/**
	 * Creates the configuration hierarchy of this configuration including all base configurations.
	 */
	protected List<MetricThresholdConfiguration> getConfigurationHierarchy()
			throws MetricThresholdConfigurationException {
		// Without this check, a named but unloaded base would make the walk below stop early and
		// return a truncated hierarchy.
		verifyBaseConfigurationsLoaded();

		List<MetricThresholdConfiguration> configurationHierarchy = new ArrayList<>();
		// This configuration is not seeded into the set. A loop this → A → this is caught when A
		// is reached a second time.
		Set<MetricThresholdConfiguration> alreadyVisitedConfigurations = new HashSet<>();

		Optional<MetricThresholdConfiguration> currentConfiguration = Optional.of(this);

		while (currentConfiguration.isPresent()) {
			configurationHierarchy.add(currentConfiguration.get());

			currentConfiguration = currentConfiguration.get()
					.getBaseConfigurationWithCycleCheck(alreadyVisitedConfigurations);
		}
		return configurationHierarchy;
	}

	/** Find threshold by searching this configuration first and then in base configurations. */
	public Optional<MetricThreshold> findThreshold(String thresholdGroupName, String thresholdDisplayName)
			throws MetricThresholdConfigurationException {
		verifyBaseConfigurationsLoaded();

		return findThreshold(thresholdGroupName, thresholdDisplayName, new HashSet<>());
	}

	/**
	 * Find Threshold by searching this configuration starting at this configuration and adding checked configurations
	 * to {@code alreadyVisited} if not yet contained.
	 */
	private Optional<MetricThreshold> findThreshold(String thresholdGroupName, String thresholdDisplayName,
			Set<MetricThresholdConfiguration> alreadyVisited) throws MetricThresholdConfigurationException {

		Optional<MetricThreshold> threshold = findThresholdInThisConfiguration(thresholdGroupName,
				thresholdDisplayName);

		// The search stops at the most specific configuration holding both the group and the
		// display name. A group present here but lacking the threshold falls through to the base.
		if (!threshold.isPresent() && getBaseConfiguration().isPresent()) {
			// get() cannot fail here: the base is present, and the cycle check either throws or
			// returns that same base.
			return getBaseConfigurationWithCycleCheck(alreadyVisited).get().findThreshold(thresholdGroupName,
					thresholdDisplayName, alreadyVisited);
		}

		return threshold;
	}

	/**
	 * Find group by searching this configuration by group name. This method doesn't start searching at any base
	 * configuration, and only returns a present {@code Optional<MetricThresholdGroup>} if the threshold group resides
	 * directly in this metric threshold configuration.
	 */
	private java.util.Optional<MetricThresholdGroup> findGroupInThisConfiguration(String groupName) {
		CCSMAssert.isNotNull(groupName);
		// Only the first group with this name is searched. Merging, by contrast, combines all
		// same-named groups.
		return metricThresholdGroupList.stream().filter(group -> group.getName().equals(groupName)).findFirst();
	}

	/**
	 * Find a {@link MetricThreshold} by searching for a {@link MetricThresholdGroup} with name
	 * {@code thresholdGroupName} directly in this configuration and then searching for a {@link MetricThreshold} with
	 * display name {@code thresholdDisplayName}. This method only returns a filled optional if the
	 * {@link MetricThreshold} resides directly in this {@link MetricThresholdConfiguration}. This method doesn't search
	 * in any base configuration specified for this {@link MetricThresholdConfiguration}.
	 */
	protected Optional<MetricThreshold> findThresholdInThisConfiguration(String thresholdGroupName,
			String thresholdDisplayName) {
		Optional<MetricThresholdGroup> metricThresholdGroup = findGroupInThisConfiguration(thresholdGroupName);

		if (metricThresholdGroup.isPresent()) {
			return metricThresholdGroup.get().findThresholdByDisplayName(thresholdDisplayName);
		}
		return Optional.empty();
	}

	/** Adjust and then validate the data of this configuration. */
	public void adjustAndValidateData() throws MetricThresholdConfigurationException {
		// Adjusting first means validation sees the adjusted values.
		adjustData();
		validateData();
	}

	/** Just adjust all values of all thresholds. */
	protected void adjustData() {
		// Only this configuration's own groups are adjusted; inherited ones are left to their own
		// configuration.
		for (MetricThresholdGroup metricThresholdGroup : metricThresholdGroupList) {
			metricThresholdGroup.adjustValues();
		}
	}

	/** Just validate the combined data. */
	protected void validateData() throws MetricThresholdConfigurationException {
		// Runs first, and also verifies the loaded state, so a broken base chain fails before any
		// group is checked. Group validation covers only the own groups.
		checkForCycle();

		for (MetricThresholdGroup metricThresholdGroup : metricThresholdGroupList) {
			metricThresholdGroup.validate();
		}
	}

	/** Check whether there is a cycle by iterating over the base configurations. */
	protected void checkForCycle() throws MetricThresholdConfigurationException {
		verifyBaseConfigurationsLoaded();

		Set<MetricThresholdConfiguration> alreadyVisited = new HashSet<>();
		// Seeding with this catches a chain back to itself at the first step back. Example: this →
		// A → this adds A, then finds this already in the set.
		alreadyVisited.add(this);

		Optional<MetricThresholdConfiguration> inheritedConfiguration = getBaseConfigurationWithCycleCheck(
				alreadyVisited);
		while (inheritedConfiguration.isPresent()) {
			inheritedConfiguration = inheritedConfiguration.get().getBaseConfigurationWithCycleCheck(alreadyVisited);
		}
	}

	/**
	 * Checks whether the base configuration is available. Should be called before the base configuration is accessed.
	 */
	protected void verifyBaseConfigurationsLoaded() throws MetricThresholdConfigurationException {
		verifyBaseConfigurationsLoaded(new HashSet<>());
	}

	/**
	 * Checks whether the base configuration is available. Should be called before the base configuration is accessed.
	 */
	private void verifyBaseConfigurationsLoaded(Set<MetricThresholdConfiguration> alreadyVisited)
			throws MetricThresholdConfigurationException {
		if (!hasBaseConfiguration()) {
			return;
		}

		// Recursion ends at the first configuration without a base name. The cycle check keeps a
		// looping chain from recursing forever.
		if (getBaseConfiguration().isPresent()) {
			getBaseConfigurationWithCycleCheck(alreadyVisited).get().verifyBaseConfigurationsLoaded(alreadyVisited);
		} else {
			throw new MetricThresholdConfigurationException("Base configuration specified but not loaded");
		}
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// Identity is the name alone, matching equals(). The HashSet cycle checks rely on this,
		// and a null name throws here.
		return getName().hashCode();
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (obj instanceof MetricThresholdConfiguration) {
			MetricThresholdConfiguration otherConfiguration = (MetricThresholdConfiguration) obj;

			return getName().equals(otherConfiguration.getName());
		}

		return false;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// Only the name of the loaded base is printed, not its own chain.
		return "MetricThresholdConfiguration [name=" + getName() + ", baseConfiguration="
				+ getBaseConfiguration().map(MetricThresholdConfiguration::getName).orElse(null) + "]";
	}

}
