package org.solmerio.engine.index.configuration.model;

import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Descriptor for an analysis group. This descriptor is a logical grouping of a set of
 * {@link AnalysisConfigurationBase} configurations.
 */
@ExportToTypeScript
public class AnalysisGroupDescriptor {

  /** The name of the group, used as display name for users */
  @JsonProperty("name")
  private final String name;

  /** Map of all ConfigItems. This map is used to index items by name. */
  @XStreamOmitField
  @JsonIgnore
  private final Map<String, ConfigurationItemBase> configItemsByName = new HashMap<>();

  /** ConfigItems in the order as they occur in the descriptor */
  @JsonProperty("configItems")
  private final List<ConfigurationItemBase> configItems = new ArrayList<>();

  /**
   * List of checks for which there exists no "XXXCheckConfig" in this group
   */
  @JsonProperty("unconfiguredChecks")
  private List<String> unconfiguredChecks = new ArrayList<>();

  /** Flag that can be used to set the registration of this group */
  @JsonProperty("registered")
  private boolean registered = false;

  /** Constructor */
	public AnalysisGroupDescriptor(String name, ConfigurationItemBase... items) {
    this.name = name;
    // Items go through add so the duplicate-name check also applies to items given at
    // construction.
    for (ConfigurationItemBase item : items) {
      add(item);
    }
  }

  /** Returns the name of the group */
  public String getName() {
    return name;
  }

  /** Adds a config item at the end. */
  public void add(ConfigurationItemBase item) {
    String name = item.getName();
    // Item names must be unique within a group, because the name map and the ordered list must
    // describe the same items; a duplicate fails the assertion before either is changed.
    CCSMAssert.isFalse(configItemsByName.containsKey(name), "Duplicate config item " +
        '"' + name + '"' + " in analysis group " + '"' + getName() + '"');
    configItemsByName.put(name, item);
    configItems.add(item);
  }

  /** Inserts a config item at the given position. */
  public void insert(ConfigurationItemBase item, int index) {
    String name = item.getName();
    CCSMAssert.isFalse(configItemsByName.containsKey(name), "Duplicate config item " +
        '"' + name + '"' + " in analysis group " + '"' + getName() + '"');
    configItemsByName.put(name, item);
    configItems.add(index, item);
  }

  /** Removes the given {@link ConfigurationItemBase}s. */
  public void removeItems(List<ConfigurationItemBase> itemsToRemove) {
    // Both the list and the name map are updated so that lookups by name and the ordered view stay
    // consistent.
    configItems.removeAll(itemsToRemove);
    configItemsByName.keySet()
        .removeAll(itemsToRemove.stream().map(ConfigurationItemBase::getName).collect(Collectors.toList()));
  }

  /** Returns the config items in the order used at construction. */
  public UnmodifiableList<ConfigurationItemBase> getConfigurationItems() {
    return CollectionUtils.asUnmodifiable(configItems);
  }

  /** Returns ConfigItem with the given name or null if no such item is present. */
  public ConfigurationItemBase getConfigurationItem(String name) {
    return configItemsByName.get(name);
  }

  /** Returns all analysis configurations of this group whose required tools are present. */
  public Collection<AnalysisConfigurationBase> getReferencedConfigurations(Set<EAnalysisTool> tools)
      throws ProjectConfigurationException {
    Set<AnalysisConfigurationBase> configurations = new IdentityHashSet<>();
    // Iterates the name map, so the result does not follow descriptor order; the identity set
    // keeps one entry for a configuration shared by several items.
    for (ConfigurationItemBase configItem : configItemsByName.values()) {
      // Option descriptors always report their tool as present, so only other item kinds are
      // filtered by the tool set.
      if (!configItem.requiredToolPresent(tools)) {
        continue;
      }
      ConfigurationBase configuration = configItem.getConfiguration();
      if (configuration instanceof AnalysisConfigurationBase) {
        configurations.add((AnalysisConfigurationBase) configuration);
      } else {
        // Every item that passes the tool check must belong to an analysis configuration; a single
        // other kind fails the whole call.
        throw new ProjectConfigurationException("Config item returned non-analysis configuration!");
      }
    }
    return configurations;
  }

  /** Indicates whether there is a registered assessment on this group */
  /* package */
  boolean isRegistered() {
    return registered;
  }

  /** Sets that this group is part of a registration */
  public void setRegistered() {
    // Registration is one-way; there is no way to clear the flag again.
    this.registered = true;
  }

  /** Adds a check to the list of checks without a configuration */
  public void addUnconfiguredCheck(String checkReadableName) {
    unconfiguredChecks.add(checkReadableName);
  }

  /**
   * Returns a list of checks with registered analysis tool but without a "CheckConfig"
   */
  public List<String> getUnconfiguredChecks() {
    return CollectionUtils.asUnmodifiable(unconfiguredChecks);
  }

  /** Return true if one of the config items is active. */
  public boolean isActive() {
    // Option descriptors are never active, so only the other items decide; an empty group is
    // inactive.
    return configItems.stream().anyMatch(ConfigurationItemBase::isActive);
  }

  /** {@inheritDoc} */
  @Override
  public String toString() {
    return name;
  }
}
