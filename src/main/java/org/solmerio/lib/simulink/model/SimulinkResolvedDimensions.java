package org.solmerio.lib.simulink.model;

import java.io.Serial;

/** The resolved dimensions of the signals of a model, e.g. "1" or "[2 3]", by block and output port. */
public class SimulinkResolvedDimensions extends SimulinkResolvedInformation {

	@Serial
	private static final long serialVersionUID = 1L;
}
