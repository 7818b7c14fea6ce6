package com.melnevo.migration.project_configuration;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * A project configuration as read by migrations of the project configuration file format: the connectors are read as
 * {@link ConnectorConfiguration}s, all other properties are kept as they are, so that a migration changes only what
 * it touches.
 */
public class ProjectConfigurationHolder {

	/** The (mutable) connectors of the project; the migrations of older versions access them directly. */
	@JsonProperty("connectors")
	public final List<ConnectorConfiguration> connectors = new ArrayList<>();

	/** All other properties of the configuration by name. */
	private final Map<String, @Nullable Object> additionalProperties = new LinkedHashMap<>();

	/** Returns the (mutable) connectors of the project. */
	public List<ConnectorConfiguration> getConnectors() {
		return connectors;
	}

	/** Returns a new list of the connectors whose type has the given name. */
	public List<ConnectorConfiguration> getConnectorsByName(String connectorTypeName) {
		List<ConnectorConfiguration> result = new ArrayList<>();
		for (ConnectorConfiguration connector : connectors) {
			if (connectorTypeName.equals(connector.getRawType())) {
				result.add(connector);
			}
		}
		return result;
	}

	/** Returns the (mutable) properties of the configuration other than the connectors. */
	@JsonAnyGetter
	public Map<String, @Nullable Object> getAdditionalProperties() {
		return additionalProperties;
	}

	/** Sets a property of the configuration other than the connectors. */
	@JsonAnySetter
	public void setAdditionalProperty(String name, @Nullable Object value) {
		additionalProperties.put(name, value);
	}
}
