/*
 * Holds a named group of metric thresholds whose display names must be unique within the group.
 * addMetricThreshold checks uniqueness on a copy before changing the list. validate checks each
 * threshold and then uniqueness. adjustValues lets each threshold adjust its own values, and the
 * owning configuration calls it before validate.
 */
package com.melnevo.core.analysis.configuration.index.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.TestOnly;

/**
 * Pojo that describes a threshold group consisting of
 * {@link MetricThreshold}s.
 */
@IndexValueClass(containedInBackup = true)
public class MetricThresholdGroup extends NamedConfigurableObjectBase {

	private static final long serialVersionUID = 1L;

	/**
	 * Insertion order is kept; findThresholdByDisplayName returns the first match.
	 */
	@JsonProperty("metricThresholdList")
	private final List<MetricThreshold> metricThresholdList = new ArrayList<>();

	@JsonCreator
	public MetricThresholdGroup(@JsonProperty("name") String name) {
		super(name);
	}

	public MetricThresholdGroup(String name, List<MetricThreshold> metricThresholds) {
		super(name);
		this.metricThresholdList.addAll(metricThresholds);
	}

	public UnmodifiableList<MetricThreshold> getMetricThresholdList() {
		// Readers get an unmodifiable view and cannot change the list.
		return CollectionUtils.asUnmodifiable(metricThresholdList);
	}

	@TestOnly
	public MetricThreshold addMetricThreshold(String metricName) {
		// Appends without the display-name check done by the other overload.
		MetricThreshold threshold = new MetricThreshold(metricName);
		metricThresholdList.add(threshold);
		return threshold;
	}

	/**
	 * Add a metric threshold. Throws an exception if the threshold cannot be added,
	 * for example a threshold with the same displayname is already present.
	 * 
	 * @param metricThreshold
	 *            The threshold to add to the config.
	 */
	public void addMetricThreshold(MetricThreshold metricThreshold) throws MetricThresholdConfigurationException {
		// Checks a copy that includes the new threshold, so a duplicate throws and leaves the real
		// list unchanged.
		List<MetricThreshold> temp = new ArrayList<>(metricThresholdList);
		temp.add(metricThreshold);
		validateDisplayNamesUnique(temp);
		metricThresholdList.add(metricThreshold);
	}

	public Optional<MetricThreshold> findThresholdByDisplayName(String displayName) {
		CCSMAssert.isNotNull(displayName);
		// Display names are compared exactly, with case counting.
		return metricThresholdList.stream().filter(threshold -> threshold.getDisplayName().equals(displayName))
				.findFirst();
	}

	public void validate() throws MetricThresholdConfigurationException {
		// Each threshold's own check runs before the uniqueness check, and the first exception
		// ends validation.
		for (MetricThreshold metricThreshold : metricThresholdList) {
			metricThreshold.validate();
		}
		validateDisplayNamesUnique();
	}

	protected void validateDisplayNamesUnique() throws MetricThresholdConfigurationException {
		validateDisplayNamesUnique(metricThresholdList);
	}

	private void validateDisplayNamesUnique(List<MetricThreshold> metricThresholds)
			throws MetricThresholdConfigurationException {
		// HashSet.add returns false for a name already seen: for display names A, B, A, the third
		// entry throws and names A.
		Set<String> displayNames = new HashSet<>();
		for (MetricThreshold metricThreshold : metricThresholds) {
			boolean added = displayNames.add(metricThreshold.getDisplayName());
			if (!added) {
				throw new MetricThresholdConfigurationException("The group '" + getName()
						+ "' contains a threshold with a non-unique display name: " + metricThreshold.getDisplayName());
			}
		}
	}

	public void adjustValues() {
		// Adjusts each threshold in place and validates nothing.
		metricThresholdList.forEach(MetricThresholdBase::adjustValues);
	}
}
