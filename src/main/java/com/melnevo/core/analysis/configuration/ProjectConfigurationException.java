package com.melnevo.core.analysis.configuration;

import java.io.Serial;
import java.util.Collection;

import org.jspecify.annotations.Nullable;

/**
 * Signals an invalid project configuration (or analysis profile). It may name the index of the faulty connector in
 * the project's connector list and the code scope settings that conflict.
 */
public class ProjectConfigurationException extends Exception {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Index of the faulty connector in the project configuration, if known. */
	private final @Nullable Integer connectorIndex;

	/** The conflicting code scope settings, if any. */
	private final @Nullable Collection<CodeScopeValidationViolation> codeScopeViolations;

	/** Constructor. */
	public ProjectConfigurationException(String message) {
		this(message, (Throwable) null);
	}

	/** Constructor. */
	public ProjectConfigurationException(Throwable cause) {
		this(cause.getMessage(), cause);
	}

	/** Constructor. */
	public ProjectConfigurationException(String message, @Nullable Throwable cause) {
		super(message, cause);
		this.connectorIndex = null;
		this.codeScopeViolations = null;
	}

	/** Constructor for an invalid connector at the given index of the connector list. */
	public ProjectConfigurationException(ConnectorValidationException cause, @Nullable Integer connectorIndex) {
		super(cause.getMessage(), cause);
		this.connectorIndex = connectorIndex;
		this.codeScopeViolations = null;
	}

	/** Constructor for conflicting code scope settings. */
	public ProjectConfigurationException(String message, Collection<CodeScopeValidationViolation> codeScopeViolations) {
		super(message);
		this.connectorIndex = null;
		this.codeScopeViolations = codeScopeViolations;
	}

	/** Returns the index of the faulty connector in the project configuration, or null if unknown. */
	public @Nullable Integer getConnectorIndex() {
		return connectorIndex;
	}

	/** Returns the conflicting code scope settings, or null if there are none. */
	public @Nullable Collection<CodeScopeValidationViolation> getCodeScopeViolations() {
		return codeScopeViolations;
	}
}
