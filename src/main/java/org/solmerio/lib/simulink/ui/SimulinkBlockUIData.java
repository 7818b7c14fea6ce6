package org.solmerio.lib.simulink.ui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.simulink.model.ReferencedBlockInfo;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkInPort;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkOutPort;
import org.solmerio.lib.simulink.model.SimulinkPropagatedSignalLabels;
import org.solmerio.lib.simulink.model.SimulinkResolvedDataTypes;
import org.solmerio.lib.simulink.util.SimulinkUtils;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * UI data of a Simulink block. The block that is viewed lists its sub-blocks (without their contents) and the lines
 * between them; each block lists its ports with the resolved data types and signal labels. Blocks linked to
 * libraries that are not opaque name the path of the library, so the UI can open it.
 */
public class SimulinkBlockUIData extends SimulinkUiDataBase {

	/** The block type. */
	@JsonProperty("blockType")
	private final @Nullable String blockType;

	/** The indexes of the input ports. */
	@JsonProperty("inPorts")
	private final List<String> inPorts = new ArrayList<>();

	/** The resolved data types of the output ports by port index. */
	@JsonProperty("outPortDataTypes")
	private final Map<String, String> outPortDataTypes = new LinkedHashMap<>();

	/** The signal labels of the output ports by port index. */
	@JsonProperty("outPortSignalLabels")
	private final Map<String, String> outPortSignalLabels = new LinkedHashMap<>();

	/** Whether the block has contents that can be opened. */
	@JsonProperty("hasSubBlocks")
	private final boolean hasSubBlocks;

	/** The path of the library model a library link points to, if it can be opened. */
	@JsonProperty("referencedModelPath")
	private @Nullable String referencedModelPath;

	/** The sub-blocks of the viewed block. */
	@JsonProperty("subBlocks")
	private final List<SimulinkBlockUIData> subBlocks = new ArrayList<>();

	/** The lines of the viewed block. */
	@JsonProperty("lines")
	private final List<SimulinkLineUIData> lines = new ArrayList<>();

	/** The signature of the usage context the data types were resolved for. */
	@JsonProperty("resolvedUsageSignature")
	private final @Nullable String resolvedUsageSignature;

	/**
	 * Constructor for the viewed block.
	 *
	 * @param modelResolver
	 *            maps the name of a library to the path of its model file ({@code null} if unknown)
	 * @param opaqueLibraries
	 *            the libraries whose blocks are shown as basic blocks
	 */
	public SimulinkBlockUIData(SimulinkBlock block, Function<String, String> modelResolver,
			Predicate<String> opaqueLibraries, @Nullable SimulinkPropagatedSignalLabels signalLabels,
			@Nullable SimulinkResolvedDataTypes dataTypes, @Nullable String resolvedUsageSignature) {
		this(block, modelResolver, opaqueLibraries, signalLabels, dataTypes, resolvedUsageSignature, true);
	}

	private SimulinkBlockUIData(SimulinkBlock block, Function<String, String> modelResolver,
			Predicate<String> opaqueLibraries, @Nullable SimulinkPropagatedSignalLabels signalLabels,
			@Nullable SimulinkResolvedDataTypes dataTypes, @Nullable String resolvedUsageSignature,
			boolean withContents) {
		super("SimulinkBlock", block, block.getName());
		this.blockType = block.getType();
		this.resolvedUsageSignature = resolvedUsageSignature;
		this.hasSubBlocks = block.hasSubBlocks();
		for (SimulinkInPort port : block.getInPorts()) {
			inPorts.add(port.getIndex());
		}
		for (SimulinkOutPort port : block.getOutPorts()) {
			outPortDataTypes.put(port.getIndex(),
					dataTypes == null ? null : dataTypes.getResolvedOutputDataTypesForBlock(block, port.getIndex()));
			outPortSignalLabels.put(port.getIndex(),
					signalLabels == null ? null : signalLabels.getSignalLabel(block, port.getIndex()));
		}
		ReferencedBlockInfo referencedBlock = block.getReferencedBlockInfo();
		if (referencedBlock != null && !SimulinkUtils.isInternalSubsystemReference(block)
				&& !opaqueLibraries.test(referencedBlock.getLibraryName())) {
			referencedModelPath = modelResolver.apply(referencedBlock.getLibraryName());
		}
		if (!withContents) {
			return;
		}
		for (SimulinkBlock subBlock : block.getSubBlocks()) {
			subBlocks.add(new SimulinkBlockUIData(subBlock, modelResolver, opaqueLibraries, signalLabels, dataTypes,
					resolvedUsageSignature, false));
		}
		for (SimulinkLine line : block.getContainedLines()) {
			String dataType = null;
			String label = null;
			if (line.getSrcPort() != null) {
				SimulinkBlock srcBlock = line.getSrcPort().getBlock();
				String index = line.getSrcPort().getIndex();
				dataType = dataTypes == null ? null : dataTypes.getResolvedOutputDataTypesForBlock(srcBlock, index);
				label = signalLabels == null ? null : signalLabels.getSignalLabel(srcBlock, index);
			}
			lines.add(new SimulinkLineUIData(line, dataType, label));
		}
	}
}
