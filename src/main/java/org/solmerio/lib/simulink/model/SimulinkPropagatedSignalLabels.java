package org.solmerio.lib.simulink.model;

import java.io.Serial;

import org.jspecify.annotations.Nullable;

/**
 * The labels of the signals of a model by block and output port, including labels that are propagated through
 * blocks that pass signals on unchanged (e.g. Goto/From pairs or subsystem ports).
 */
public class SimulinkPropagatedSignalLabels extends SimulinkResolvedInformation {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Returns the label of the signal leaving the given output port or {@code null}. */
	public @Nullable String getSignalLabel(SimulinkBlock block, String portIndex) {
		return getResolvedOutputInformationForBlock(block, portIndex);
	}
}
