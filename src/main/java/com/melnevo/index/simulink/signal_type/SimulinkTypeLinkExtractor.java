package com.melnevo.index.simulink.signal_type;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkOutPort;
import org.solmerio.lib.simulink.types.SimulinkDataTypeUtils;
import org.solmerio.lib.simulink.util.SimulinkUtils;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

/**
 * Extracts the type links of the port blocks of subsystems that inherit their type automatically ("Inherit: auto"):
 * an Inport block has the type of the signal entering the subsystem's port, an Outport block the type of the
 * subsystem's output port. Links are added in both directions.
 */
public class SimulinkTypeLinkExtractor {

	/** The model. */
	private final SimulinkModel model;

	/** Constructor. */
	public SimulinkTypeLinkExtractor(SimulinkModel model) {
		this.model = model;
	}

	/** Returns the type links by block. */
	public Multimap<SimulinkBlock, SimulinkTypeLink> extractInheritAutoTypeLinks() {
		Multimap<SimulinkBlock, SimulinkTypeLink> links = ArrayListMultimap.create();
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model, false, true)) {
			if (!SimulinkDataTypeUtils.usesInheritAuto(block) || block.getParent() == model) {
				continue;
			}
			if (SimulinkUtils.isInport(block)) {
				SimulinkOutPort source = SimulinkUtils
						.getConnectedOutPort(SimulinkUtils.resolveInportOfSubsystemInportBlock(block));
				if (source != null) {
					links.put(block, new SimulinkTypeLink(source.getBlock(), source.getIndex()));
					links.put(source.getBlock(), new SimulinkTypeLink(block, "1"));
				}
			} else if (SimulinkUtils.isOutport(block)) {
				SimulinkOutPort subsystemPort = SimulinkUtils.resolveOutportOfSubsystemOutportBlock(block);
				if (subsystemPort != null) {
					links.put(block, new SimulinkTypeLink(subsystemPort.getBlock(), subsystemPort.getIndex()));
					// The reverse link is keyed by the subsystem, so it is added only where the subsystem has a single
					// output port.
					if (subsystemPort.getBlock().getOutPorts().size() == 1) {
						links.put(subsystemPort.getBlock(), new SimulinkTypeLink(block, null));
					}
				}
			}
		}
		return links;
	}

}
