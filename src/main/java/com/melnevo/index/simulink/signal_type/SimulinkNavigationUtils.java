package com.melnevo.index.simulink.signal_type;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkInPort;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkOutPort;
import org.solmerio.lib.simulink.types.SimulinkDataTypeUtils;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Navigation along the signals of a model for the data type resolution. Plain subsystems are looked through: a
 * signal entering a subsystem continues at the matching Inport block inside, a signal leaving it comes from the
 * matching Outport block.
 */
/* package */ final class SimulinkNavigationUtils {

	private SimulinkNavigationUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the block the signal entering the given input port comes from. */
	public static Optional<SimulinkBlock> getPredecessorBlockFromInputPort(SimulinkBlock block, String portIndex) {
		return Optional.ofNullable(SimulinkUtils.getConnectedBlock(block.getInPort(portIndex)));
	}

	/** Returns the blocks feeding the block; for Inport blocks also the block feeding the subsystem's port. */
	public static List<SimulinkBlock> getPredecessorAndSiblingsBlocks(SimulinkBlock block) {
		List<SimulinkBlock> result = new ArrayList<>();
		for (SimulinkInPort port : block.getInPorts()) {
			SimulinkBlock predecessor = SimulinkUtils.getConnectedBlock(port);
			if (predecessor != null) {
				result.add(predecessor);
			}
		}
		if (SimulinkUtils.isInport(block) && block.getParent() != null) {
			SimulinkBlock outside = SimulinkUtils.getConnectedBlock(SimulinkUtils.resolveInportOfSubsystemInportBlock(block));
			if (outside != null) {
				result.add(outside);
			}
		}
		return result;
	}

	/**
	 * Returns the blocks feeding the block whose type can be resolved, i.e. for plain subsystems the Outport block
	 * inside that provides the signal.
	 */
	public static List<SimulinkBlock> getResolvablePredecessors(SimulinkBlock block) {
		List<SimulinkBlock> result = new ArrayList<>();
		for (SimulinkInPort port : block.getInPorts()) {
			SimulinkOutPort srcPort = SimulinkUtils.getConnectedOutPort(port);
			if (srcPort == null) {
				continue;
			}
			SimulinkBlock predecessor = srcPort.getBlock();
			if (isPlainSubsystem(predecessor)) {
				SimulinkUtils.getAllOutportPortBlocks(predecessor).stream()
						.filter(outport -> srcPort.getIndex().equals(portOf(outport))).findFirst()
						.ifPresent(result::add);
			} else {
				result.add(predecessor);
			}
		}
		return result;
	}

	/**
	 * Returns the blocks receiving the signals of the block; signals entering plain subsystems continue at the
	 * Inport block inside, signals of Outport blocks continue after the subsystem.
	 */
	public static List<SimulinkBlock> getNonSubsystemSuccessorBlocks(SimulinkBlock block) {
		Set<SimulinkBlock> result = new LinkedHashSet<>();
		List<SimulinkLine> lines = new ArrayList<>(block.getOutLines());
		if (SimulinkUtils.isOutport(block)) {
			SimulinkOutPort subsystemPort = SimulinkUtils.resolveOutportOfSubsystemOutportBlock(block);
			if (subsystemPort != null) {
				lines.addAll(subsystemPort.getLines());
			}
		}
		for (SimulinkLine line : lines) {
			SimulinkInPort dstPort = line.getDstPort();
			if (dstPort == null) {
				continue;
			}
			SimulinkBlock successor = dstPort.getBlock();
			if (isPlainSubsystem(successor)) {
				SimulinkUtils.getAllInportPortBlocks(successor).stream()
						.filter(inport -> dstPort.getIndex().equals(portOf(inport))).findFirst()
						.ifPresent(result::add);
			} else {
				result.add(successor);
			}
		}
		return new ArrayList<>(result);
	}

	/** Returns the successors whose type is given by back propagation from their input. */
	public static Set<SimulinkBlock> getSuccessorsWithBackPropagation(SimulinkBlock block) {
		Set<SimulinkBlock> result = new LinkedHashSet<>();
		for (SimulinkLine line : block.getOutLines()) {
			if (line.getDstPort() != null && SimulinkDataTypeUtils.isPortWithBackPropagation(line.getDstPort())) {
				result.add(line.getDstPort().getBlock());
			}
		}
		return result;
	}

	private static boolean isPlainSubsystem(SimulinkBlock block) {
		return block.isOfType("SubSystem") && !SimulinkUtils.isSubsystemReferenceBlock(block) && block.hasSubBlocks();
	}

	private static String portOf(SimulinkBlock portBlock) {
		String port = portBlock.getParameter("Port");
		if (port == null) {
			return "1";
		}
		return port;
	}
}
