package org.solmerio.lib.simulink.model;

import java.util.LinkedHashSet;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/** An output port of a block; any number of lines may start at it. */
public class SimulinkOutPort extends SimulinkPortBase {

	/** The lines starting at this port. */
	private final Set<SimulinkLine> lines = new LinkedHashSet<>();

	/** Constructor; adds the port to the block. */
	public SimulinkOutPort(SimulinkBlock block, String index) {
		super(block, index);
		block.addOutPort(this);
	}

	/** Returns the lines starting at this port. */
	public UnmodifiableSet<SimulinkLine> getLines() {
		return CollectionUtils.asUnmodifiable(lines);
	}

	/** Adds a line starting at this port. */
	/* package */ void addLine(SimulinkLine line) {
		lines.add(line);
	}

	/** Removes a line starting at this port. */
	/* package */ void removeLine(SimulinkLine line) {
		lines.remove(line);
	}

	@Override
	public boolean isConnected() {
		return !lines.isEmpty();
	}

	@Override
	protected String getKind() {
		return "out";
	}
}
