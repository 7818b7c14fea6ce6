package com.melnevo.index.dependencies.simulink;

import org.solmerio.engine.index.dependencies.simulink.LazyModelLoader;

import com.melnevo.index.resource.SimulinkDataDictionaryIndex;
import com.melnevo.index.resource.SimulinkDataDictionaryIndex.ShallowSimulinkBusElement;
import com.melnevo.index.resource.SimulinkModelInfoIndex;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionaryParser;
import org.solmerio.lib.simulink.builder.SimulinkModelBuildingException;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkInPort;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkOutPort;
import org.solmerio.lib.simulink.types.SimulinkDataTypeUtils;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Utility class for parsing Simulink models and data dictionaries as well as resolving relevant dependencies.
 */
public final class SimulinkParsingAndDependencyUtils {

	/** Extracts the type from the given uniform path string. */
	/* package */ static String getSimulinkType(String uniformPath) {
		// The type is everything before the last '.', so a path with several dots keeps all but
		// the final segment.
		return StringUtils.removeLastPart(uniformPath, '.');
	}

	/**
	 * Retrieves the referenced path for a given block ID.
	 *
	 * @param blockId               The block ID for which the referenced path is to be retrieved.
	 * @param modelInfoIndex        A {@link SimulinkModelInfoIndex} to retrieve model information by a given block
	 *                              ID
	 * @param onlyWantedSimulkTypes Whether only the Simulink type of the model is returned. Assumes that there is only
	 *                              one uniform path available for each block ID.
	 * @return The referenced path for the specified block ID, or null if there is no referenced path.
	 */
	/* package */ static String getReferencedPath(String blockId, SimulinkModelInfoIndex modelInfoIndex,
											   boolean onlyWantedSimulkTypes) throws StorageException {
		// Only the first uniform path is used; when a block ID maps to several paths the rest are
		// ignored.
		List<String> uniformPaths = modelInfoIndex.getUniformPathsForBlockId(blockId);
		if (uniformPaths.isEmpty()) {
			return null;
		}
		if (onlyWantedSimulkTypes) {
			return getSimulinkType(uniformPaths.get(0));
		}
		return uniformPaths.get(0);
	}

	/** Finds the next blocks outside the subsystem. */
	/* package */ static List<SimulinkBlock> getNextBlocksOutsideSubSystem(SimulinkBlock outPortInsideSubSystem) {

		// The "Port" parameter of an Outport block inside a subsystem names the matching outport
		// on the enclosing subsystem block.
		String outPortNumber = outPortInsideSubSystem.getParameter("Port");

		SimulinkOutPort correspondingSubSystemOutPort = outPortInsideSubSystem.getParent()
				.getOutPort(outPortNumber);
		if (correspondingSubSystemOutPort == null) {
			return Collections.emptyList();
		}
		Set<SimulinkLine> propagatedSignals = correspondingSubSystemOutPort.getLines();
		if (propagatedSignals.size() == 0) {
			return Collections.emptyList();
		}

		List<SimulinkBlock> dstBlocks = new ArrayList<>();
		// One subsystem outport can fan out to several lines, so each destination is collected on
		// its own.
		for (SimulinkLine signal : propagatedSignals) {
			// Since we don't know if a SubSystem could have multiple outputs we are treating every output
			// as an independent input
			SimulinkInPort dstPort = signal.getDstPort();
			if (dstPort == null) {
				continue;
			}
			SimulinkBlock dstBlock = dstPort.getBlock();
			// A destination that is itself a subsystem is stepped into, so the result holds the
			// Inport block inside it rather than the subsystem.
			if (dstBlock.isOfType("SubSystem")) {
				// "Blocks inside this SubSystem are also dependent on the block outside the HierarchySource SubSystem"

				Optional<SimulinkBlock> nextBlock = getNextBlockInsideSubSystem(signal);
				nextBlock.ifPresent(dstBlocks::add);
			} else {
				dstBlocks.add(dstBlock);
			}
		}
		// Returns an empty list, never null, when the port is missing or has no connected lines.
		return dstBlocks;
	}

	/** Finds the previous block outside the subsystem. */
	/* package */ static SimulinkBlock getPreviousBlockOutsideSubSystem(SimulinkBlock inPortInsideSubSystem) {

		// Mirrors the outport lookup: the Inport's "Port" parameter selects the matching inport on
		// the parent subsystem.
		String inPortNumber = inPortInsideSubSystem.getParameter("Port");

		SimulinkInPort correspondingSubSystemInPort = inPortInsideSubSystem.getParent()
				.getInPort(inPortNumber);
		if (correspondingSubSystemInPort == null) {
			return null;
		}

		// An inport has at most one incoming line, unlike the outport side which may have several.
		SimulinkLine incomingLine = correspondingSubSystemInPort.getLine();
		if (incomingLine == null) {
			return null;
		}
		SimulinkOutPort srcPort = incomingLine.getSrcPort();
		if (srcPort == null) {
			return null;
		}
		SimulinkBlock srcBlock = srcPort.getBlock();
		// A source that is a subsystem is resolved to the Outport block inside it that drives this
		// line; null if none matches.
		if (srcBlock.isOfType("SubSystem")) {
			Optional<SimulinkBlock> nextBlock = getPreviousBlockInsideSubSystem(incomingLine);
			return nextBlock.orElse(null);
		}
		return srcBlock;
	}

	/** Finds the next block inside the subsystem. */
	/* package */ static Optional<SimulinkBlock> getNextBlockInsideSubSystem(SimulinkLine signalWithSubSystemDst) {
		SimulinkInPort dstPort = signalWithSubSystemDst.getDstPort();
		if (dstPort == null) {
			return Optional.empty();
		}
		// Inport blocks inside the subsystem carry the same number in their "Port" parameter as
		// the index of the subsystem's inport.
		String portIndex = dstPort.getIndex();

		// Only the first matching Inport is returned; an empty Optional if the subsystem has none
		// with this port number.
		return dstPort.getBlock()
				.getSubBlocks()
				.stream()
				.filter(block -> SimulinkUtils.isInport(block) && Objects.equals(block.getParameter("Port"), portIndex))
				.findFirst();
	}

	/** Finds the previous block inside the subsystem. */
	private static Optional<SimulinkBlock> getPreviousBlockInsideSubSystem(SimulinkLine signalWithSubSystemSrc) {
		SimulinkOutPort srcPort = signalWithSubSystemSrc.getSrcPort();
		if (srcPort == null) {
			return Optional.empty();
		}
		String portIndex = srcPort.getIndex();

		// Outport blocks are matched by comparing their "Port" parameter with the source port
		// index; a block without that parameter fails this comparison.
		return srcPort.getBlock()
				.getSubBlocks()
				.stream()
				.filter(block -> block.isOfType("Outport") &&
						Objects.equals(block.getParameter("Port"), portIndex))
				.findFirst();
	}

	/**
	 * Parses {@link SimulinkDataDictionary} from given binary data using a {@link SimulinkDataDictionaryParser}.
	 *
	 * @param uniformPath path under which the dictionary was stored
	 * @param bytes       The binary data of a SimulinkDataDictionary.
	 * @return An {@link SimulinkDataDictionary} parsed from 'bytes'.
	 * @throws IOException                     Thrown when there is an issue with opening the data dictionary.
	 * @throws SimulinkModelBuildingException  Thrown when there is a Exception while parsing of the data dictionary.
	 */
	public static SimulinkDataDictionary parseDataDictionaryFromData(String uniformPath, byte[] bytes)
			throws IOException, SimulinkModelBuildingException {
		// Both the stream and the parser are closed when parsing ends or fails.
		try (ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
			 SimulinkDataDictionaryParser dictionaryParser = new SimulinkDataDictionaryParser(inputStream,
					 uniformPath)) {
			return dictionaryParser.parse();
		}
	}

	/**
	 * Resolves the Simulink block referenced by the given reference block.
	 *
	 * @param referenceBlock         A Simulink reference block. This method will return {@code null} if this argument
	 *                               is not a library reference block.
	 * @param simulinkModelInfoIndex Index used to find the model that contains the referenced block.
	 * @param modelLoader            Loader used to load the referenced model.
	 * @return The Simulink block that is referenced by the given reference block or {@code null} iff the given block
	 * is not a library reference block or no block can be found at the referenced location.
	 */
	/* package */ static SimulinkBlock getBlockReferencedBy(SimulinkBlock referenceBlock,
														   SimulinkModelInfoIndex simulinkModelInfoIndex, LazyModelLoader modelLoader) throws StorageException {

		String sourceBlockId = referenceBlock.getSourceBlockName();

		// For a disabled library link the source name is taken from "AncestorBlock" instead of the
		// regular source block name.
		if (SimulinkUtils.isDisabledLibraryLink(referenceBlock)) {
			sourceBlockId = referenceBlock.getParameter("AncestorBlock");
		}

		if (sourceBlockId == null) {
			return null;
		}

		// A "$bdroot/" prefix refers to the block's own model, so the name from the referenced
		// block info is used instead.
		if (sourceBlockId.startsWith("$bdroot/")) {
			sourceBlockId = referenceBlock.getReferencedBlockInfo().getBlockName();
		}

		// The whole source block ID is looked up in the index; the model loader receives null when
		// no path is found.
		String referencedModelPath = getReferencedPath(sourceBlockId, simulinkModelInfoIndex, false);
		Optional<SimulinkModel> model = modelLoader.getModelByUniformPath(referencedModelPath);

		if (!model.isPresent()) {
			return null;
		}

		SimulinkBlock sourceBlock = model.get();

		// now we need to resolve the actual block in the model
		// This is a rather naive lookup of the block but works in most cases. Sometimes though,
		// multiple models or multiple subsystems use the same name. In such cases we may get a wrong block.
		String[] sourceBlockPath = sourceBlockId.split("/");

		// The loop stops once a segment is not found, so the result is null if any step of the
		// path is missing.
		for (int i = 1; i < sourceBlockPath.length && sourceBlock != null; i++) {
			sourceBlock = sourceBlock.getSubBlock(sourceBlockPath[i]);
		}

		return sourceBlock;
	}

	/**
	 * Updates the set of {@link ShallowSimulinkBusElement} a block propagates. If the block's output is a defined bus,
	 * that was defined inside a Simulink DataDictionary, only these signals will be kept.
	 *
	 * @param busCreatorBlock              Set to this blocks bus signal set
	 * @param signalsFromLibrary           The Set of signals this block propagates from the previous Blocks.
	 * @param simulinkDataDictionaryIndex  Signal definitions.
	 * @return Defined signal defintions at this blocks outport.
	 */
	/* package */
	static Set<ShallowSimulinkBusElement> updatePropagatedSignals(SimulinkBlock busCreatorBlock,
																  Set<ShallowSimulinkBusElement> signalsFromLibrary,
																  SimulinkDataDictionaryIndex simulinkDataDictionaryIndex)
			throws StorageException {

		// Strips the "Bus: " prefix, so "Bus: MyBus" becomes the dictionary bus name "MyBus".
		String busName = StringUtils.stripPrefix(SimulinkDataTypeUtils.getUnresolvedOutputDataType(busCreatorBlock),
				"Bus: ").trim();

		List<ShallowSimulinkBusElement> allowedToPass = null;
		// With an inherited output type every incoming signal may pass, so the filter below keeps
		// the input as it is.
		if ("Inherit: auto".equals(busName)) {
			allowedToPass = new ArrayList<>(signalsFromLibrary);
		} else {
			allowedToPass = simulinkDataDictionaryIndex.getSignalsOnBus(busName);
		}

		// The result is the intersection of the allowed signals and the incoming ones, built as a
		// new set; the incoming set is left unchanged here.
		if (allowedToPass != null && !allowedToPass.isEmpty()) {
			List<ShallowSimulinkBusElement> signalsCopy = new ArrayList<>(signalsFromLibrary);
			signalsFromLibrary = allowedToPass.stream().filter(signalsCopy::contains).collect(Collectors.toSet());
		} else {
			// if we got null or empty list we remove all signals as else we would remove those that pass
			// this block.
			signalsFromLibrary.clear();
		}

		// Either a new set or the cleared input set is returned, so callers must use the return
		// value.
		return signalsFromLibrary;
	}

	/* package */
	static String getSignalOutDataTypeForBlock(SimulinkBlock block, String lineSrcPortIndex) {
		// Returns the name of the signal or bus type leaving the given output port of the block,
		// or null when it cannot be determined.
		String dataType = SimulinkDataTypeUtils.getUnresolvedOutputDataType(block);

		if (block.isOfType("BusSelector")) {
			String signals = block.getParameter("OutputSignals");
			if (signals != null) {
				// note that this is often something like "signal1,signal2" which may be a signal name or a signal
				// path alias to a signal
				return signals.split(",")[Integer.parseInt(lineSrcPortIndex) - 1];
			}
		} else if (dataType != null) {
			// "Inherit: auto" carries no type name, except for Reference blocks, which still
			// return it.
			if (!dataType.equals("Inherit: auto") || block.isOfType("Reference")) {
				return StringUtils.stripPrefix(dataType, "Bus: ").trim();
			}
		}
		return null;
	}

	private SimulinkParsingAndDependencyUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

}
