package com.melnevo.core.analysis.configuration.index.model;

import java.io.Serial;

/**
 * Signals that a metric threshold configuration is invalid, e.g. has overlapping dates or a cycle of base configurations.
 */
public class MetricThresholdConfigurationException extends Exception {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public MetricThresholdConfigurationException(String message) {
		super(message);
	}

	/** Constructor. */
	public MetricThresholdConfigurationException(Throwable cause) {
		super(cause.getMessage(), cause);
	}

	/** Constructor. */
	public MetricThresholdConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
