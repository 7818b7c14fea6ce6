package org.solmerio.engine.index.configuration.model;

import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for descriptors of connectors (commit/revision/clone detections,
 * issue tracker connections, etc.)
 */
public abstract class ConnectorDescriptorBase extends ConfigurationBase
		implements Comparable<ConnectorDescriptorBase> {

	/** Tooltip hint explaining that lines starting with '##' are ignored. */
	protected static final String COMMENTS_TOOLTIP = "\nLines starting with '##' are ignored.";

	/** The type of the connector */
	public final EConnectorType connectorType;

	/** The enum entry describing this concrete connector */
	public final IConnectorEnum<?> connectorEnum;

	/** Option descriptions by their names */
	@JsonIgnore
	@XStreamOmitField
	private final Map<String, ConfigOptionDescriptorBase> optionByName = new HashMap<>();

	/** The ID of the project this configuration belongs to. */
	private String projectId;

	/** Constructor. */
	protected ConnectorDescriptorBase(IConnectorEnum<?> connectorEnum,
			EConnectorType connectorType) {
		this.connectorType = connectorType;
		this.connectorEnum = connectorEnum;
	}

	/** Returns the readable name of the connector. */
	public String getName() {
		return connectorEnum.getReadableName();
	}

	/** Returns the type of the connector. */
	public EConnectorType getConnectorType() {
		return connectorType;
	}

	/** Returns the description of the connector. */
	public String getDescription() {
		return connectorEnum.getDescription();
	}

	/** Returns the url of the connectors website. */
	public String getUrl() {
		return connectorEnum.getWebsiteUrl();
	}

	/** Returns the logo url for the connector. */
	public String getLogoUrl() {
		return connectorEnum.getLogoUrl();
	}

	/** {@inheritDoc} */
	@Override
	protected void addOption(ConfigOptionDescriptorBase option) {
		super.addOption(option);
		// The map is keyed by option name, so a later option with the same name replaces the
		// earlier one here while the superclass still receives both.
		optionByName.put(option.getName(), option);
	}

	/** Returns the config option by a given name or <code>null</code>. */
	public ConfigOptionDescriptorBase getOptionByName(String name) {
		// Lookup is exact and case sensitive; an unknown name yields null rather than an
		// exception.
		return optionByName.get(name);
	}

	/** Adding metrics on general connectors is not supported. */
	@Override
	protected void addMetricDescriptor(MetricDescriptor metric) {
		// Connectors reject metrics outright, so any subclass or caller that adds one fails at
		// runtime rather than being silently ignored.
		throw new UnsupportedOperationException(
				"Connectors may not have metrics!");
	}

	/** Adding findings on general connectors is not supported. */
	@Override
	protected void addFindingDescriptor(FindingDescriptor finding) {
		throw new UnsupportedOperationException(
				"Connectors may not have findings!");
	}

	/** Compares the connector descriptors by their names. */
	@Override
	public int compareTo(ConnectorDescriptorBase other) {
		// Ordering follows the readable name from the connector enum, using case sensitive String
		// order, so "Zeta" sorts before "alpha".
		return getName().compareTo(other.getName());
	}

	/**
	 * Throws if the given list is empty.
	 */
	protected void checkNotEmpty(List<String> list, String name)
			throws ProjectConfigurationException {
		// A null list is not handled and would throw a NullPointerException rather than a
		// configuration error.
		if (list.isEmpty()) {
			throw new ProjectConfigurationException("Error: list " + name
					+ getFormattedErrorLocation() + " may not be empty!");
		}
	}

	/**
	 * Throws if the given string is <code>null</code> or empty.
	 */
	protected void checkNotEmpty(String value, String name)
			throws ProjectConfigurationException {
		// Both null and "" are rejected; a string of only spaces passes.
		if (StringUtils.isEmpty(value)) {
			throw new ProjectConfigurationException("Error: value " + name
					+ getFormattedErrorLocation() + " may not be empty!");
		}
	}

	/** Throws if the value is negative */
	protected void checkNonNegative(double value, String name)
			throws ProjectConfigurationException {
		// Zero is accepted; NaN also passes because comparisons with NaN are false.
		if (value < 0) {
			throw new ProjectConfigurationException("Error: value " + name
					+ getFormattedErrorLocation() + " may not be negative!");
		}
	}

	/**
	 * Returns the error location prefixed with " in " or an empty string if the
	 * error location is null or empty.
	 */
	private String getFormattedErrorLocation() {
		String errorLocation = getErrorLocation();
		// Example: location "line 5" gives " in line 5", so the message reads "Error: value x in
		// line 5 may not be empty!"; null or "" adds nothing.
		if (StringUtils.isEmpty(errorLocation)) {
			return "";
		}
		return " in " + errorLocation;
	}

	/**
	 * Returns the location in the config file where the error was triggered.
	 * May or may not be null. If not, it will be included in the error message.
	 */
	protected String getErrorLocation() {
		// The default supplies no location; subclasses override to point into the config file.
		return null;
	}

	/** Performs validation of the connector description */
	public abstract void validate()
			throws ConnectorValidationException;

	/**
	 * Stores configuration data which should be persistent.
	 */
	public abstract void storeConfigurationData(
			SchemaAwareStorageSystem projectStorageSystem)
					throws StorageException;

	/**
	 * Removes configuration data corresponding to the given uri.
	 */
	public abstract void deleteConfigurationData(
			SchemaAwareStorageSystem projectStorageSystem, String uri)
					throws StorageException;
	
	/** Returns the project ID. */
	public String getProjectId() {
		return projectId;
	}

	/** Sets the project ID. */
	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	/** Sets the project ID. */
	public void setProjectId(IProjectId projectId) {
		setProjectId(projectId.toString());
	}
}
