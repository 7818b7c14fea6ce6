package org.solmerio.lib.simulink.model;

import org.jspecify.annotations.Nullable;

/**
 * A signal line from an output port to an input port. A line that branches in the model file is represented by one
 * line per destination. Unconnected ends are {@code null}.
 */
public class SimulinkLine extends ParameterizedElement {

	/** The block whose system contains the line. */
	private final SimulinkBlock container;

	/** The port the line starts at. */
	private final @Nullable SimulinkOutPort srcPort;

	/** The port the line ends at. */
	private final @Nullable SimulinkInPort dstPort;

	/** Constructor; connects the line to its ports and adds it to the container. */
	public SimulinkLine(SimulinkBlock container, @Nullable SimulinkOutPort srcPort, @Nullable SimulinkInPort dstPort) {
		this.container = container;
		this.srcPort = srcPort;
		this.dstPort = dstPort;
		if (srcPort != null) {
			srcPort.addLine(this);
		}
		if (dstPort != null) {
			dstPort.setLine(this);
		}
		container.addLine(this);
	}

	/** Returns the block whose system contains the line. */
	public SimulinkBlock getContainer() {
		return container;
	}

	/** Returns the port the line starts at or {@code null}. */
	public @Nullable SimulinkOutPort getSrcPort() {
		return srcPort;
	}

	/** Returns the port the line ends at or {@code null}. */
	public @Nullable SimulinkInPort getDstPort() {
		return dstPort;
	}

	/** Returns the name of the signal carried by the line. */
	public @Nullable String getName() {
		return getParameter("Name");
	}

	/** Removes the line from its ports and its container. */
	public void remove() {
		if (srcPort != null) {
			srcPort.removeLine(this);
		}
		if (dstPort != null && dstPort.getLine() == this) {
			dstPort.setLine(null);
		}
		container.removeLine(this);
	}

	@Override
	public String buildQualifiedName() {
		return container.getId() + ":line:" + (srcPort == null ? "" : srcPort.buildQualifiedName()) + "->"
				+ (dstPort == null ? "" : dstPort.buildQualifiedName());
	}
}
