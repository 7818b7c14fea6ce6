package org.solmerio.lib.simulink.model;

import java.io.Serial;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * The resolved data types of the signals of a model: the type leaving each output port of a block, and for blocks
 * without output ports (e.g. Outport blocks) the type of the block itself. An input that is not connected has the
 * type "NOT_CONNECTED".
 */
public class SimulinkResolvedDataTypes extends SimulinkResolvedInformation {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The type of inputs without connected line. */
	public static final String NOT_CONNECTED = "NOT_CONNECTED";

	/** Returns the type leaving the given output port of the block or {@code null} if it is not resolved. */
	public @Nullable String getResolvedOutputDataTypesForBlock(SimulinkBlock block, String portIndex) {
		return getResolvedOutputInformationForBlock(block, portIndex);
	}

	/** Returns the types of all output ports of the block and of the block itself (a new, modifiable set). */
	public Set<String> getResolvedDataTypesForAllOutports(SimulinkBlock block) {
		Set<String> result = new HashSet<>();
		String ownType = getResolvedInformation(block);
		if (ownType != null) {
			result.add(ownType);
		}
		for (SimulinkOutPort port : block.getOutPorts()) {
			String type = getResolvedOutputDataTypesForBlock(block, port.getIndex());
			if (type != null) {
				result.add(type);
			}
		}
		return result;
	}

	/**
	 * Returns the type of the signal entering the given input port: the type of the output port it comes from,
	 * looking through subsystem boundaries. For Inport blocks, which have no input port, the type entering the
	 * matching port of the parent subsystem is returned, unless the Inport block's own type is known. Returns
	 * {@code null} if the type is not resolved.
	 */
	public @Nullable String getInputDataType(SimulinkBlock block, String portIndex) {
		SimulinkInPort port = block.getInPort(portIndex);
		if (port == null) {
			if (block.isOfType("Inport")) {
				return getInportBlockDataType(block);
			}
			return null;
		}
		SimulinkLine line = port.getLine();
		if (line == null || line.getSrcPort() == null) {
			return NOT_CONNECTED;
		}
		return getSourceDataType(line.getSrcPort());
	}

	private @Nullable String getInportBlockDataType(SimulinkBlock inportBlock) {
		String ownType = getResolvedOutputDataTypesForBlock(inportBlock, "1");
		if (ownType != null) {
			return ownType;
		}
		SimulinkBlock parent = inportBlock.getParent();
		String port = inportBlock.getParameter("Port");
		if (parent == null || parent.getInPort(port == null ? "1" : port) == null) {
			return null;
		}
		return getInputDataType(parent, port == null ? "1" : port);
	}

	private @Nullable String getSourceDataType(SimulinkOutPort srcPort) {
		SimulinkBlock srcBlock = srcPort.getBlock();
		String type = getResolvedOutputDataTypesForBlock(srcBlock, srcPort.getIndex());
		if (type != null) {
			return type;
		}
		if (srcBlock.isOfType("SubSystem")) {
			for (SimulinkBlock subBlock : srcBlock.getSubBlocks()) {
				String port = subBlock.getParameter("Port");
				if (subBlock.isOfType("Outport") && srcPort.getIndex().equals(port == null ? "1" : port)) {
					return getResolvedInformation(subBlock);
				}
			}
		} else if (srcBlock.isOfType("Inport") && srcBlock.getParent() != null) {
			return getInportBlockDataType(srcBlock);
		}
		return null;
	}

	/** Returns the types entering all input ports of the block (for Inport blocks, the type they receive). */
	public Set<String> getInputDataTypes(SimulinkBlock block) {
		if (block.isOfType("Inport")) {
			Set<String> result = new HashSet<>();
			String type = getInportBlockDataType(block);
			if (type != null) {
				result.add(type);
			}
			return result;
		}
		Set<String> indexes = new HashSet<>();
		for (SimulinkInPort port : block.getInPorts()) {
			indexes.add(port.getIndex());
		}
		return getInputDataTypes(block, indexes);
	}

	/** Returns the resolved types entering the given input ports of the block. */
	public Set<String> getInputDataTypes(SimulinkBlock block, Collection<String> portIndexes) {
		Set<String> result = new HashSet<>();
		for (String index : portIndexes) {
			String type = getInputDataType(block, index);
			if (type != null) {
				result.add(type);
			}
		}
		return result;
	}
}
