package org.solmerio.engine.index.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/** The state of one connector (e.g. a repository connection) of a project: whether its last update worked. */
@IndexValueClass(containedInBackup = true)
@ExportToTypeScript
public class ProjectConnectorStatus implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The identifier of the connector. */
	@JsonProperty("connectorIdentifier")
	private final String connectorIdentifier;

	/** The status. */
	@JsonProperty("status")
	private final EConnectorStatus status;

	/** When the connector last updated successfully (ms since 1970, 0 if never). */
	@JsonProperty("lastSuccess")
	private final long lastSuccess;

	/** When the connector last tried to update (ms since 1970). */
	@JsonProperty("lastAttempt")
	private final long lastAttempt;

	/** A message explaining the status, e.g. the error. */
	@JsonProperty("message")
	private final @Nullable String message;

	/** Constructor. */
	@JsonCreator
	public ProjectConnectorStatus(@JsonProperty("connectorIdentifier") String connectorIdentifier,
			@JsonProperty("status") EConnectorStatus status, @JsonProperty("lastSuccess") long lastSuccess,
			@JsonProperty("lastAttempt") long lastAttempt, @JsonProperty("message") @Nullable String message) {
		this.connectorIdentifier = connectorIdentifier;
		this.status = status;
		this.lastSuccess = lastSuccess;
		this.lastAttempt = lastAttempt;
		this.message = message;
	}

	/** Returns the identifier of the connector. */
	public String getConnectorIdentifier() {
		return connectorIdentifier;
	}

	/** Returns the status. */
	public EConnectorStatus getStatus() {
		return status;
	}

	/** Returns when the connector last updated successfully (ms since 1970, 0 if never). */
	public long getLastSuccess() {
		return lastSuccess;
	}

	/** Returns when the connector last tried to update (ms since 1970). */
	public long getLastAttempt() {
		return lastAttempt;
	}

	/** Returns the message explaining the status. */
	public @Nullable String getMessage() {
		return message;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return connectorIdentifier + ": " + status + (message == null ? "" : " (" + message + ")");
	}

	/** The states a connector can be in. */
	@ExportToTypeScript
	public enum EConnectorStatus {

		/** The connector has not updated yet. */
		INIT,

		/** The last update worked. */
		HEALTHY,

		/** The last update worked, but with problems. */
		WARNING,

		/** The last update failed. */
		ERROR,

		/** The state is not known. */
		UNKNOWN
	}
}
