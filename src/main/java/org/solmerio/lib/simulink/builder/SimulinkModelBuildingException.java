package org.solmerio.lib.simulink.builder;

import java.io.Serial;

/** Thrown if a Simulink model or data dictionary file cannot be read. */
public class SimulinkModelBuildingException extends Exception {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public SimulinkModelBuildingException(String message) {
		super(message);
	}

	/** Constructor. */
	public SimulinkModelBuildingException(String message, Throwable cause) {
		super(message, cause);
	}
}
