package com.melnevo.index.simulink;

import org.solmerio.lib.simulink.model.SimulinkBlock;

/**
 * An output port of a block, given by the block and the port index; used as key for the data types of signals.
 *
 * @param block
 *            the block
 * @param portIndex
 *            the index of the port
 */
public record SimulinkBlockPort(SimulinkBlock block, String portIndex) {
}
