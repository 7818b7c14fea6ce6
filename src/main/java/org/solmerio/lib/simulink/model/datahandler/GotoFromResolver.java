package org.solmerio.lib.simulink.model.datahandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Resolves the From blocks that receive the signal of a Goto block. Goto and From blocks are connected by their tag
 * ("GotoTag"); the Goto block's "TagVisibility" decides where matching From blocks may be: in the same system
 * ("local", the default), in the system of the Goto block and below ("scoped") or anywhere ("global").
 */
public class GotoFromResolver {

	/** The From blocks of the model. */
	private final List<SimulinkBlock> fromBlocks;

	/** Constructor. */
	public GotoFromResolver(SimulinkModel model) {
		this.fromBlocks = SimulinkUtils.listBlocksOfTypesDepthFirst(model, java.util.Set.of("From"), false, true);
	}

	/** Returns the From blocks receiving the signal of the given Goto block. */
	public List<SimulinkBlock> getConnectedFromBlocks(SimulinkBlock gotoBlock) {
		String tag = gotoBlock.getParameter("GotoTag");
		String visibility = Objects.requireNonNullElse(gotoBlock.getParameter("TagVisibility"), "local");
		List<SimulinkBlock> result = new ArrayList<>();
		for (SimulinkBlock fromBlock : fromBlocks) {
			if (!Objects.equals(tag, fromBlock.getParameter("GotoTag"))) {
				continue;
			}
			if ("global".equals(visibility) || ("local".equals(visibility)
					&& fromBlock.getParent() == gotoBlock.getParent())
					|| ("scoped".equals(visibility) && isBelow(fromBlock, gotoBlock.getParent()))) {
				result.add(fromBlock);
			}
		}
		return result;
	}

	private static boolean isBelow(SimulinkBlock block, SimulinkBlock ancestor) {
		for (SimulinkBlock parent = block.getParent(); parent != null; parent = parent.getParent()) {
			if (parent == ancestor) {
				return true;
			}
		}
		return false;
	}
}
