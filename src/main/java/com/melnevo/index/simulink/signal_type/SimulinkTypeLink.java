package com.melnevo.index.simulink.signal_type;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.simulink.model.SimulinkBlock;

/**
 * Links the type of a block that inherits its type automatically to the type of another block: a type resolved for
 * the one also holds for the other.
 *
 * @param block
 *            the linked block
 * @param portIndex
 *            the output port of the linked block, {@code null} for blocks without output ports
 */
public record SimulinkTypeLink(SimulinkBlock block, @Nullable String portIndex) {
}
