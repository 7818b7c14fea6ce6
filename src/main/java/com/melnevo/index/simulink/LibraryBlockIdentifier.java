package com.melnevo.index.simulink;

import java.util.Map;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;

import com.melnevo.index.simulink.signal_type.SimulinkPropagationUtils;

/**
 * Identifies a library block (or referenced model) together with the data types entering it. A block resolved once
 * for a combination of input types needs not be resolved again for the same combination.
 *
 * @param uniformPath
 *            the path of the model containing the block
 * @param blockId
 *            the id of the block
 * @param inputSignature
 *            the canonical signature of the input data types
 */
public record LibraryBlockIdentifier(String uniformPath, String blockId, String inputSignature) {

	/** Creates the identifier for a referenced model as a whole. */
	public static LibraryBlockIdentifier of(SimulinkModel model, Map<SimulinkBlockPort, String> inputDataTypes) {
		return of(model, model, inputDataTypes);
	}

	/** Creates the identifier for a block of a model. */
	public static LibraryBlockIdentifier of(SimulinkModel model, SimulinkBlock block,
			Map<SimulinkBlockPort, String> inputDataTypes) {
		return new LibraryBlockIdentifier(model.getUniformPath(), block.getId(),
				SimulinkPropagationUtils.canonicalInputSignature(inputDataTypes));
	}
}
