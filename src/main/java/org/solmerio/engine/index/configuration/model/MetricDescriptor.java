package org.solmerio.engine.index.configuration.model;

import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed.EConfigVisibility;
import com.melnevo.core.analysis.configuration.model.option.BooleanOptionDescriptor;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Describes a metric that can be switched on or off per project.
 */
@ExportToTypeScript
public class MetricDescriptor extends ConfigurationItemBase {

	@JsonProperty("metricEnabled")
	private boolean metricEnabled;

	/**
	 * Creates a new metric descriptor with the given name and description.
	 */
	public MetricDescriptor(String name, String description) {
		// Metrics are enabled unless stated otherwise.
		this(name, description, true);
	}
	
	/**
	 * Creates a new metric descriptor with the given name, description and
	 * enablement.
	 */
	public MetricDescriptor(String name, String description, boolean metricEnabled) {
		this(name, description, metricEnabled, EConfigVisibility.DEFAULT);
	}

	/**
	 * Creates a new metric descriptor with the given name, description,
	 * enablement and visibility.
	 */
	public MetricDescriptor(String name, String description, boolean metricEnabled, EConfigVisibility visibility) {
		super(name, description, visibility);
		this.metricEnabled = metricEnabled;
	}

	@Override
	public boolean requiredToolPresent(Set<EAnalysisTool> availableTools) {
		// Returns true regardless of the given tools.
		return true; // metrics are available for all code inputs
	}

	/** Returns whether this metric is enabled */
	public boolean isMetricEnabled() {
		return metricEnabled;
	}

	@Override
	public void setValue(String optionValue, CodeScopeName codeScopeName) throws ProjectConfigurationException {
		// Parsing errors are reported by parseBoolean with the metric name.
		metricEnabled = BooleanOptionDescriptor.parseBoolean(optionValue, getName());
	}

	@Override
	public boolean isActive() {
		return metricEnabled;
	}

	/** Returns a copy (not attached to a configuration), used as the descriptor of another code scope. */
	/* package */ MetricDescriptor copy() {
		return new MetricDescriptor(getName(), getDescription(), metricEnabled, getVisibility());
	}

}
