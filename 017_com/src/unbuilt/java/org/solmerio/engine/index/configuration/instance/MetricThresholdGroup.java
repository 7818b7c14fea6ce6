package org.solmerio.engine.index.configuration.instance;

import com.melnevo.core.analysis.configuration.index.model.MetricThresholdBase;

import com.melnevo.core.analysis.configuration.index.model.NamedConfigurableObjectBase;

import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.MetricThreshold;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * A metric threshold configuration consists of multiple groups which in turn contain multiple metric thresholds. A
 * metric threshold group has a name.
 */
@ExportToTypeScript
public class MetricThresholdGroup extends NamedConfigurableObjectBase {

	/** Serial Version UID. */
	private static final long serialVersionUID = 1;

	/** List of metric thresholds belonging to this group. */
	@JsonProperty("metricThresholdList")
	private final List<MetricThreshold> metricThresholdList = new ArrayList<>();

	/** Creates a new metric threshold group. */
	@JsonCreator
	public MetricThresholdGroup(@JsonProperty("name") String name) {
		super(name);
	}

	/** Returns all metric thresholds. */
	public UnmodifiableList<MetricThreshold> getMetricThresholdList() {
		// Read-only view; changes go through the add methods.
		return CollectionUtils.asUnmodifiable(metricThresholdList);
	}

	/** Create a new metric threshold for the given metric name and adds it to this metric threshold group. */
	public MetricThreshold addMetricThreshold(String metricName) {
		// Unlike the overload taking a threshold, this adds without checking display-name
		// uniqueness.
		MetricThreshold threshold = new MetricThreshold(metricName);
		metricThresholdList.add(threshold);

		return threshold;
	}

	/**
	 * Add given metric threshold to this metric threshold group. An exception will be thrown if a given metric
	 * threshold would overwrite the display name of an already added metric threshold, as this would lose the
	 * information from that threshold as each threshold is addressed by its display name.
	 */
	public void addMetricThreshold(MetricThreshold metricThreshold) throws MetricThresholdConfigurationException {
		// The check runs on a copy, so the group is unchanged when it throws.
		List<MetricThreshold> temp = new ArrayList<>(metricThresholdList);
		temp.add(metricThreshold);

		validateDisplayNamesUnique(temp);

		metricThresholdList.add(metricThreshold);
	}

	/** Add a collection of metric thresholds to this metric threshold group. */
	public void addMetricThresholds(Collection<MetricThreshold> metricThresholds) {
		// No uniqueness check. The merge path passes map values keyed by display name, which are
		// already distinct.
		metricThresholdList.addAll(metricThresholds);
	}

	/**
	 * Find the first metric threshold by the given display name in this metric threshold group. If there is no such
	 * metric threshold, the value is not present. This is used for example in
	 * {@link MetricThresholdConfiguration#findThreshold(String, String)} to retrieve the single threshold. (Since each
	 * threshold by the display name in a given configuration is unique, a right comparison can be made).
	 */
	public Optional<MetricThreshold> findThresholdByDisplayName(String displayName) {
		CCSMAssert.isNotNull(displayName);
		// Returns the first match. Duplicates can exist until validate() is called.
		return metricThresholdList.stream().filter(threshold -> threshold.getDisplayName().equals(displayName))
				.findFirst();
	}

	/**
	 * Invokes the validation of all {@link MetricThreshold}s in this group. If a given metric threshold group is
	 * incomplete, an exception is thrown.
	 */
	public void validate() throws MetricThresholdConfigurationException {
		// Every threshold is validated before uniqueness is checked; the first failure aborts.
		for (MetricThreshold metricThreshold : metricThresholdList) {
			metricThreshold.validate();
		}
		validateDisplayNamesUnique();
	}

	/** Makes sure every {@link MetricThreshold} of this group has a unique display name. */
	protected void validateDisplayNamesUnique() throws MetricThresholdConfigurationException {
		validateDisplayNamesUnique(metricThresholdList);
	}

	/**
	 * Makes sure every {@link MetricThreshold} in the group has a unique display name. Otherwise, an exception is
	 * thrown.
	 */
	protected void validateDisplayNamesUnique(List<MetricThreshold> metricThresholds)
			throws MetricThresholdConfigurationException {
		Set<String> displayNames = new HashSet<>();
		for (MetricThreshold metricThreshold : metricThresholds) {
			// A set does not add two equal elements..
			boolean added = displayNames.add(metricThreshold.getDisplayName());
			if (!added) {
				// Reports the second occurrence of the repeated display name.
				throw new MetricThresholdConfigurationException("The group '" + getName()
						+ "' contains a threshold with a non-unique display name: " + metricThreshold.getDisplayName());
			}
		}
	}

	/**
	 * Adjusts the values of all metric thresholds of this metric threshold group. See
	 * {@link MetricThresholdBase#adjustValues()} for more information.
	 */
	public void adjustValues() {
		metricThresholdList.forEach(MetricThresholdBase::adjustValues);
	}

	/**
	 * Uses {@link MetricThresholdHintBasedOrderer} to reorder the metric thresholds based on the order hints.
	 */
	public void reorderThresholdsBasedOnOrderHints() {
		// An empty list skips calling the orderer.
		if (metricThresholdList.isEmpty()) {
			return;
		}

		List<MetricThreshold> orderedThresholds = MetricThresholdHintBasedOrderer.order(metricThresholdList);

		// The contents are replaced in place, so the same list object, and any view over it, sees
		// the new order.
		metricThresholdList.clear();
		metricThresholdList.addAll(orderedThresholds);
	}
}
