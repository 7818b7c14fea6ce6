/*
 * Holds a named list of metric threshold groups that is stored in the threshold index. Callers add
 * groups, look up a threshold by group name and display name, and call adjustAndValidateData,
 * which first lets each group adjust its thresholds and then validates each group. Equality and
 * hashing use only the name.
 */
package com.melnevo.core.analysis.configuration.index.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.TestOnly;

/**
 * Pojo that represents multiple {@link MetricThresholdGroup}.
 */
@IndexValueClass(containedInBackup = true)
public class MetricThresholdConfiguration extends NamedConfigurableObjectBase {

	private static final long serialVersionUID = 1L;

	/**
	 * Insertion order is kept; lookups and validation walk the groups in this order.
	 */
	@JsonProperty("metricThresholdGroupList")
	private final List<MetricThresholdGroup> metricThresholdGroupList = new ArrayList<>();

	@JsonCreator
	public MetricThresholdConfiguration(@JsonProperty("name") String name) {
		super(name);
	}

	/**
	 * Copies the given groups into this object's own list, so adding to the argument later does
	 * not change it.
	 */
	public MetricThresholdConfiguration(String name, List<MetricThresholdGroup> groups) {
		this(name);
		this.metricThresholdGroupList.addAll(groups);
	}

	@TestOnly
	public MetricThresholdGroup addMetricThresholdGroup(String metricThresholdGroupName) {
		// Appends a new empty group without checking whether the name is already used.
		MetricThresholdGroup group = new MetricThresholdGroup(metricThresholdGroupName);
		metricThresholdGroupList.add(group);
		return group;
	}

	/**
	 * Add a metric threshold group.
	 */
	public void addMetricThresholdGroup(MetricThresholdGroup metricThresholdGroup) {
		metricThresholdGroupList.add(metricThresholdGroup);
	}

	public List<MetricThresholdGroup> getMetricThresholdGroups() {
		// Returns the field itself, so changes made by the caller change this configuration.
		return metricThresholdGroupList;
	}

	/**
	 * Finds a threshold in the threshold group by its displayname.
	 *
	 * @param thresholdGroupName
	 *            The name of the group in which to search.
	 * @param thresholdDisplayName
	 *            The displayname of the threshold.
	 */
	public Optional<MetricThreshold> findThreshold(String thresholdGroupName, String thresholdDisplayName) {
		// Yields empty both when no group has the name and when the group has no threshold with
		// that display name.
		Optional<MetricThresholdGroup> metricThresholdGroup = findGroup(thresholdGroupName);
		if (metricThresholdGroup.isPresent()) {
			return metricThresholdGroup.get().findThresholdByDisplayName(thresholdDisplayName);
		}
		return Optional.empty();
	}

	private Optional<MetricThresholdGroup> findGroup(String groupName) {
		CCSMAssert.isNotNull(groupName);
		// When two groups share a name, only the first in list order is searched.
		return metricThresholdGroupList.stream().filter(group -> group.getName().equals(groupName)).findFirst();
	}

	/**
	 * Adjust the data and then validate it
	 */
	public void adjustAndValidateData() throws MetricThresholdConfigurationException {
		// Adjusting runs first so validation checks the adjusted values; the first failing group
		// stops the loop.
		adjustData();
		validateData();
	}

	private void adjustData() {
		for (MetricThresholdGroup metricThresholdGroup : metricThresholdGroupList) {
			metricThresholdGroup.adjustValues();
		}
	}

	private void validateData() throws MetricThresholdConfigurationException {
		for (MetricThresholdGroup metricThresholdGroup : metricThresholdGroupList) {
			metricThresholdGroup.validate();
		}
	}

	@Override
	public int hashCode() {
		// Must match equals, which compares names only.
		return getName().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (obj instanceof MetricThresholdConfiguration) {
			MetricThresholdConfiguration otherConfiguration = (MetricThresholdConfiguration) obj;
			// Two configurations named "default" are equal even when their groups differ.
			return this.getName().equals(otherConfiguration.getName());
		}

		return false;
	}

	@Override
	public String toString() {
		return "MetricThresholdConfiguration [name=" + getName() + "]";
	}
}
