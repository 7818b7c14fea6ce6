package com.melnevo.index.dependencies.simulink;

import org.solmerio.engine.index.dependencies.simulink.LazyModelLoader;

import org.solmerio.engine.index.dependencies.DependencyExtractorBase;
import com.melnevo.index.dependencies.TypeDependencies;
import com.melnevo.index.resource.SimulinkDataDictionaryIndex;
import com.melnevo.index.resource.TokenElementInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.builder.SimulinkModelBuildingException;
import org.solmerio.lib.simulink.model.ReferencedBlockInfo;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkOutPort;
import org.solmerio.lib.simulink.model.datahandler.GotoFromResolver;
import org.solmerio.lib.simulink.types.SimulinkDataTypeUtils;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** {@link DependencyExtractor} for Simulink files. */
public class SimulinkDependencyExtractor extends DependencyExtractorBase {

	/** Logger for logging the extraction failures. */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Maps a simulink block id to incoming simulink lines for it. Contains only
	 * blocks to which at least one simulink line is attached.
	 */
	private Map<String, List<SimulinkLine>> modelsBlockToIncomingLinesMap;

	/** Used to load the model referenced by another model */
	private LazyModelLoader modelLoader;

	/**
	 * Extracts the model reference and signal dependencies of the given
	 * Simulink model.
	 */
	@Override

	protected List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo) throws StorageException {
		List<TypeDependencies> result = new ArrayList<>();
		String modelUniformPath = tokenElementInfo.getUniformPath();

		// Data dictionary files are only a source of bus signal definitions and have no model
		// references of their own.
		if (modelUniformPath.endsWith(".sldd")) {
			// for sldd file no dependencies are computed
			return result;
		}

		try {
			// The loader is created on first use, because the indexes are not available at
			// construction time.
			if (modelLoader == null) {
				modelLoader = new LazyModelLoader(dependencyExtractionIndexes.binaryElementIndex);
			}

			Optional<SimulinkModel> model = modelLoader.getModelByUniformPath(modelUniformPath);

			// A model that cannot be loaded yields no dependencies rather than an error.
			if (model.isEmpty()) {
				return result;
			}

			Collection<SimulinkLine> allContainedLines = model.get().getContainedLinesRecursively(true, true);
			// Lines without a destination port are dropped. The map is rebuilt for each model, so
			// getIncomingLinesForDisconnectedBlock only sees the current model's lines.
			modelsBlockToIncomingLinesMap = allContainedLines.stream().filter(line -> line.getDstPort() != null)
					.collect(Collectors
							.groupingBy(line -> line.getDstPort().getBlock().getId()));

			extractDependenciesFromModel(model.get(), modelUniformPath, result, new GotoFromResolver(model.get()));
		} catch (SimulinkModelBuildingException | IOException e) {
			// A parse failure is logged and any partially collected dependencies are still
			// returned.
			LOGGER.warn("Encountered unparsable Simulink model: {}: {}", modelUniformPath, e.getMessage(), e);
		}

		return result;
	}

	/**
	 * Search for model references on the current root level and traverse the tree recursively to find the remaining
	 * references.
	 *
	 * @param model      the simulink model or the current root block.
	 * @param result     resulting dependencies
	 * @param gotoFromResolver resolves goto-from blocks
	 */
	private void extractDependenciesFromModel(SimulinkBlock model, String modelUniformPath,
											  List<TypeDependencies> result, GotoFromResolver gotoFromResolver)
			throws StorageException, IOException, SimulinkModelBuildingException {
		for (SimulinkBlock block : model.getSubBlocks()) {
			// Disabled library links are handled like references, because they also point to
			// another model or library.
			if (block.isOfType("Reference") || SimulinkUtils.isDisabledLibraryLink(block)) {
				ReferencedBlockInfo referenceInfo = block.getReferencedBlockInfo();
				// if the block is not a reference to another model
				if (referenceInfo == null) {
					continue;
				}

				String modelName = SimulinkParsingAndDependencyUtils.getReferencedPath(referenceInfo.getBlockName(),
						dependencyExtractionIndexes.simulinkModelInfoIndex, true);

				// A reference that cannot be resolved to a known model path creates no dependency.
				if (modelName == null) {
					continue;
				}

				ListMap<String, ElementLocation> dependencyLocations = new ListMap<>();
				// The reference block itself is always recorded as a location, even when no
				// signals flow through it.
				dependencyLocations.add(modelName,
						new QualifiedNameLocation(block.getId(), modelUniformPath));
				Map<String, Set<SimulinkDataDictionaryIndex.ShallowSimulinkBusElement>> portToSignals =
						getSignalsExitingReferenceBlock(block);

				// Any port's signal set is used as the seed only to pass the empty check. The
				// per-port sets are then applied on each outgoing line.
				searchForSignalDependencies(block, modelUniformPath, dependencyLocations,
						gotoFromResolver, new IdentityHashSet<>(),
						CollectionUtils.getAny(portToSignals.values()), portToSignals);

				result.add(new TypeDependencies(modelName, dependencyLocations));
			}
		}

		// recursively traverse the tree, find all references and add them to the result map

		List<SimulinkBlock> availableSubSystems = model.getSubBlocks().stream()
				.filter(subBlock -> subBlock.hasSubBlocks() && !SimulinkUtils.isDisabledLibraryLink(subBlock))
				.toList();

		for (SimulinkBlock block : availableSubSystems) {
			extractDependenciesFromModel(block, modelUniformPath, result,
					gotoFromResolver);
		}
	}

	/**
	 * Returns mapping of source port index to the signals exiting on that port. Carrier blocks are
	 * transparently skipped.
	 *
	 * @implNote a referenced simulink model is considered. model defines the port index and bus name, and
	 * simulinkDataDictionary defines the signals on this bus.
	 *
	 * @param referenceBlock source block, referencing a simulink model.
	 */
	private Map<String, Set<SimulinkDataDictionaryIndex.ShallowSimulinkBusElement>> getSignalsExitingReferenceBlock(
			SimulinkBlock referenceBlock) throws StorageException {
		// mapping port index to the list of signals, available on this port
		Map<String, Set<SimulinkDataDictionaryIndex.ShallowSimulinkBusElement>> portToSignals = new HashMap<>();

		if (referenceBlock.getOutLines().isEmpty()) {
			return portToSignals;
		}

		SimulinkBlock srcBlock = SimulinkParsingAndDependencyUtils.getBlockReferencedBy(referenceBlock,
				dependencyExtractionIndexes.simulinkModelInfoIndex, modelLoader);

		if (srcBlock == null) {
			return portToSignals;
		}

		// find all Outport blocks to determine bus names and list sources for the signals exiting
		// the reference block
		List<SimulinkBlock> outPorts = srcBlock.getSubBlocks().stream().filter(b -> b.isOfType("Outport")).toList();

		for (SimulinkBlock port : outPorts) {
			String outDataType = SimulinkDataTypeUtils.getUnresolvedOutputDataType(port);
			if (outDataType == null) {
				continue;
			}

			HashSet<String> busNames = new HashSet<>();
			// multiple nested 'carrier' blocks are possible (goto-from, muxer), find the src block
			// for the bus creation
			if ("Inherit: auto".equals(outDataType)) {
				List<SimulinkLine> incomingLines = port.getInLines();
				deduceInheritedSignalsOutDataTypes(incomingLines, busNames, new HashSet<>());
			} else {
				// For example, "Bus: MyBus" gives the bus name "MyBus".
				busNames.add(StringUtils.stripPrefix(outDataType, "Bus: ").trim());
			}

			HashSet<SimulinkDataDictionaryIndex.ShallowSimulinkBusElement> signalsOnBus = new HashSet<>();
			for (String busName : busNames) {
				List<SimulinkDataDictionaryIndex.ShallowSimulinkBusElement> elements =
						dependencyExtractionIndexes.simulinkDataDictionaryIndex.getSignalsOnBus(busName);
				if (elements != null) {
					signalsOnBus.addAll(elements);
				}
			}
			// The map key is the Outport's "Port" parameter, which determineSignalsOnLine matches
			// against the source port index.
			portToSignals.put(port.getParameter("Port"), signalsOnBus);
		}

		return portToSignals;
	}

	/**
	 * Finds all the outDataTypes for the given signals. Since subsystems are transparent, every incoming signal
	 * on the target subsystem needs to be considered. Therefore, recursively traverses the incoming signals up to
	 * multiplexers, blowouts and/or goto block. Finally, the outDataType of the last valid block is used.
	 *
	 * @param incomingLines    incoming lines
	 * @param deducedSignalDataTypes deduced signal data types
	 * @param visitedBlocks    visited blocks
	 */
	private void deduceInheritedSignalsOutDataTypes(List<SimulinkLine> incomingLines,
	                                                Set<String> deducedSignalDataTypes, HashSet<SimulinkBlock> visitedBlocks) {
		if (incomingLines == null) {
			return;
		}

		for (SimulinkLine line : incomingLines) {
			SimulinkOutPort srcPort = line.getSrcPort();

			if (srcPort == null) {
				continue;
			}

			SimulinkBlock srcBlock = srcPort.getBlock();
			// The visited set prevents endless loops through cycles of carrier blocks.
			if (visitedBlocks.contains(srcBlock)) {
				continue;
			}

			visitedBlocks.add(srcBlock);

			String retrievedOutDataType = SimulinkParsingAndDependencyUtils.getSignalOutDataTypeForBlock(srcBlock,
					srcPort.getIndex());
			// The first block with a concrete output type ends this branch.
			if (retrievedOutDataType != null) {
				deducedSignalDataTypes.add(retrievedOutDataType);
				continue;
			}

			List<SimulinkLine> inLines = srcBlock.getInLines();
			if (!inLines.isEmpty()) {
				// After descending into a source block that has inputs, the loop goes on with the
				// remaining incoming lines.
				deduceInheritedSignalsOutDataTypes(inLines, deducedSignalDataTypes, new HashSet<>(visitedBlocks));
				continue;
			}

			// A block without incoming lines is bridged through its subsystem boundary or a block
			// with the same name.
			inLines = getIncomingLinesForDisconnectedBlock(srcBlock);
			deduceInheritedSignalsOutDataTypes(inLines, deducedSignalDataTypes, new HashSet<>(visitedBlocks));
		}
	}

	/**
	 * Returns the incoming lines for the blocks without incoming lines. It
	 * selectively fetches the incoming lines for only 2 types of blocks:
	 *
	 * 1. InPort blocks inside SubSystem blocks. For such blocks, we fetch the
	 * incoming lines of the preceding block outside the subsystem (if it exists)
	 * 2. Blocks that have no connected incoming ids, but does have the same ID
	 * ending as another block in the model and the other block have incoming lines
	 */
	private List<SimulinkLine> getIncomingLinesForDisconnectedBlock(SimulinkBlock blockWithoutIncomingLines) {
		if (SimulinkUtils.isInport(blockWithoutIncomingLines) && blockWithoutIncomingLines.getParent()
				.isOfType("SubSystem")) {
			SimulinkBlock prevBlock =
					SimulinkParsingAndDependencyUtils.getPreviousBlockOutsideSubSystem(blockWithoutIncomingLines);

			if (prevBlock != null) {
				return prevBlock.getInLines();
			}
		}

		// The match is by the id's last segment with endsWith, so the first key in hash order
		// wins. A name that is the suffix of another name can therefore match the wrong block.
		String blockName = StringUtils.getLastPart(blockWithoutIncomingLines.getId(), "/");
		Optional<String> newKey =
				modelsBlockToIncomingLinesMap.keySet().stream().filter(key -> key.endsWith(blockName)).findFirst();

		if (newKey.isPresent()) {
			return modelsBlockToIncomingLinesMap.get(newKey.get());
		}

		return Collections.emptyList();
	}

	/**
	 * Starts at the given block to look for potential dependencies
	 */
	private void searchForSignalDependencies(SimulinkBlock block, String modelUniformPath,
											 ListMap<String, ElementLocation> dependencyLocations, GotoFromResolver gotoFromResolver,
											 IdentityHashSet<SimulinkBlock> visitedBlocks,
											 Set<SimulinkDataDictionaryIndex.ShallowSimulinkBusElement> propagatedSignals,
											 Map<String, Set<SimulinkDataDictionaryIndex.ShallowSimulinkBusElement>> portIndexToSignalsMap)
			throws StorageException, IOException, SimulinkModelBuildingException {
		// The walk stops once no signals are left, because an empty signal set cannot produce a
		// signal-bearing dependency.
		if (block == null || visitedBlocks.contains(block) || propagatedSignals == null || propagatedSignals
				.isEmpty()) {
			return;
		}

		// A null port map marks a block reached by traversal rather than the starting reference
		// block, so a reached reference becomes a dependency and ends the walk.
		if ((block.isOfType("Reference") || SimulinkUtils.isDisabledLibraryLink(block))
				&& portIndexToSignalsMap == null) {
			// portIndexToSignalsMap can  be null, in deeper involved blocks
			createDependency(block, dependencyLocations, modelUniformPath, propagatedSignals);
			return;
		}

		visitedBlocks.add(block);

		Collection<SimulinkLine> allOutSignals = block.getOutLines();

		//if the block has no outgoing lines, look for the lines from corresponding goto or to the outport
		if (allOutSignals.isEmpty()) {
			List<SimulinkBlock> nextBlocks = getNextBlocksAfterDisconnectedBlock(block, gotoFromResolver);
			for (SimulinkBlock nextBlock : nextBlocks) {
				searchForSignalDependencies(nextBlock, modelUniformPath, dependencyLocations, gotoFromResolver,
						visitedBlocks, new HashSet<>(propagatedSignals), portIndexToSignalsMap);
			}
		} else {
			// determine the signals on each outgoing line and follow it
			for (SimulinkLine outSignal : allOutSignals) {

				Set<SimulinkDataDictionaryIndex.ShallowSimulinkBusElement> signalsOnLine =
						determineSignalsOnLine(block, portIndexToSignalsMap, outSignal, new HashSet<>(propagatedSignals));

				traverseOutgoingSignal(outSignal, dependencyLocations, gotoFromResolver,
						modelUniformPath, visitedBlocks, signalsOnLine);
			}
		}
	}

	/**
	 * Resolves the signal propagated on an outgoing line and searches for further dependencies connected to that signal.
	 * Updates the currently propagated signals considering the funnel-like behavior of carrier blocks in simulink.
	 * After that descends into subsystems, goto-from or forwards to the successor of the current carrier block.
	 *
	 * @param outSignal target outgoing line
	 * @param dependencyLocations dependency locations
	 * @param gotoFromResolver resolves goto-from blocks
	 * @param modelUniformPath path of the current model, containing the outSignal
	 * @param visitedBlocks visited blocks for the current search tree path
	 * @param propagatedSignals current propagated signals
	 */
	private void traverseOutgoingSignal(SimulinkLine outSignal, ListMap<String, ElementLocation> dependencyLocations,
										GotoFromResolver gotoFromResolver, String modelUniformPath,
										IdentityHashSet<SimulinkBlock> visitedBlocks,
										Set<SimulinkDataDictionaryIndex.ShallowSimulinkBusElement> propagatedSignals)
			throws StorageException, IOException, SimulinkModelBuildingException {
		if (propagatedSignals == null || propagatedSignals.isEmpty() || outSignal.getDstPort() == null) {
			return;
		}

		SimulinkBlock dstBlock = outSignal.getDstPort().getBlock();

		if (dstBlock.isOfType("Reference") || SimulinkUtils.isDisabledLibraryLink(dstBlock)) {
			createDependency(dstBlock, dependencyLocations, modelUniformPath, propagatedSignals);
			return;
		} else if (dstBlock.isOfType("SubSystem")) {
			Optional<SimulinkBlock> nextBlock =
					SimulinkParsingAndDependencyUtils.getNextBlockInsideSubSystem(outSignal);
			if (nextBlock.isPresent()) {
				dstBlock = nextBlock.get();
			} else {
				return;
			}
		}
		//funnel-like behavior of the bus creator
		else if (dstBlock.isOfType("BusCreator")) {
			// A bus creator may change the signal set, so it gets a copy: the set may be a reference port's set from
			// the port map, shared by the port's other lines. The changed set is copied for the next step.
			propagatedSignals = SimulinkParsingAndDependencyUtils.updatePropagatedSignals(dstBlock,
					new HashSet<>(propagatedSignals), dependencyExtractionIndexes.simulinkDataDictionaryIndex);
		}

		searchForSignalDependencies(dstBlock, modelUniformPath, dependencyLocations, gotoFromResolver,
				visitedBlocks, new HashSet<>(propagatedSignals), null);
	}

	/**
	 * Creates a dependency for the referenced model of the given block. Reference block
	 * type has only one block name parameter, which is used to find the model path.
	 */
	private void createDependency(SimulinkBlock block, ListMap<String, ElementLocation> dependencyLocations,
								  String modelUniformPath, Set<SimulinkDataDictionaryIndex.ShallowSimulinkBusElement> propagatedSignals) throws StorageException {
		ReferencedBlockInfo referenceInfo = block.getReferencedBlockInfo();
		if (referenceInfo == null) {
			return;
		}

		String dependency = SimulinkParsingAndDependencyUtils.getReferencedPath(referenceInfo.getBlockName(),
				dependencyExtractionIndexes.simulinkModelInfoIndex, true);

		if (dependency == null) {
			return;
		}

		// The location carries the names of the signals that reach this reference.
		dependencyLocations.add(dependency, new QualifiedNameLocation(block.getId(),
						modelUniformPath, true,
						CollectionUtils.map(propagatedSignals,
								SimulinkDataDictionaryIndex.ShallowSimulinkBusElement::busElementName)));
	}

	/**
	 * Reduces the set of given signals to the signals that actually exit on a concrete signal line. Propagated
	 * signals represent all signals known from the current search tree path. Each block
	 * (including busSelector and busCreator) may impose certain restrictions on the signals propagated from the current path.
	 *
	 * If the block of a given simulink line is a {@link SimulinkBlock#isOfType(String) referenceBlock}, the
	 * actually exiting signals may be fetched from the portIndexSignals map by the port index of the given line.
	 * Returns an empty set if the current simulink line has no source port.
	 *
	 * @param outSignal target outgoing simulink line
	 * @param propagatedSignals currently propagated signals
	 * @return reduced set of signals, exiting on a given signal line.
	 */
	private Set<SimulinkDataDictionaryIndex.ShallowSimulinkBusElement> determineSignalsOnLine(SimulinkBlock block,
																							  Map<String, Set<SimulinkDataDictionaryIndex.ShallowSimulinkBusElement>> portIndexToSignalsMap, SimulinkLine outSignal,
																							  Set<SimulinkDataDictionaryIndex.ShallowSimulinkBusElement> propagatedSignals) throws StorageException {
		SimulinkOutPort srcPort = outSignal.getSrcPort();
		if (srcPort == null) {
			return Collections.emptySet();
		} else if (block.isOfType("Reference")) {
			// This can return null for an unmapped port, and the callees treat a null signal set
			// as empty.
			return portIndexToSignalsMap.get(srcPort.getIndex());
		} else if (block.isOfType("BusSelector")) {
			String outputSignals = block.getParameter("OutputSignals");
			if (outputSignals == null) {
				return propagatedSignals;
			}
			String[] selectedSignals = outputSignals.split(",");
			int portIndex = Integer.parseInt(srcPort.getIndex());
			// Port indices are 1-based. A port beyond the listed selections keeps all propagated
			// signals.
			if (selectedSignals.length < portIndex) {
				return propagatedSignals;
			}
			// Only the last dot-separated part is used. For example, "bus.inner.sig" gives "sig".
			String signal = StringUtils.getLastPart(selectedSignals[portIndex - 1], ".");
			List<SimulinkDataDictionaryIndex.ShallowSimulinkBusElement> busSignals =
					dependencyExtractionIndexes.simulinkDataDictionaryIndex.getSignalsOnBus(signal);

			// The result is the intersection of the selected bus's signals with those already
			// propagated.
			return busSignals.stream().filter(propagatedSignals::contains)
					.collect(Collectors.toSet());
		}

		return propagatedSignals;
	}

	/**
	 * Returns all the blocks to which the signals from a block without outgoing lines goes. If connected via goto
	 * block, resolves all respective from blocks. If this block is an Outport in a subsystem, returns all blocks
	 * outside the owning subsystem connected to the subsystem block.
	 */
	private static List<SimulinkBlock> getNextBlocksAfterDisconnectedBlock(SimulinkBlock blockWithoutOutgoingSignals,
																		   GotoFromResolver gotoFromResolver) {
		List<SimulinkBlock> nextBlocks;
		if (blockWithoutOutgoingSignals.isOfType("Goto")) {
			// A Goto block continues at every matching From block.
			nextBlocks = gotoFromResolver.getConnectedFromBlocks(blockWithoutOutgoingSignals);
		} else if (blockWithoutOutgoingSignals.isOfType("Outport") && blockWithoutOutgoingSignals.getParent()
				.isOfType("SubSystem") && !SimulinkUtils.isDisabledLibraryLink(blockWithoutOutgoingSignals.getParent())) {
			nextBlocks = SimulinkParsingAndDependencyUtils.getNextBlocksOutsideSubSystem(blockWithoutOutgoingSignals);
		} else {
			nextBlocks = Collections.emptyList();
		}

		return nextBlocks;
	}
}
