package org.solmerio.lib.simulink.model;

/**
 * Base class of the ports of a block. A port is identified by its index, which is the port number (e.g. "1") or the
 * name of a special port (e.g. "enable", "trigger", "ifaction").
 */
public abstract class SimulinkPortBase extends ParameterizedElement {

	/** The block the port belongs to. */
	private final SimulinkBlock block;

	/** The port number or name of the special port. */
	private final String index;

	/** Constructor. */
	protected SimulinkPortBase(SimulinkBlock block, String index) {
		this.block = block;
		this.index = index;
	}

	/** Returns the block the port belongs to. */
	public SimulinkBlock getBlock() {
		return block;
	}

	/** Returns the port number or name of the special port. */
	public String getIndex() {
		return index;
	}

	/** Returns whether any line is connected to the port. */
	public abstract boolean isConnected();

	/** Returns the kind of port ("in" or "out") used in qualified names. */
	protected abstract String getKind();

	@Override
	public String buildQualifiedName() {
		return block.getId() + ":" + getKind() + ":" + index;
	}
}
