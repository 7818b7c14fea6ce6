package com.melnevo.core.analysis.configuration;

import java.io.Serial;

/**
 * Signals that the settings of a connector are invalid, e.g. a malformed URL or unknown credentials; a kind of
 * invalid project configuration.
 */
public class ConnectorValidationException extends ProjectConfigurationException {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ConnectorValidationException(String message) {
		super(message);
	}

	/** Constructor. */
	public ConnectorValidationException(Throwable cause) {
		super(cause.getMessage(), cause);
	}

	/** Constructor. */
	public ConnectorValidationException(String message, Throwable cause) {
		super(message, cause);
	}
}
