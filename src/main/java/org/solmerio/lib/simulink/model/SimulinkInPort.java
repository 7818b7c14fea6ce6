package org.solmerio.lib.simulink.model;

import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.string.StringUtils;

/** An input port of a block; at most one line ends at it. */
public class SimulinkInPort extends SimulinkPortBase {

	/** The line ending at this port. */
	private @Nullable SimulinkLine line;

	/** Constructor; adds the port to the block. */
	public SimulinkInPort(SimulinkBlock block, String index) {
		super(block, index);
		block.addInPort(this);
	}

	/** Returns the line ending at this port or {@code null}. */
	public @Nullable SimulinkLine getLine() {
		return line;
	}

	/** Sets the line ending at this port. */
	/* package */ void setLine(@Nullable SimulinkLine line) {
		this.line = line;
	}

	/** Returns the name of the signal entering this port, if the line carries one. */
	public Optional<String> getSignalName() {
		if (line == null || StringUtils.isEmpty(line.getName())) {
			return Optional.empty();
		}
		return Optional.of(line.getName());
	}

	@Override
	public boolean isConnected() {
		return line != null;
	}

	@Override
	protected String getKind() {
		return "in";
	}
}
