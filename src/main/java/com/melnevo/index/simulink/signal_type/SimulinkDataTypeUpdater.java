package com.melnevo.index.simulink.signal_type;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkOutPort;
import org.solmerio.lib.simulink.model.SimulinkResolvedDataTypes;
import org.solmerio.lib.simulink.types.SimulinkDataTypeUtils;

import com.google.common.collect.Multimap;

/**
 * Writes resolved data types: alias types are resolved to their base types using the data dictionaries, and a type
 * set for a block is passed on to the blocks linked to it. Records whether any type changed, so the resolution can
 * repeat until nothing changes any more.
 */
public class SimulinkDataTypeUpdater {

	/** The resolved types to update. */
	private final SimulinkResolvedDataTypes resolvedDataTypes;

	/** The type links by block. */
	private final Multimap<SimulinkBlock, SimulinkTypeLink> typeLinks;

	/** The dictionaries for resolving alias types. */
	private final List<SimulinkDataDictionary> dictionaries;

	/** Whether a type changed since the flag was last reset. */
	private boolean blocksUpdated;

	/** Constructor. */
	public SimulinkDataTypeUpdater(SimulinkResolvedDataTypes resolvedDataTypes,
			Multimap<SimulinkBlock, SimulinkTypeLink> typeLinks, List<SimulinkDataDictionary> dictionaries) {
		this.resolvedDataTypes = resolvedDataTypes;
		this.typeLinks = typeLinks;
		this.dictionaries = dictionaries;
	}

	/** Sets the type of all output ports of the block (or of the block itself if it has none). */
	public void updateInformation(SimulinkBlock block, @Nullable String dataType) {
		if (block.getOutPorts().isEmpty()) {
			update(block, null, dataType);
			return;
		}
		for (SimulinkOutPort port : block.getOutPorts()) {
			update(block, port.getIndex(), dataType);
		}
	}

	/** Sets the type of the given output port of the block. */
	public void updateInformation(SimulinkBlock block, String portIndex, @Nullable String dataType) {
		update(block, portIndex, dataType);
	}

	private void update(SimulinkBlock block, @Nullable String portIndex, @Nullable String dataType) {
		if (dataType == null) {
			return;
		}
		String resolvedType = SimulinkDataTypeUtils.resolveAliasDataType(dataType, dictionaries).orElse(dataType);
		Deque<SimulinkTypeLink> pending = new ArrayDeque<>();
		Set<SimulinkTypeLink> visited = new HashSet<>();
		pending.add(new SimulinkTypeLink(block, portIndex));
		while (!pending.isEmpty()) {
			SimulinkTypeLink target = pending.poll();
			if (!visited.add(target) || !set(target.block(), target.portIndex(), resolvedType)) {
				continue;
			}
			pending.addAll(typeLinks.get(target.block()));
		}
	}

	/** Sets the type and returns whether it changed. */
	private boolean set(SimulinkBlock block, @Nullable String portIndex, String dataType) {
		String current = portIndex == null ? resolvedDataTypes.getResolvedInformation(block)
				: resolvedDataTypes.getResolvedOutputDataTypesForBlock(block, portIndex);
		if (Objects.equals(current, dataType)) {
			return false;
		}
		if (portIndex == null) {
			resolvedDataTypes.setResolvedInformation(block, dataType);
		} else {
			resolvedDataTypes.setResolvedOutputInformation(block, portIndex, dataType);
		}
		blocksUpdated = true;
		return true;
	}

	/** Sets whether types were updated (used to reset the flag before a round of resolution). */
	public void setBlocksUpdated(boolean blocksUpdated) {
		this.blocksUpdated = blocksUpdated;
	}

	/** Returns whether a type changed since the flag was last reset. */
	public boolean hasBeenUpdated() {
		return blocksUpdated;
	}
}
