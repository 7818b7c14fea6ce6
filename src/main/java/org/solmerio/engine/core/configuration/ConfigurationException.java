package org.solmerio.engine.core.configuration;

/** Thrown if the configuration of the server is invalid. */
public class ConfigurationException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ConfigurationException(String message) {
		super(message);
	}

	/** Constructor. */
	public ConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
