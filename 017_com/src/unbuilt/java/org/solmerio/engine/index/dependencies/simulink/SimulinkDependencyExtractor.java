/*
 * Extracts the model-level dependencies of one Simulink model. Each Reference block, and each
 * library link marked disabled, that resolves to another model becomes one TypeDependencies entry.
 * The bus signals leaving that block are then followed along lines, Goto/From pairs and subsystem
 * boundaries until they reach another such block, which is recorded as a location carrying the
 * signal names. extractDependencies loads the model through a cached LazyModelLoader, fills the
 * per-model map of incoming lines that the upstream type deduction falls back on, and then drives
 * a recursive walk over the block hierarchy.
 */
package org.solmerio.engine.index.dependencies.simulink;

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
import org.solmerio.engine.index.dependencies.DependencyExtractorBase;
import com.melnevo.index.dependencies.TypeDependencies;
import com.melnevo.index.resource.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.builder.SimulinkBusElement;
import org.solmerio.lib.simulink.builder.SimulinkModelBuildingException;
import org.solmerio.lib.simulink.model.ReferencedBlockInfo;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkOutPort;
import org.solmerio.lib.simulink.model.datahandler.GotoFromResolver;

public class SimulinkDependencyExtractor extends DependencyExtractorBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * keeps for each block of the current model a list of incoming lines. This
	 * map is filled in {@link #extractDependencies(TokenElementInfo)}.
	 */
	private Map<String, List<SimulinkLine>> modelsBlockToIncomingLinesMap;

	/** Simulink model loader used for retrieving models. */
	private LazyModelLoader modelLoader;

	/** {@inheritDoc} */
	@Override
	protected List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo) throws StorageException {

		// Returned as is on every early exit; entries added before a parse failure are kept, since
		// the catch below falls through to the final return.
		List<TypeDependencies> result = new ArrayList<>();
		// Collects locations for the reference currently being processed;
		// extractDependenciesFromModel replaces it with a fresh map after each reference.
		ListMap<String, ElementLocation> dependencyLocations = new ListMap<>();

		String modelUniformPath = tokenElementInfo.getUniformPath();

		// Simulink data dictionary files are skipped
		if (modelUniformPath.endsWith(".sldd")) {
			return result;
		}

		try {
			// Created once per extractor and reused, so models parsed for earlier elements,
			// including those loaded while resolving references, stay cached.
			if (modelLoader == null) {
				modelLoader = new LazyModelLoader(binaryContentIndex);
			}
			// An empty result means building this path failed, now or on an earlier call, and the
			// loader has logged it.
			Optional<SimulinkModel> model = modelLoader.getModelByUniformPath(modelUniformPath);
			if (!model.isPresent()) {
				return result;
			}

			Collection<SimulinkLine> allContainedLines = model.get().getContainedLinesRecursively();
			// Maps each destination block id to the lines entering it across all nesting levels,
			// dropping lines without a destination port; it is rebuilt for every model and must be
			// filled before the walk, because getIncomingLinesForDisconnectedBlock searches it by
			// block name.
			modelsBlockToIncomingLinesMap = allContainedLines.stream()
					.filter(line -> line.getDstPort() != null)
					.collect(Collectors.groupingBy(line -> line.getDstPort().getBlock().getId()));

			extractDependenciesFromModel(model.get(), dependencyLocations, modelUniformPath, result,
					new GotoFromResolver(model.get()));

		} catch (SimulinkModelBuildingException | IOException e) {
			// Only parse and I/O failures are caught here; a StorageException propagates to the
			// caller.
			LOGGER.warn("Encountered unparsable Simulink model: " + modelUniformPath + ": " + e.getMessage(), e);
		}

		return result;
	}

	/**
	 * Recursive function, which looks for all sub-models to extract dependencies
	 * from.
	 */
	private void extractDependenciesFromModel(SimulinkBlock model,
			ListMap<String, ElementLocation> dependencyLocations,
			String modelUniformPath,
			List<TypeDependencies> result,
			GotoFromResolver gotoFromResolver) throws StorageException, IOException, SimulinkModelBuildingException {
		for (SimulinkBlock block : model.getSubBlocks()) {
			// Only Reference blocks and disabled library links can point at another model; every
			// other block is left to the recursion below.
			if (!"Reference".equals(block.getType()) && !SimulinkParsingAndDependencyUtils.isDisabledLibrary(block)) {
				continue;
			}

			ReferencedBlockInfo referenceInfo = block.getReferencedBlockInfo();
			if (referenceInfo == null) {
				continue;
			}

			// Resolves the referenced block name to a model path through the model info index; a
			// reference that resolves to nothing produces no entry.
			String modelName = SimulinkParsingAndDependencyUtils.getReferencedPath(
					referenceInfo.getBlockName(), simulinkModelInfoIndex,
					true);
			if (modelName == null) {
				continue;
			}

			// The reference block itself is the first location of the dependency, without signal
			// names.
			dependencyLocations.add(modelName, new QualifiedNameLocation(block.getId(), modelUniformPath,
					modelUniformPath));

			Map<String, Set<SimulinkBusElement>> portToSignals = getSignalsExitingReferenceBlock(block);

			// The port map is non-null only on this first call, which keeps the start block from
			// being recorded as a dependency of itself; when the chosen signal set is null or
			// empty the search returns at once.
			searchForSignalDependencies(block, modelUniformPath, dependencyLocations, gotoFromResolver,
					new IdentityHashSet<>(),
					// it is possible to have multiple out signals, so take any,
					// but only one is necessary to start
					CollectionUtils.getAny(portToSignals.values()),
					portToSignals);

			// Signal locations found downstream, whatever model they point at, are filed under
			// this reference's TypeDependencies; the map is then replaced so the next reference
			// starts empty.
			result.add(new TypeDependencies(modelName, dependencyLocations));
			dependencyLocations = new ListMap<>();
		}

		/*
		 * Recurse into blocks with sub-blocks, skipping disabled library links
		 */
		List<SimulinkBlock> availableSubSystems = model.getSubBlocks().stream().filter(
				(subBlock) -> subBlock.hasSubBlocks() && !SimulinkParsingAndDependencyUtils.isDisabledLibrary(subBlock)).collect(Collectors.toList());
		// Each sub-block with children is walked with the same result list and resolver, including
		// Reference blocks that carry children; disabled library links are not entered.
		for (SimulinkBlock block : availableSubSystems) {
			extractDependenciesFromModel(block, new ListMap<>(), modelUniformPath, result, gotoFromResolver);
		}

	}

	/**
	 * Builds a map from output port number to the bus elements leaving the referenced block
	 * through that port, read from the Outport blocks inside the block the reference points at.
	 */
	private Map<String, Set<SimulinkBusElement>> getSignalsExitingReferenceBlock(SimulinkBlock referenceBlock) throws StorageException {

		Map<String, Set<SimulinkBusElement>> portToSignals = new HashMap<>();

		// A reference with no outgoing lines carries no signals onward, so the referenced model is
		// not loaded.
		if (referenceBlock.getOutLines().isEmpty()) {
			return portToSignals;
		}

		SimulinkBlock srcBlock = SimulinkParsingAndDependencyUtils.getBlockReferencedBy(
				referenceBlock, simulinkModelInfoIndex, modelLoader);

		if (srcBlock == null) {
			return portToSignals;
		}

		List<SimulinkBlock> outPorts = srcBlock.getSubBlocks().stream()
				.filter(b -> b.getType().equals("Outport")).collect(Collectors.toList());

		for (SimulinkBlock port : outPorts) {
			String outDataType = port.getParameter("OutDataTypeStr");
			if (outDataType == null) {
				continue;
			}

			Set<String> busNames = new HashSet<>();
			if ("Inherit: auto".equals(outDataType)) {
				List<SimulinkLine> incomingLines = port.getInLines();
				deduceInheritedSignalsOutDataTypes(incomingLines, busNames, new HashSet<>());
			} else {
				// An explicit type such as "Bus: MyBus " yields the bus name "MyBus"; a type
				// without that prefix is looked up as given.
				busNames.add(StringUtils.stripPrefix(outDataType, "Bus: ").trim());
			}

			Set<SimulinkBusElement> signalsOnBus = new HashSet<>();

			for (String busName : busNames) {
				// Names that are not buses in the data dictionary index add nothing, so a port can
				// map to an empty set.
				List<SimulinkBusElement> elements = simulinkDataDictionaryIndex.getSignalsOnBus(busName);

				if (elements != null) {
					signalsOnBus.addAll(elements);
				}
			}

			// Keyed by the Outport's Port parameter, a string later matched against the index of a
			// line's source port.
			portToSignals.put(port.getParameter("Port"), signalsOnBus);
		}
		return portToSignals;
	}

	/** Deduce signal data type of inheritAuto signals */
	private void deduceInheritedSignalsOutDataTypes(List<SimulinkLine> incomingLines, Set<String> deducedSignalDataTypes, HashSet<SimulinkBlock> visitedBlocks) {
		// Walks upstream from the given lines and collects the first explicit output data type
		// found on each path; a null list ends the walk.
		if (incomingLines == null) {
			return;
		}

		for (SimulinkLine line : incomingLines) {
			SimulinkOutPort srcPort = line.getSrcPort();

			if (srcPort == null) {
				continue;
			}
			SimulinkBlock srcBlock = srcPort.getBlock();

			// avoid traversing the same block again
			if (visitedBlocks.contains(srcBlock)) {
				continue;
			}
			visitedBlocks.add(srcBlock);

			String retrievedOutDataType = SimulinkParsingAndDependencyUtils.getSignalOutDataTypeForBlock(srcBlock,
					srcPort.getIndex());
			// A block with a known type ends this path; its own inputs are not followed.
			if (retrievedOutDataType != null) {
				deducedSignalDataTypes.add(retrievedOutDataType);
				continue;
			}

			List<SimulinkLine> inLines = srcBlock.getInLines();

			if (!inLines.isEmpty()) {
				deduceInheritedSignalsOutDataTypes(inLines, deducedSignalDataTypes, new HashSet<>(visitedBlocks));
				// Goes on with the remaining incoming lines once a line with an upstream input has
				// been followed.
				continue;
			}

			// A source block with no incoming lines, such as a subsystem Inport, is given
			// substitute lines so the search can continue past it.
			inLines = getIncomingLinesForDisconnectedBlock(srcBlock);

			deduceInheritedSignalsOutDataTypes(inLines, deducedSignalDataTypes, new HashSet<>(visitedBlocks));
		}
	}

	private List<SimulinkLine> getIncomingLinesForDisconnectedBlock(SimulinkBlock blockWithoutIncomingLines) {

		// For an Inport of a SubSystem the walk continues from the incoming lines of the block
		// outside that getPreviousBlockOutsideSubSystem returns.
		if (blockWithoutIncomingLines.getType().equals("Inport")
				&& blockWithoutIncomingLines.getParent().getType().equals("SubSystem")) {
			SimulinkBlock prevBlock = SimulinkParsingAndDependencyUtils.getPreviousBlockOutsideSubSystem(
					blockWithoutIncomingLines);

			if (prevBlock != null) {
				return prevBlock.getInLines();
			}
		}

		// Otherwise a destination block whose id ends with the same last segment is used: for id
		// "m/A/Sig" the name is "Sig" and a key "m/B/Sig" matches; the first match in the map's
		// iteration order wins.
		String blockName = StringUtils.getLastPart(blockWithoutIncomingLines.getId(), "/");
		Optional<String> newKey = modelsBlockToIncomingLinesMap.keySet().stream()
				.filter((key) -> key.endsWith(blockName)).findFirst();

		if (newKey.isPresent()) {
			return modelsBlockToIncomingLinesMap.get(newKey.get());
		}

		// No match leaves this path without a type.
		return Collections.emptyList();
	}

	/**
	 * Follows a set of bus elements forward from a block; each Reference block or disabled library
	 * link reached adds a signal location to dependencyLocations.
	 */
	private void searchForSignalDependencies(
			SimulinkBlock block,
			String modelUniformPath,
			ListMap<String, ElementLocation> dependencyLocations,
			GotoFromResolver gotoFromResolver,
			IdentityHashSet<SimulinkBlock> visitedBlocks,
			Set<SimulinkBusElement> propagatedSignals,
			Map<String, Set<SimulinkBusElement>> portIndexToSignalsMap
	) throws StorageException, IOException, SimulinkModelBuildingException {
		if (block == null) {
			return;
		}

		// A block already on the current path, or a branch that carries no signals, ends the
		// search.
		if (visitedBlocks.contains(block) || propagatedSignals == null || propagatedSignals.isEmpty()) {
			return;
		}

		// Reaching a reference or disabled library records a dependency, except on
		// the initial call, which passes the port map
		if ((block.getType().equals("Reference") || SimulinkParsingAndDependencyUtils.isDisabledLibrary(block)) && portIndexToSignalsMap == null) {
			createDependency(block, dependencyLocations, modelUniformPath, propagatedSignals);
			return;
		}

		// Marked only after the dependency check, so a reference reached on several paths is
		// recorded each time it is reached.
		visitedBlocks.add(block);

		Collection<SimulinkLine> allOutSignals = block.getOutLines();

		if (allOutSignals.isEmpty()) {
			// A block without outgoing lines may still pass its signal on, through matching From
			// blocks or out of its subsystem.
			List<SimulinkBlock> nextBlocks = getNextBlocksAfterDisconnectedBlock(block, gotoFromResolver);

			for (SimulinkBlock nextBlock : nextBlocks) {
				// Each branch gets its own copies of the visited set and the signal set, so
				// branches do not affect each other.
				searchForSignalDependencies(
						nextBlock, modelUniformPath, dependencyLocations, gotoFromResolver,
						new IdentityHashSet<>(visitedBlocks),
						new HashSet<>(propagatedSignals),
						portIndexToSignalsMap
				);
			}
		} else {
			for (SimulinkLine outSignal : allOutSignals) {
				// Each outgoing line gets its own signal set, narrowed for that line, and its own
				// copy of the visited set.
				Set<SimulinkBusElement> signalsOnLine = determineSignalsOnLine(block, portIndexToSignalsMap, outSignal,
						new HashSet<>(propagatedSignals));
				traverseOutgoingSignal(outSignal, dependencyLocations, gotoFromResolver, modelUniformPath,
						new IdentityHashSet<>(visitedBlocks), signalsOnLine);
			}
		}
	}

	/**
	 * Resolves the block's referenced model and records a location with the boolean set to true
	 * and the names of the signals that arrived; unresolvable references are skipped.
	 */
	private void createDependency(SimulinkBlock block, ListMap<String, ElementLocation> dependencyLocations,
								  String modelUniformPath, Set<SimulinkBusElement> propagatedSignals) throws StorageException {
		ReferencedBlockInfo referenceInfo = block.getReferencedBlockInfo();
		if (referenceInfo == null) {
			return;
		}

		String dependency = SimulinkParsingAndDependencyUtils.getReferencedPath(
				referenceInfo.getBlockName(), simulinkModelInfoIndex,
				true);

		if (dependency == null) {
			return;
		}

		dependencyLocations.add(dependency, new QualifiedNameLocation(block.getId(), modelUniformPath,
				modelUniformPath, true, CollectionUtils.map(propagatedSignals, SimulinkBusElement::getName)));

	}

	/**
	 * Given the {@link SimulinkBusElement}s exiting this block on the given
	 * outgoing line, determine the set of the given {@link SimulinkBusElement}s
	 * that exit this block via this line.
	 * <p>
	 * In many cases, this is just all given outgoing {@link SimulinkBusElement}s, but
	 * some blocks, e.g. Bus Selectors, only output a subset of incoming
	 * {@link SimulinkBusElement}s.
	 * <p>
	 * In the case of a Reference block, the {@link SimulinkBusElement}s are
	 * looked up in the given map by the index of the line's source port.
	 */
	private Set<SimulinkBusElement> determineSignalsOnLine(SimulinkBlock block,
														   Map<String, Set<SimulinkBusElement>> portIndexToSignalsMap, SimulinkLine outSignal,
														   Set<SimulinkBusElement> propagatedSignals) throws StorageException {

		SimulinkOutPort srcPort = outSignal.getSrcPort();
		if (srcPort == null) {
			return Collections.emptySet();
		}

		// For the start Reference block, the line's source port index selects the set from the
		// port map; a port missing from the map gives null, which traverseOutgoingSignal treats as
		// no signals.
		if (block.getType().equals("Reference")) {
			return portIndexToSignalsMap.get(srcPort.getIndex());
		}

		if (block.getType().equals("BusSelector")) {
			// The code reads OutputSignals as comma-separated selections in output port order.
			String outputSignals = block.getParameter("OutputSignals");

			if (outputSignals == null) {
				return propagatedSignals;
			}

			String[] selectedSignals = outputSignals.split(",");

			int portIndex = Integer.parseInt(srcPort.getIndex());
			// With fewer entries than the port number, all incoming signals pass unchanged.
			if (selectedSignals.length < portIndex) {
				return propagatedSignals;
			}

			// Example: OutputSignals "bus.a,bus.b" on port 2 selects "bus.b", whose last part "b"
			// is looked up as a bus name.
			String signal = StringUtils.getLastPart(selectedSignals[portIndex - 1], ".");

			List<SimulinkBusElement> busSignals = simulinkDataDictionaryIndex.getSignalsOnBus(signal);
			if (busSignals == null) {
				// A name that is not a bus stands for a single element with that name.
				busSignals = Collections.singletonList(new SimulinkBusElement(signal, null));
			}

			// Only elements that actually arrived are kept, so a selection outside the incoming
			// set yields an empty set and ends that line.
			return busSignals.stream().filter(propagatedSignals::contains).collect(Collectors.toSet());
		}

		return propagatedSignals;
	}

	private static List<SimulinkBlock> getNextBlocksAfterDisconnectedBlock(SimulinkBlock blockWithoutOutgoingSignals,
																		   GotoFromResolver gotoFromResolver) {
		// A Goto passes its signal to the From blocks the resolver matches to it.
		if (blockWithoutOutgoingSignals.getType().equals("Goto")) {
			return gotoFromResolver.getConnectedFromBlocks(blockWithoutOutgoingSignals);
		}

		// An Outport of a SubSystem that is not a disabled library link continues at the blocks
		// its port feeds outside the subsystem.
		if (blockWithoutOutgoingSignals.getType().equals("Outport") &&
				blockWithoutOutgoingSignals.getParent().getType().equals("SubSystem") &&
				!SimulinkParsingAndDependencyUtils.isDisabledLibrary(blockWithoutOutgoingSignals.getParent())) {
			return SimulinkParsingAndDependencyUtils.getNextBlocksOutsideSubSystem(blockWithoutOutgoingSignals);
		}

		return Collections.emptyList();
	}

	private void traverseOutgoingSignal(SimulinkLine outSignal, ListMap<String, ElementLocation> dependencyLocations,
										GotoFromResolver gotoFromResolver,
										String modelUniformPath, IdentityHashSet<SimulinkBlock> visitedBlocks,
										Set<SimulinkBusElement> propagatedSignals
	) throws StorageException, IOException, SimulinkModelBuildingException {
		// Lines that carry no signals or have no destination are not followed.
		if (propagatedSignals == null || propagatedSignals.isEmpty() || outSignal.getDstPort() == null) {
			return;
		}

		SimulinkBlock dstBlock = outSignal.getDstPort().getBlock();

		// A Reference or disabled library link ends the path and is recorded with the signals that
		// reached it.
		if (dstBlock.getType().equals("Reference") || SimulinkParsingAndDependencyUtils.isDisabledLibrary(dstBlock)) {
			createDependency(dstBlock, dependencyLocations, modelUniformPath, propagatedSignals);
			return;
		}

		if (dstBlock.getType().equals("SubSystem")) {
			// Entering a SubSystem jumps to the block inside that the line's port leads to; if
			// none is found the path ends.
			Optional<SimulinkBlock> nextBlock = SimulinkParsingAndDependencyUtils.getNextBlockInsideSubSystem(outSignal);

			if (!nextBlock.isPresent()) {
				return;
			}

			dstBlock = nextBlock.get();
		} else if ("BusCreator".equals(dstBlock.getType())) {
			// This updates propagatedSignals in place before it is copied into the next search
			// step, so it is copied first: it may be a Reference port's set from the port map,
			// shared by the port's other lines.
			propagatedSignals = new HashSet<>(propagatedSignals);
			SimulinkParsingAndDependencyUtils.updatePropagatedSignals(
					dstBlock, propagatedSignals, simulinkDataDictionaryIndex
			);
		}

		// The port map is null from here on, so any Reference block reached later is recorded
		// rather than treated as a start.
		searchForSignalDependencies(
				dstBlock, modelUniformPath, dependencyLocations, gotoFromResolver, visitedBlocks,
				new HashSet<>(propagatedSignals), null
		);
	}
}
