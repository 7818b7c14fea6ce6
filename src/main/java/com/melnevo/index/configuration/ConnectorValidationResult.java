package com.melnevo.index.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;

import org.jspecify.annotations.NonNull;

/**
 * Returned from the validation endpoint in case the configuration validation was not successful.
 * <p>
 * The connector index identifies the connector the message belongs to.
 */
public class ConnectorValidationResult {

	/**
	 * Serialized to the validation endpoint's response alongside the connector index.
	 */
	@JsonProperty
	private final @NonNull String message;
	@JsonProperty
	private final int connectorIndex;

	/**
	 * Private; instances are created only through from.
	 */
	private ConnectorValidationResult(@JsonProperty @NonNull String message, @JsonProperty int connectorIndex) {
		this.message = message;
		this.connectorIndex = connectorIndex;
	}

	public static ConnectorValidationResult from(ProjectConfigurationException e, int connectorIndex) {
		// Carries the exception message over; the connector index is passed in by the caller to
		// tell which connector failed.
		return new ConnectorValidationResult(e.getMessage(), connectorIndex);
	}
}
