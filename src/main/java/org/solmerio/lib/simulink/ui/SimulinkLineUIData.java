package org.solmerio.lib.simulink.ui;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkPortBase;

import com.fasterxml.jackson.annotation.JsonProperty;

/** UI data of a signal line: its end points, the data type and the label of the signal. */
public class SimulinkLineUIData extends SimulinkUiDataBase {

	/** The qualified name of the source block. */
	@JsonProperty("srcBlock")
	private final @Nullable String srcBlock;

	/** The index of the source port. */
	@JsonProperty("srcPort")
	private final @Nullable String srcPort;

	/** The qualified name of the destination block. */
	@JsonProperty("dstBlock")
	private final @Nullable String dstBlock;

	/** The index of the destination port. */
	@JsonProperty("dstPort")
	private final @Nullable String dstPort;

	/** The resolved data type of the signal. */
	@JsonProperty("dataType")
	private final @Nullable String dataType;

	/** The (propagated) label of the signal. */
	@JsonProperty("signalLabel")
	private final @Nullable String signalLabel;

	/** Constructor. */
	public SimulinkLineUIData(SimulinkLine line, @Nullable String dataType, @Nullable String signalLabel) {
		super("SimulinkLine", line, line.getName());
		this.srcBlock = blockName(line.getSrcPort());
		this.srcPort = line.getSrcPort() == null ? null : line.getSrcPort().getIndex();
		this.dstBlock = blockName(line.getDstPort());
		this.dstPort = line.getDstPort() == null ? null : line.getDstPort().getIndex();
		this.dataType = dataType;
		this.signalLabel = signalLabel;
	}

	private static @Nullable String blockName(@Nullable SimulinkPortBase port) {
		if (port == null) {
			return null;
		}
		return port.getBlock().buildQualifiedName();
	}

	/**
	 * Returns an id for the line. Lines have no id in the model file, so the id is built from the system and the
	 * ports the line connects.
	 */
	public static String obtainArtificialId(SimulinkLine line) {
		return line.buildQualifiedName();
	}
}
