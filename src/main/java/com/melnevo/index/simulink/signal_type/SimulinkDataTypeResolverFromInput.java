package com.melnevo.index.simulink.signal_type;

import com.google.common.collect.Multimap;
import com.melnevo.index.dependencies.simulink.DataDictionaryLoader;
import com.melnevo.index.simulink.LibraryBlockIdentifier;
import com.melnevo.index.simulink.SimulinkBlockPort;

import eu.galriro.check.simulink.stateflow_data_typing.StateflowVariableTypeExtractor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.EnumUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.builder.SimulinkBus;
import org.solmerio.lib.simulink.builder.SimulinkBusElement;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkInPort;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkOutPort;
import org.solmerio.lib.simulink.model.SimulinkPortBase;
import org.solmerio.lib.simulink.model.SimulinkResolvedDataTypes;
import org.solmerio.lib.simulink.model.SimulinkResolvedInformation;
import org.solmerio.lib.simulink.model.stateflow.StateflowBlock;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.types.ENumericDataType;
import org.solmerio.lib.simulink.types.SimulinkDataTypeUtils;
import org.solmerio.lib.simulink.util.SimulinkBusUtils;
import org.solmerio.lib.simulink.util.SimulinkUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Recursive Algorithm to determine the data types from the user inputs. For that, all user inputs were recursively
 * handled and the data types compared. For approximating the data types of output ports the algorithm must be repeated
 * multiple times. If after a loop no more alterations were performed a fixpoint is reached.
 * <p>
 * This algorithm can handle simulink subsystems and libraries. Libraries are identified by their name (Reference Block)
 * and there is only resolved if a block of the corresponding library is resolved.
 */
class SimulinkDataTypeResolverFromInput {

    private static final String DEFAULT_DATA_TYPE = "double";
    private static final Logger LOGGER = LogManager.getLogger();
    private static final Set<String> BUS_OUTPUT_SUPPORTED_BLOCKS = Set.of("Assignment", "BusAssignment", "BusCreator",
            "BusSelector", "Constant", "DataStoreRead", "Delay", "Ground", "From", "FromFile", "SignalSpecification",
            "FromWorkspace", "FunctionCaller", "InitialCondition", "Inport", "Switch", "MATLABFcn", "MATLABSystem",
            "Memory", "Merge", "PermuteDimensions", "PreLookup", "RateTransition", "Reshape", "Selector",
            "SignalConversion", "SignalEditor", "SubSystem", "ManualSwitch", "UnitDelay", "Concatenate",
            "ZeroOrderHold");
    private final SimulinkLibraryLoader libraryLoader;
    private final DataDictionaryLoader dataDictionaryLoader;
    private final SimulinkDataTypeUpdater updater;
    private final Multimap<SimulinkBlock, SimulinkTypeLink> typeLinks;
    private final List<SimulinkDataDictionary> dictionaries;
    private final SimulinkResolvedDataTypes resolvedDataTypes;
    private final Set<SimulinkBlock> visitedBlocks = new HashSet<>();
    private final LibraryResolutionState resolutionState;
    private final Map<String, SimulinkDataTypeResolver> resolvedDataTypesForEmbeddedModels;
    private final Map<String, String> signalNameToDataType = new HashMap<>();
    // Tracks the last resolved input types for each library reference block,
    // used to detect when inputs have changed and a cached result needs recomputation.
    private final Map<SimulinkBlock, Map<SimulinkBlockPort, String>> lastResolvedInputs = new HashMap<>();

    private final PerSignatureCaptureAccumulator captureAccumulator;
    private final @Nullable String containingSignature;

    public SimulinkDataTypeResolverFromInput(SimulinkLibraryLoader libraryLoader,
                                             DataDictionaryLoader dataDictionaryLoader,
                                             SimulinkResolvedDataTypes resolvedDataTypes,
                                             Multimap<SimulinkBlock, SimulinkTypeLink> typeLinks,
                                             Map<String, SimulinkDataTypeResolver> resolvedDataTypesForEmbeddedModels,
                                             List<SimulinkDataDictionary> dictionaries,
                                             LibraryResolutionState resolutionState,
                                             PerSignatureCaptureAccumulator captureAccumulator,
                                             @Nullable String containingSignature) {
        this.libraryLoader = libraryLoader;
        this.dataDictionaryLoader = dataDictionaryLoader;
        this.resolvedDataTypes = resolvedDataTypes;
        this.typeLinks = typeLinks;
        this.resolvedDataTypesForEmbeddedModels = resolvedDataTypesForEmbeddedModels;
        this.dictionaries = dictionaries;
        this.resolutionState = resolutionState;
        this.captureAccumulator = captureAccumulator;
        this.containingSignature = containingSignature;
        this.updater = new SimulinkDataTypeUpdater(resolvedDataTypes, typeLinks, dictionaries);
    }

    private boolean isCapturing() {
        return captureAccumulator != PerSignatureCaptureAccumulator.NO_OP;
    }

    /**
     * Captures a freshly resolved library reference usage.
     */
    private void captureResolvedUsage(SimulinkModel resolvedModel, SimulinkBlock referenceBlock,
                                      Map<SimulinkBlockPort, String> inputDataTypes,
                                      SimulinkResolvedDataTypes freshResolvedDataTypes) {
        if (!isCapturing()) {
            return;
        }
        captureAccumulator.capture(resolvedModel.getUniformPath(),
                SimulinkPropagationUtils.canonicalInputSignature(inputDataTypes),
                freshResolvedDataTypes,
                referenceBlock.getModel().getUniformPath(),
                containingSignature,
                referenceBlock.getId());
    }

    /** Records a capture-cache hit for {@code referenceBlock}. */
    private void captureReusedUsagePointer(SimulinkModel resolvedModel, SimulinkBlock referenceBlock,
                                           Map<SimulinkBlockPort, String> inputDataTypes) {
        if (!isCapturing()) {
            return;
        }
        captureAccumulator.capturePointer(resolvedModel.getUniformPath(),
                SimulinkPropagationUtils.canonicalInputSignature(inputDataTypes),
                referenceBlock.getModel().getUniformPath(),
                containingSignature,
                referenceBlock.getId());
    }

    /**
     * Employs a heuristic to resolve data types, as there can be variable data types based on inputs. From each block,
     * the data types of the output are estimated based on the block type. Note that some blocks have an output data
     * type specification itself, some inherit the type from the input and some libraries may be referenced and
     * additional information from the block must be extracted.
     * <p>
     * This method is called loop-fashion yielding to different results on each loop as data types in the output
     * information may be changed.
     */
    public Map<String, SimulinkDataTypeResolver> resolveOutputDataTypesBelowBlock(SimulinkModel model,
                                                                                  SimulinkBlock rootBlock) throws StorageException {
        // The model itself is marked visited so that the recursion through predecessors can never
        // re-enter the root while this pass is running.
        visitedBlocks.add(model);
        List<SimulinkBlock> blocks = SimulinkUtils.listBlocksDepthFirst(rootBlock, true, true);
        resolveOutputDataTypes(blocks);
        setDefaultForUnresolvedInheritAuto(blocks);
        // A second fixpoint run is needed because the defaults set for unresolved "Inherit: auto"
        // blocks become new inputs for their successors, which would otherwise keep their earlier
        // result.
        resolveOutputDataTypes(blocks);
        return resolvedDataTypesForEmbeddedModels;
    }

    /**
     * Repeats the forward pass, the backward pass and the type-link correction until a full round
     * changes no stored data type. Each round starts with the update flag cleared, and the round
     * ends only when that flag stays false.
     */
    private void resolveOutputDataTypes(List<SimulinkBlock> blocks) throws StorageException {
        do {
            LOGGER.debug("Start new loop");
            updater.setBlocksUpdated(false);
            resolveDataTypesFromInput(blocks);
            backpropagateOutputDataTypes(blocks);
            updateTypeLinks();
            // Visited blocks are cleared only after a whole round, so each block is resolved at
            // most once per round but can be revisited in the next round once its inputs have
            // changed.
            visitedBlocks.clear();
        } while (updater.hasBeenUpdated());
    }

    /**
     * Corrects the type of blocks that affect a signal without having an out port
     */
    private void updateTypeLinks() {
        // Only Inport blocks without a resolved type on port "1" are corrected here. Their type is
        // derived from what the successors expect, because nothing upstream inside this model can
        // supply it.
        for (SimulinkBlock block : typeLinks.keySet()) {
            if (SimulinkUtils.isInport(block) && resolvedDataTypes.getResolvedOutputDataTypesForBlock(block, "1") ==
                    null) {
                determineDataTypeFromSuccessors(block);
            }
        }
    }

    /**
     * Propagates data types from the current block backwards and updates the data type of all predecessor blocks
     * accordingly.
     */
    private void backpropagateOutputDataTypes(List<SimulinkBlock> blocks) {
        for (SimulinkBlock block : blocks) {
            backpropagateOutputDataTypes(block);
        }
    }

    /**
     * The type is pushed back only when all out ports of the block agree on exactly one type. With
     * zero types or with mixed types, nothing is propagated.
     */
    private void backpropagateOutputDataTypes(SimulinkBlock block) {
        Set<String> dataTypes = resolvedDataTypes.getResolvedDataTypesForAllOutports(block);
        if (dataTypes.size() != 1) {
            return;
        }
        String dataType = dataTypes.stream().findFirst().orElse(null);
        for (SimulinkLine line : block.getInLines()) {
            SimulinkOutPort srcPort = line.getSrcPort();
            // Lines with no source port, and destination ports that do not take part in back
            // propagation, are skipped.
            if (srcPort == null || !SimulinkDataTypeUtils.isPortWithBackPropagation(line.getDstPort())) {
                continue;
            }
            String type = resolvedDataTypes.getResolvedOutputDataTypesForBlock(srcPort.getBlock(), srcPort.getIndex());
            // A source port that already has a type is never overwritten. Subsystems and
            // references are excluded because their out port types come from their own contents,
            // not from one shared input type.
            if (type == null && !block.isOfType("SubSystem") && !block.isOfType("Reference")) {
                updater.updateInformation(srcPort.getBlock(), srcPort.getIndex(), dataType);
            }
        }
    }

    /**
     * Resolves the input data types for all blocks connected to the input of the block specified in the blocks argument.
     */
    private void resolveDataTypesFromInput(List<SimulinkBlock> blocks) throws StorageException {
        for (SimulinkBlock block : blocks) {
            resolveDataTypesFromInput(block);
        }
    }

    /**
     * Internal subsystem references are marked visited before they are resolved, so that the
     * predecessor recursion inside the resolution cannot loop back into the same block.
     */
    private void resolveDataTypesFromInput(SimulinkBlock block) throws StorageException {
        if (!needsUpdate(block)) {
            return;
        }
        if (SimulinkUtils.isInternalSubsystemReference(block)) {
            visitedBlocks.add(block);
            resolveDataTypesForInternalReference(block);
            return;
        }

        // Non-reference subsystems are not resolved as a whole unit; only subsystem references are.
        if (block.isOfType("SubSystem") && !SimulinkUtils.isSubsystemReferenceBlock(block)) {
            return;
        }
        visitedBlocks.add(block);
        resolveDatatypeByBlockTypeOrInheritanceRule(block);
    }

    private void resolveDatatypeByBlockTypeOrInheritanceRule(SimulinkBlock block) throws StorageException {
        // This can be null when the block declares no output data type. The first branches below
        // tolerate null, and the null case then falls into the "same as first input" branch before
        // any method is called on it.
        String dataType = SimulinkDataTypeUtils.getUnresolvedOutputDataType(block);
        // The order of these checks matters. Library and subsystem references must be handled
        // before the generic inheritance strings, because a reference block can also carry such a
        // string.
        if (SimulinkUtils.referencesCustomLibrary(block)) {
            LOGGER.debug("Resolve Input for {}", block);
            resolveDataTypesForLibrary(block);
        } else if (SimulinkUtils.isSubsystemReferenceBlock(block)) {
            resolveDataTypesForSubsystemReferenceBlock(block);
        } else if ("BusCreator".equals(block.getType())) {
            resolveDataTypeForBusCreator(block, dataType);
        } else if (block.isOfType("BusSelector") && dataType == null) {
            determineDataTypeFromDataDictionaryBus(block);
        } else if (block.isOfType("S-Function")) {
            determineDataTypeFromStateflow(block);
        } else if (block.isOfType("Interpolation_n-D")) {
            // For Interpolation_n-D the table data is taken from the last in port. For example,
            // with 3 in ports the type is taken from port "3".
            int tableDataIndex = block.getInPorts().size();
            determineDataTypeFromInput(block, Integer.toString(tableDataIndex));
        } else if (dataType == null || "Inherit: Same as first input".equals(dataType) || "Inherit: Same as input"
                .equals(dataType) || "Inherit: All ports same datatype".equals(dataType)) {
            determineDataTypeFromInput(block, "1");
        } else if ("Inherit: Same as second input".equals(dataType)) {
            determineDataTypeFromInput(block, "2");
        } else if ("Inherit: Inherit via internal rule".equals(dataType)) {
            determineDataTypeFromInternalRule(block);
        } else if ("Inherit: Inherit via back propagation".equals(dataType)) {
            determineDataTypeFromBackPropagation(block);
        } else if ("Inherit: Keep MSB".equals(dataType)) {
            determineDataTypeFromMSB(block);
        } else if ("Inherit: Keep LSB".equals(dataType)) {
            determineDataTypeFromLSB(block);
        } else if ("Inherit: Match scaling".equals(dataType)) {
            determineDataTypeMatchScaling(block);
        } else if (dataType.startsWith("Bus")) {
            updater.updateInformation(block, dataType);
        } else if (block.isOfType("Outport") && "Inherit: auto".equals(dataType)) {
            determineDataTypeFromInheritAutoOutPort(block);
        }
    }

    private void resolveDataTypeForBusCreator(SimulinkBlock block, String type) throws StorageException {
        // A named bus ("Bus: X") also fixes the types of the signals feeding the creator, taken
        // from the dictionary. An anonymous bus only records the signal types so that a later
        // BusSelector can look them up by name.
        if (type != null && type.startsWith("Bus: ")) {
            determineInputSignalsDataTypeFromDataDictionary(block, type);
            updater.updateInformation(block, type);
        } else {
            determineSignalDataTypeFromBusCreator(block);
            updater.updateInformation(block, "Bus");
        }
    }

    /**
     * Searches for the used bus elements in the data dictionary and updates the input signal data types accordingly.
     */
    private void determineInputSignalsDataTypeFromDataDictionary(SimulinkBlock busCreatorBlock, String busType) {
        if (!busType.startsWith("Bus: ")) {
            return;
        }
        // For example, "Bus: Sensors" gives the dictionary lookup name "Sensors".
        String busName = StringUtils.stripPrefix(busType, "Bus: ");
        Optional<SimulinkBus> potentialInputBus = SimulinkUtils.findDataDictionaryEntry(dictionaries, busName,
                SimulinkBus.class);
        if (potentialInputBus.isEmpty()) {
            return;
        }
        for (SimulinkInPort inPort : busCreatorBlock.getInPorts()) {
            Optional<String> optionalSignalName = inPort.getSignalName();
            // Unnamed input signals cannot be matched to a bus element, so they are left
            // unchanged.
            if (optionalSignalName.isEmpty()) {
                continue;
            }
            SimulinkOutPort outPort = SimulinkUtils.getConnectedOutPort(inPort);
            SimulinkBlock outBlock = SimulinkUtils.getConnectedBlock(inPort);
            if (outPort == null || outBlock == null) {
                continue;
            }
            Optional<SimulinkBusElement> busElement = SimulinkBusUtils.determineBusElement(optionalSignalName.get(),
                    potentialInputBus.get(), dictionaries);
            busElement.ifPresent(simulinkBusElement -> updater.updateInformation(outBlock, outPort.getIndex(),
                    simulinkBusElement.getDataType()));
        }
    }

    /**
     * Predecessors are resolved first so that the input types read here are available where
     * possible. A null type is still stored, and it later maps to "Unknown".
     */
    private void determineSignalDataTypeFromBusCreator(SimulinkBlock block) throws StorageException {
        checkPredecessorPrecondition(block);
        for (SimulinkInPort inPort : block.getInPorts()) {
            Optional<String> optionalSignalName = inPort.getSignalName();
            // "signal" is the fallback name when neither the line nor the source block provides
            // one. Several such inputs overwrite each other in the map, so only the last one is
            // kept.
            String signalName = "signal";
            String dataType = resolvedDataTypes.getInputDataType(block, inPort.getIndex());

            if (optionalSignalName.isEmpty()) {
                signalName = retrieveSignalNameFromOutBlockOrPort(inPort, signalName);
            } else {
                signalName = optionalSignalName.get();
            }
            // The map is shared across every bus creator this resolver handles. If two creators
            // use the same signal name, the one processed last wins.
            signalNameToDataType.put(signalName, dataType);
        }
    }

    private static String retrieveSignalNameFromOutBlockOrPort(SimulinkInPort inPort, String defaultSignalName) {
        SimulinkOutPort outPort = SimulinkUtils.getConnectedOutPort(inPort);
        SimulinkBlock outBlock = SimulinkUtils.getConnectedBlock(inPort);
        if (outPort == null || outBlock == null) {
            return defaultSignalName;
        }
        if (outBlock.isOfType("SubSystem")) {
            // For a subsystem source, the name of the matching inner Outport block is used as the
            // signal name, because the bus element is named after that Outport.
            List<SimulinkBlock> outPortBlocks =
                    outBlock.getSubBlocks().stream().filter(blk -> blk.getType().equals("Outport")).toList();
            if (outPortBlocks.size() > 1) {
                // This case indicates that the connected block has multiple output ports. Therefore, some of them
                // may be used to create the bus. Beside that the current port may be not the first out port.
                outPortBlocks = outPortBlocks.stream().filter(blk -> Objects.equals(blk.getParameter("Port"),
                        outPort.getIndex())).toList();
            }
            // Zero matches, or an ambiguous set of matches, falls back to the default name.
            if (outPortBlocks.size() != 1) {
                return defaultSignalName;
            }
            return outPortBlocks.get(0).getName();
        } else {
            return outBlock.getName();
        }
    }

    /**
     * Searches for the defined bus in the Data dictionary and determines all bus elements. The retrieved information can
     * then be used to update the out port data types.
     */
    private void determineDataTypeFromDataDictionaryBus(SimulinkBlock block) throws StorageException {
        checkPredecessorPrecondition(block);
        String inputDataType = resolvedDataTypes.getInputDataType(block, "1");
        if (inputDataType == null) {
            return;
        }
        List<Optional<SimulinkBusElement>> busElements = SimulinkBusUtils.determineAllBusElementsInOutputSignals(block,
                inputDataType, dictionaries);
        List<String> outputSignalNames = SimulinkBusUtils.getOutputSignalNames(block);
        // An empty element list means the dictionary knows no bus for this input. In that case the
        // output names are resolved through the signal map filled in by bus creators.
        if (busElements.isEmpty()) {// No bus definitions were found in the data dictionary.
            updateDatatypeFromSignalMap(block, outputSignalNames);
        } else {
            updateDataTypesFromBusElements(block, inputDataType, busElements, outputSignalNames);
        }
    }

    private void updateDataTypesFromBusElements(SimulinkBlock block, String inputDataType,
                                                List<Optional<SimulinkBusElement>> busElements,
                                                List<String> outputSignalNames) {
        String busName = StringUtils.stripPrefix(inputDataType, "Bus: ");
        // This assumes that busElements is aligned by position with outputSignalNames, so that
        // element i belongs to out port i+1.
        for (int i = 0; i < outputSignalNames.size(); i++) {
            Optional<SimulinkBusElement> busElement = busElements.get(i);
            String portIndex = String.valueOf(i + 1);
            if (busElement.isPresent()) {
                String busElementDataType = busElement.get().getDataType();
                Optional<String> resolvedDataType =
                        SimulinkDataTypeUtils.resolveAliasDataType(busElementDataType, dictionaries);
                if (resolvedDataType.isPresent()) {
                    busElementDataType = resolvedDataType.get();
                }
                updater.updateInformation(block, portIndex, busElementDataType);
            } else {
                // "Unknown" is stored instead of leaving the port empty, so that the port counts
                // as resolved and the fixpoint loop can terminate.
                updater.updateInformation(block, portIndex, "Unknown");
                LOGGER.warn(
                        "Found unknown bus element {} of bus {} in block {} in model {}. Signal data type information" +
                                " may be incomplete.", outputSignalNames.get(i), busName, block.buildQualifiedName(),
                        block.getModel().getUniformPath());
            }
        }
    }

    private void updateDatatypeFromSignalMap(SimulinkBlock block, List<String> busElementNames) {
        for (int i = 0; i < busElementNames.size(); i++) {
            String portIndex = String.valueOf(i + 1);
            String busElementName = busElementNames.get(i);
            String dataType = signalNameToDataType.get(busElementName);
            // Names that are missing from the map get "Unknown" for the same reason.
            updater.updateInformation(block, portIndex, Objects.requireNonNullElse(dataType, "Unknown"));
        }
    }

    /**
     * A block needs update if it does not have resolved any output data types yet or if it is a referenced library and
     * not all reachable blocks in the corresponding library have a data type yet, or if it is a subsystem reference
     * block and not all reachable non-reference subsystem blocks in the reference subsystem model have a data type yet.
     */
    private boolean needsUpdate(SimulinkBlock block) throws StorageException {
        // Each block is resolved at most once per round. This is also what stops the predecessor
        // and successor recursion.
        if (visitedBlocks.contains(block)) {
            return false;
        }
        // Blocks without out ports store a single type for the block itself, so they are resolved
        // once and never again.
        if (block.getOutPorts().isEmpty()) {
            return !resolvedDataTypes.contains(block);
        }
        if (SimulinkUtils.referencesCustomLibrary(block)) {
            List<SimulinkModel> libraryModels = libraryLoader.loadLibraryFromReferenceBlock(block);
            // A change in library input types forces a new resolution even when all out ports
            // already have types, because the cached result belongs to the old input signature.
            if (libraryInputTypesChanged(block, libraryModels)) {
                return true;
            }
            for (SimulinkModel libraryModel : libraryModels) {
                SimulinkDataTypeResolver typeResolver =
                        resolvedDataTypesForEmbeddedModels.get(libraryModel.getUniformPath());
                if (typeResolver == null) {
                    // A library that has not been resolved yet does not force an update here. The
                    // final out port check decides instead.
                    continue;
                }
                SimulinkBlock referencedLibraryBlock =
                        SimulinkPropagationUtils.extractReferencedBlock(libraryModel, block.getSourceBlockName());
                if (typeResolver.hasUnresolvedInPortDataTypes(referencedLibraryBlock)) {
                    return true;
                }
            }
        } else if (SimulinkUtils.isSubsystemReferenceBlock(block)) {
            List<SimulinkModel> targetModels = libraryLoader.loadReferencedModelFromSubsystemReferenceBlock(block);
            if (subsystemInputTypesChanged(block, targetModels)) {
                return true;
            }
            for (SimulinkModel targetModel : targetModels) {
                SimulinkDataTypeResolver typeResolver =
                        resolvedDataTypesForEmbeddedModels.get(targetModel.getUniformPath());
                // Unlike libraries, a subsystem reference whose target has no resolver yet is
                // always resolved.
                if (typeResolver == null) {
                    return true;
                }
                if (typeResolver.hasUnresolvedInPortDataTypes(targetModel)) {
                    return true;
                }
            }
        } else if (SimulinkUtils.isInternalSubsystemReference(block)) {
            // Internal subsystem references need to be re-resolved if their input types changed or the
            // referenced block still has unresolved in port data types.
            Map<SimulinkBlockPort, String> previousInputs = lastResolvedInputs.get(block);
            SimulinkBlock referencedBlock =
                    SimulinkPropagationUtils.extractReferencedBlock(block.getModel(), block.getSourceBlockName());
            // The input-change check applies only after a first resolution has recorded its
            // inputs.
            if (previousInputs != null) {
                Map<SimulinkBlockPort, String> currentInputTypes = createInputTypesMap(block, referencedBlock);
                if (!currentInputTypes.equals(previousInputs)) {
                    return true;
                }
            }

            SimulinkDataTypeResolver typeResolver =
                    resolvedDataTypesForEmbeddedModels.get(block.getModel().getUniformPath());
            if (typeResolver == null) {
                return true;
            }
            if (typeResolver.hasUnresolvedInPortDataTypes(referencedBlock)) {
                return true;
            }
        }
        // Otherwise an update is needed as long as at least one out port still lacks a type.
        return !block.getOutPorts().stream().map(SimulinkPortBase::getIndex).allMatch(index -> resolvedDataTypes
                .contains(block, index));
    }

    /**
     * Checks if the resolved input data types for the given reference block differ from those used when the library was
     * last resolved.
     */
    private boolean libraryInputTypesChanged(SimulinkBlock block, List<SimulinkModel> libraryModels) {
        // Without a recorded previous resolution there is nothing to compare against, so the
        // answer is "unchanged".
        Map<SimulinkBlockPort, String> previousInputs = lastResolvedInputs.get(block);
        if (previousInputs == null) {
            return false;
        }
        for (SimulinkModel libraryModel : libraryModels) {
            SimulinkBlock referencedLibraryBlock =
                    SimulinkPropagationUtils.extractReferencedBlock(libraryModel, block.getSourceBlockName());
            // The comparison is made against each library model. A difference in any one of them
            // counts as a change.
            Map<SimulinkBlockPort, String> currentInputTypes = createInputTypesMap(block, referencedLibraryBlock);
            if (!currentInputTypes.equals(previousInputs)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if the resolved input data types for the given subsystem reference block differ from those used when the
     * subsystem was last resolved.
     */
    private boolean subsystemInputTypesChanged(SimulinkBlock block, List<SimulinkModel> targetModels) {
        Map<SimulinkBlockPort, String> previousInputs = lastResolvedInputs.get(block);
        if (previousInputs == null) {
            return false;
        }
        for (SimulinkModel targetModel : targetModels) {
            Map<SimulinkBlockPort, String> currentInputTypes = createInputTypesMap(block, targetModel);
            if (!currentInputTypes.equals(previousInputs)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Applies cached resolved output types to a reference block for a previously visited library block identifier.
     */
    private void applyCachedOutputTypes(SimulinkBlock referenceBlock,
                                        LibraryBlockIdentifier libraryBlockIdentifier,
                                        Map<SimulinkBlockPort, String> inputDataTypes) {
        // The cache can be missing an entry for an identifier that is already visited, for example
        // while that resolution is still running higher up in the recursion. In that case nothing
        // is applied and the inputs are not recorded.
        Map<String, String> cachedOutputTypes = resolutionState.resolvedOutputCache().get(libraryBlockIdentifier);
        if (cachedOutputTypes == null) {
            return;
        }

        for (Map.Entry<String, String> entry : cachedOutputTypes.entrySet()) {
            updater.updateInformation(referenceBlock, entry.getKey(), entry.getValue());
        }
        // The recorded inputs are an immutable copy, so later changes to the working map do not
        // affect the change detection.
        lastResolvedInputs.put(referenceBlock, Map.copyOf(inputDataTypes));
    }

    private void resolveDataTypesForLibrary(SimulinkBlock referenceBlock) throws StorageException {
        checkPredecessorPrecondition(referenceBlock);
        List<SimulinkModel> libraryModels = libraryLoader.loadLibraryFromReferenceBlock(referenceBlock);
        // A library that cannot be loaded still gets the default type, so that its successors can
        // be resolved and the loop can terminate.
        if (libraryModels.isEmpty()) {
            LOGGER.debug("Empty model {}", referenceBlock);
            updater.updateInformation(referenceBlock, DEFAULT_DATA_TYPE);
        } else {
            for (SimulinkModel libraryModel : libraryModels) {
                SimulinkBlock referencedLibraryBlock =
                        SimulinkPropagationUtils.extractReferencedBlock(libraryModel, referenceBlock.getSourceBlockName());
                Map<SimulinkBlockPort, String> inputDataTypes =
                        createInputTypesMap(referenceBlock, referencedLibraryBlock);
                // The identifier includes the input types. The same library block with different
                // inputs is resolved separately, while identical inputs reuse the cached out port
                // types.
                LibraryBlockIdentifier libraryBlockIdentifier = LibraryBlockIdentifier.of(libraryModel, referencedLibraryBlock, inputDataTypes);
                if (resolutionState.visitedLibraryBlocks().contains(libraryBlockIdentifier)) {
                    applyCachedOutputTypes(referenceBlock, libraryBlockIdentifier, inputDataTypes);
                    captureReusedUsagePointer(libraryModel, referenceBlock, inputDataTypes);
                    continue;
                }
                // The identifier is registered before the recursive resolution starts. A recursive
                // reference to the same block with the same inputs then hits the cache branch
                // instead of recursing without end.
                resolutionState.visitedLibraryBlocks().add(libraryBlockIdentifier);
                // A fresh store is used so that the captured and merged results contain only this
                // usage and none of the types from other usages.
                SimulinkResolvedDataTypes freshResolvedDataTypes = new SimulinkResolvedDataTypes();
                SimulinkDataTypeResolver libraryDataTypeAnalyser = new SimulinkDataTypeResolver(libraryModel,
                        libraryLoader, dataDictionaryLoader, freshResolvedDataTypes,
                        resolvedDataTypesForEmbeddedModels, captureAccumulator);
                libraryDataTypeAnalyser.resolveOutputDataTypes(referencedLibraryBlock, inputDataTypes, resolutionState);
                // The out port types must be copied to the reference block before caching. Both
                // read the same resolver result.
                fetchInformationFromOutPortsOfLibrary(referenceBlock, libraryDataTypeAnalyser);
                // The cache holds a copy, so later changes inside the library resolver do not
                // alter it.
                resolutionState.resolvedOutputCache().put(libraryBlockIdentifier, new HashMap<>(libraryDataTypeAnalyser.getResolvedOutPortDataTypes()));
                captureResolvedUsage(libraryModel, referenceBlock, inputDataTypes, freshResolvedDataTypes);
                lastResolvedInputs.put(referenceBlock, Map.copyOf(inputDataTypes));
                SimulinkDataTypeResolver existingResolver =
                        resolvedDataTypesForEmbeddedModels.get(libraryModel.getUniformPath());
                // When a resolver for this library path already exists, the new results are merged
                // into it. Later usages with other inputs can overwrite entries with the same key.
                if (existingResolver != null) {
                    existingResolver.getResolvedDataTypes().getResolvedInformation().putAll(freshResolvedDataTypes.getResolvedInformation());
                } else {
                    resolvedDataTypesForEmbeddedModels.put(libraryModel.getUniformPath(), libraryDataTypeAnalyser);
                }
            }
        }
    }

    private void resolveDataTypesForSubsystemReferenceBlock(SimulinkBlock subsystemReferenceBlock) throws StorageException {
        checkPredecessorPrecondition(subsystemReferenceBlock);
        List<SimulinkModel> targetModels = libraryLoader.loadReferencedModelFromSubsystemReferenceBlock(subsystemReferenceBlock);
        if (targetModels.isEmpty()) {
            LOGGER.debug("Unresolved subsystem reference {}", subsystemReferenceBlock);
            updater.updateInformation(subsystemReferenceBlock, DEFAULT_DATA_TYPE);
            return;
        }
        for (SimulinkModel targetModel : targetModels) {
            Map<SimulinkBlockPort, String> inputDataTypes = createInputTypesMap(subsystemReferenceBlock, targetModel);
            // Subsystem reference identifiers have no block part, because the whole target model
            // is resolved.
            LibraryBlockIdentifier libraryBlockIdentifier = LibraryBlockIdentifier.of(targetModel, inputDataTypes);
            if (resolutionState.visitedLibraryBlocks().contains(libraryBlockIdentifier)) {
                applyCachedOutputTypes(subsystemReferenceBlock, libraryBlockIdentifier, inputDataTypes);
                captureReusedUsagePointer(targetModel, subsystemReferenceBlock, inputDataTypes);
                continue;
            }
            resolutionState.visitedLibraryBlocks().add(libraryBlockIdentifier);
            SimulinkResolvedDataTypes freshResolvedDataTypes = new SimulinkResolvedDataTypes();
            SimulinkDataTypeResolver libraryDataTypeAnalyser = new SimulinkDataTypeResolver(targetModel,
                    libraryLoader, dataDictionaryLoader, freshResolvedDataTypes,
                    resolvedDataTypesForEmbeddedModels, captureAccumulator);
            libraryDataTypeAnalyser.resolveOutputDataTypes(targetModel, inputDataTypes, resolutionState);
            fetchInformationFromOutPortsOfLibrary(subsystemReferenceBlock, libraryDataTypeAnalyser);
            resolutionState.resolvedOutputCache().put(libraryBlockIdentifier, new HashMap<>(libraryDataTypeAnalyser.getResolvedOutPortDataTypes()));
            captureResolvedUsage(targetModel, subsystemReferenceBlock, inputDataTypes, freshResolvedDataTypes);
            lastResolvedInputs.put(subsystemReferenceBlock, Map.copyOf(inputDataTypes));
            SimulinkDataTypeResolver existingResolver =
                    resolvedDataTypesForEmbeddedModels.get(targetModel.getUniformPath());
            if (existingResolver != null) {
                existingResolver.getResolvedDataTypes().getResolvedInformation().putAll(freshResolvedDataTypes.getResolvedInformation());
            } else {
                resolvedDataTypesForEmbeddedModels.put(targetModel.getUniformPath(), libraryDataTypeAnalyser);
            }
        }
    }

    private void resolveDataTypesForInternalReference(SimulinkBlock referenceBlock) throws StorageException {
        checkPredecessorPrecondition(referenceBlock);
        SimulinkModel model = referenceBlock.getModel();
        String sourceBlockName = referenceBlock.getSourceBlockName();
        SimulinkBlock referencedBlock = SimulinkPropagationUtils.extractReferencedBlock(model, sourceBlockName);
        // extractReferencedBlock returns the model itself when the source block name cannot be
        // found. That case gets the default type instead of resolving the whole model as if it
        // were the block.
        if (referencedBlock == model) {
            LOGGER.warn("Could not resolve internal reference {} in model {}", sourceBlockName,
                    model.getUniformPath());
            updater.updateInformation(referenceBlock, DEFAULT_DATA_TYPE);
            return;
        }
        Map<SimulinkBlockPort, String> inputDataTypes = createInputTypesMap(referenceBlock, referencedBlock);
        LibraryBlockIdentifier libraryBlockIdentifier =
                LibraryBlockIdentifier.of(model, referencedBlock, inputDataTypes);
        // Internal references do not report cache hits to the capture accumulator, unlike library
        // and subsystem references.
        if (resolutionState.visitedLibraryBlocks().contains(libraryBlockIdentifier)) {
            applyCachedOutputTypes(referenceBlock, libraryBlockIdentifier, inputDataTypes);
            return;
        }
        resolutionState.visitedLibraryBlocks().add(libraryBlockIdentifier);
        SimulinkResolvedDataTypes freshResolvedDataTypes = new SimulinkResolvedDataTypes();
        SimulinkDataTypeResolver resolver = new SimulinkDataTypeResolver(model, libraryLoader, dataDictionaryLoader,
                freshResolvedDataTypes, resolvedDataTypesForEmbeddedModels, captureAccumulator);
        // Pass the already-built inputDataTypes map so the resolver uses the same input types as the
        // identifier registered above.
        resolver.resolveOutputDataTypes(referencedBlock, inputDataTypes, resolutionState);
        fetchInformationFromOutPortsOfLibrary(referenceBlock, resolver);
        resolutionState.resolvedOutputCache().put(libraryBlockIdentifier, new HashMap<>(resolver.getResolvedOutPortDataTypes()));
        lastResolvedInputs.put(referenceBlock, Map.copyOf(inputDataTypes));
        // Merge the freshly resolved types of the referenced block into the shared resolvedDataTypes.
        mergeResolvedInternalReferenceTypes(referencedBlock, freshResolvedDataTypes);
    }

    private void mergeResolvedInternalReferenceTypes(SimulinkBlock referencedBlock, SimulinkResolvedDataTypes freshResolvedDataTypes) {
        for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(referencedBlock, true, true)) {
            // Blocks without out ports store their type under the block key instead of a port key.
            if (block.getOutPorts().isEmpty()) {
                String value = freshResolvedDataTypes.getResolvedInformation()
                        .get(SimulinkResolvedInformation.getKey(block));
                if (value != null) {
                    updater.updateInformation(block, value);
                }
                continue;
            }
            for (SimulinkOutPort port : block.getOutPorts()) {
                String value = freshResolvedDataTypes.getResolvedOutputInformationForBlock(block, port.getIndex());
                if (value != null) {
                    updater.updateInformation(block, port.getIndex(), value);
                }
            }
        }
    }

    /**
     * Keys are the inner Inport blocks, always with port "1". The value is the type arriving at
     * the outer block's in port with the same number. For example, an inner Inport with Port=2
     * gets the type arriving at the outer in port "2".
     */
    private Map<SimulinkBlockPort, String> createInputTypesMap(SimulinkBlock referenceBlock,
                                                               SimulinkBlock referencedLibrarySubsystem) {
        Map<SimulinkBlockPort, String> inputDataTypes = new HashMap<>();
        for (SimulinkBlock inportBlock : SimulinkUtils.getAllInportPortBlocks(referencedLibrarySubsystem)) {
            // An Inport without a Port parameter is treated as port "1".
            String index = Objects.requireNonNullElse(inportBlock.getParameter("Port"), "1");
            String resolvedDataType = resolvedDataTypes.getInputDataType(referenceBlock, index);
            if (resolvedDataType == null) {//This can happen if not all required input blocks of the subsystem have a known data type
                inputDataTypes.put(new SimulinkBlockPort(inportBlock, "1"), "Unknown");
            } else {
                inputDataTypes.put(new SimulinkBlockPort(inportBlock, "1"), resolvedDataType);
            }
        }
        return inputDataTypes;
    }

    private void fetchInformationFromOutPortsOfLibrary(SimulinkBlock libraryBlock,
                                                       SimulinkDataTypeResolver libraryDataTypeAnalyser) {
        Map<String, String> outputDataTypesOfLibrary = libraryDataTypeAnalyser.getResolvedOutPortDataTypes();
        for (Map.Entry<String, String> entry : outputDataTypesOfLibrary.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            updater.updateInformation(libraryBlock, key, value);
        }
        LOGGER.debug("Updated for {} ({})", libraryBlock, updater.hasBeenUpdated());
    }

    private void determineDataTypeFromInput(SimulinkBlock block, String portIndex) throws StorageException {
        checkPredecessorPrecondition(block);
        // If there is no predecessor, the block gets the default type "double". If there is a
        // predecessor whose type is still unknown, nothing is written and the block is retried in
        // a later round.
        Optional<SimulinkBlock> predecessor = SimulinkNavigationUtils.getPredecessorBlockFromInputPort(block, portIndex);
        String dataType = DEFAULT_DATA_TYPE;
        if (predecessor.isPresent()) {
            dataType = resolvedDataTypes.getInputDataType(block, portIndex);
        }
        if (dataType != null) {
            // Blocks without out ports (e.g. Terminator) store the resolved input type for the block itself
            // and propagate it to the predecessor.
            if (block.getOutPorts().isEmpty()) {
                updater.updateInformation(block, dataType);
                propagateTypeToPredecessor(block, dataType);
            }
            for (SimulinkOutPort port : block.getOutPorts()) {
                updater.updateInformation(block, port.getIndex(), dataType);
                // Propagation runs once per out port. With several out ports, the same type is
                // pushed back repeatedly.
                propagateTypeToPredecessor(block, dataType);
            }
        }
    }

    private void determineDataTypeFromInternalRule(SimulinkBlock block) throws StorageException {
        checkPredecessorPrecondition(block);
        // Switch, Find and PreLookup are handled before the input-type lookup, because they read
        // their own port selection or ignore the inputs entirely.
        if (block.isOfType("Switch") || block.isOfType("MultiPortSwitch")) {
            processSwitchBlock(block);
            return;
        }
        if (block.isOfType("Find")) {
            updater.updateInformation(block, "Bus");
            return;
        }
        if (block.isOfType("PreLookup")) {
            processPrelookupBlock(block);
            return;
        }

        Set<String> inputDataTypes = resolvedDataTypes.getInputDataTypes(block);
        // Without any input types, nothing can be inferred yet, and the block is retried in a
        // later round.
        if (inputDataTypes.isEmpty()) {
            return;
        }

        // Try to handle data types for Discrete blocks
        if (isBlockWithDiscreteBlockInternalRuleTypeResolution(block)) {
            // Discrete blocks prefer single over double, and fall back to fixdt for any integer or
            // fixed point input.
            if (inputDataTypes.contains("single")) {
                updater.updateInformation(block, "single");
            } else if (inputDataTypes.contains("double")) {
                updater.updateInformation(block, "double");
            } else {
                updater.updateInformation(block, "fixdt");
            }
            return;
        } else if (block.isOfType("MinMax")) {
            if (!inputDataTypes.isEmpty()) {
                updater.updateInformation(block, CollectionUtils.getAny(inputDataTypes));
            }
            return;
        } else if (block.isOfType("Reference") && block.isOfSourceType("Difference")) {
            if (inputDataTypes.contains("boolean")) {
                updater.updateInformation(block, "uint8");
            } else if (!inputDataTypes.isEmpty()) {
                updater.updateInformation(block, CollectionUtils.getAny(inputDataTypes));
            }
            return;
        }
        // Unknown, bus, floating point and fixed point inputs settle the type before the
        // block-specific integer rules are applied.
        if (setNonNumericDatatypeIfPresent(block, inputDataTypes)) {
            return;
        }

        // Handle the calculation of the output data type based on the block type and the input data types in their specific internal rule.
        if (determineDataTypeFromBlockSpecificRules(block, inputDataTypes)) {
            return;
        }

        LOGGER.warn("Simulink output data type " + MarkupUtils.formatAsSourceCode("Inherit: Inherit via internal rule"
                + "") + " is not supported for block type " + MarkupUtils.formatAsSourceCode(block.getType()) + " in" +
                " Simulink Model " + block.getModel().getUniformPath());
    }

    private boolean determineDataTypeFromBlockSpecificRules(SimulinkBlock block, Set<String> inputDataTypes) {
        if (block.isOfType("Sqrt")) {
            String outputDataType = SimulinkDataTypeUtils.selectDataTypeWithLargestRange(inputDataTypes);
            updater.updateInformation(block, outputDataType);
            return true;
        } else if (block.isOfType("Gain")) {
            // The rule applies only when integer inputs are present. Without them, the block is
            // reported as handled but gets no type.
            Set<ENumericDataType> integerDataTypes = SimulinkDataTypeUtils.createEIntegerDataTypeSet(inputDataTypes);
            // If integerDataTypes is empty, the Gain block is ignored
            if (integerDataTypes.isEmpty()) {
                return true;
            }
            // Add the parameter data type of the Gain Block to the output data type calculation
            String gainType = SimulinkDataTypeUtils.normalizeDataType(block.getParameter("ParamDataTypeStr"));
            // A parameter type that is not a plain numeric type leads to fixdt. A numeric one
            // takes part in the range comparison. For example, uint8 input with an int8 gain gives
            // the largest type uint8, which becomes uint16.
            if (EnumUtils.isValidEnumIgnoreCase(ENumericDataType.class, gainType)) {
                integerDataTypes.add(ENumericDataType.valueOf(gainType.toUpperCase(Locale.ROOT)));
                // This adds to the caller's input set, which it receives from getInputDataTypes.
                inputDataTypes.add(gainType);
                String largestDataType = SimulinkDataTypeUtils.selectDataTypeWithLargestRange(inputDataTypes);
                Optional<String> nextLargerIntType = selectNextLargerIntTypeForGainBlock(largestDataType);
                if (nextLargerIntType.isPresent()) {
                    updater.updateInformation(block, nextLargerIntType.get());
                    return true;
                } else {
                    ENumericDataType containingDataType = SimulinkDataTypeUtils.getContainingDataType(integerDataTypes);
                    updater.updateInformation(block, containingDataType.name().toLowerCase());
                    return true;
                }
            } else {
                updater.updateInformation(block, "fixdt");
                return true;
            }
        } else if (block.isOfType("Product")) {
            updater.updateInformation(block, SimulinkDataTypeUtils.determineProductBlockOutputType(inputDataTypes));
            return true;
        } else if (block.isOfType("Abs")) {
            processAbsBlock(block, inputDataTypes);
            return true;
        } else if (block.isOfType("Sum")) {
            updater.updateInformation(block, SimulinkDataTypeUtils.determineSumBlockOutputType(inputDataTypes));
            return true;
        }
        return false;
    }

    /**
     * Maps the widest input type of a Gain block to its output type. Types outside the integer
     * table return empty, and the caller then falls back to the containing type.
     */
    private static Optional<String> selectNextLargerIntTypeForGainBlock(String largestDataType) {
        if ("int8".equals(largestDataType)) {
            return Optional.of("int16");
        } else if ("uint8".equals(largestDataType)) {
            return Optional.of("uint16");
        } else if ("int16".equals(largestDataType)) {
            return Optional.of("int32");
        } else if ("uint16".equals(largestDataType)) {
            return Optional.of("uint32");
        } else if ("int32".equals(largestDataType)) {
            return Optional.of("int64");
        } else if ("uint32".equals(largestDataType)) {
            return Optional.of("uint64");
        } else if ("int64".equals(largestDataType) || "uint64".equals(largestDataType)) {
            return Optional.of(largestDataType);
        } else {
            return Optional.empty();
        }
    }

    /**
     * Calculates the output data type of a switch block from the types of its data inputs. See
     * determineSwitchOutputTypeFromInputTypes
     */
    private void processSwitchBlock(SimulinkBlock block) {
        Set<String> dataInputPorts = SimulinkDataTypeUtils.getInputDataPortNumbers(block);
        Set<String> dataInputTypes = resolvedDataTypes.getInputDataTypes(block, dataInputPorts);
        // An empty set means "not yet resolved" only while a data port is actually connected.
        // Otherwise an output must still be computed, or the block would never be resolved.
        if (dataInputTypes.isEmpty() && hasConnectedDataInput(block, dataInputPorts)) {
            // This case indicates that the input data types aren't resolved yet. Thus, the resolution must be
            // delayed back to a point when the information needed is available. Note that if dataInputTypes is
            // empty and the block have not connected ports because there is no input signal (e.g. Constant) and
            // the algorithm must calculate an output data type. Otherwise, the block will stay in an infinite
            // loop.
            return;
        }
        String outputDataType = determineSwitchOutputTypeFromInputTypes(dataInputTypes);
        if (block.isOfType("Switch")) {
            String port3Type = resolvedDataTypes.getInputDataType(block, "3");
            // A Switch whose data inputs resolve to uint8 while port 3 is boolean outputs boolean.
            if ("uint8".equals(outputDataType) && "boolean".equals(port3Type)) {
                outputDataType = port3Type;
            }
        }
        updater.updateInformation(block, outputDataType);
    }

    /** Checks if the given block has any connected data input signal */
    private static boolean hasConnectedDataInput(SimulinkBlock block, Set<String> dataInputPorts) {
        return dataInputPorts.stream().anyMatch(port -> SimulinkUtils.getConnectedOutPort(block.getInPort(port)) !=
                null);
    }

    /** Determines the switch output type from the given data input types: fixdt, enum, bus, double and Unknown take
     * precedence, otherwise the connected numeric type with the largest range is chosen. */
    @NonNull
    public static String determineSwitchOutputTypeFromInputTypes(Set<String> types) {
        // A Switch without any input types reports "NOT_CONNECTED" instead of a numeric default.
        if (types.isEmpty()) {
            return "NOT_CONNECTED";
        }
        if (types.contains("fixdt")) {
            return "fixdt";
        }
        if (types.contains("enum")) {
            // Enum types cannot truly be resolved at this time. Thus, enum input data types will be handled as a
            // special enum data type, so that they can be resolved later when the concrete enum type is known.
            return "enum";
        }
        Set<String> busTypes = CollectionUtils.filterToSet(types, type -> type.startsWith("Bus"));
        if (!busTypes.isEmpty()) {
            // When two composite signals will be merged, the given block contains two different bus types.
            // Simulink prevent this case and report an Error with the content "Control of a virtual bus is
            // ambiguous". This case is handled here
            if (busTypes.size() == 1) {
                return busTypes.stream().findAny().get();
            } else {
                return "Bus";
            }
        }
        if (types.contains("double")) {
            return "double";
        }
        if (types.contains("Unknown")) {
            // Some block in the subsystem have this data type. Thus, we must stop. Otherwise, the algorithm will
            // fail
            return "Unknown";
        }
        if (types.stream().allMatch(type -> type.equals("NOT_CONNECTED"))) {
            return "NOT_CONNECTED";
        }
        // Unconnected entries are ignored, and the type with the larger range wins. If the range
        // comparison returns 0, the earlier element is kept. For example, {int8, uint16} gives
        // uint16.
        return types.stream().filter(type -> !type.equals("NOT_CONNECTED")).reduce((prevType, nextType) -> {
            if (SimulinkDataTypeUtils.compareRangeOfNumericDataTypes(prevType, nextType) >= 0) {
                return prevType;
            }
            return nextType;
        }).orElse(DEFAULT_DATA_TYPE);
    }

    /**
     * Calculates the data type in a PreLookup block.
     */
    private void processPrelookupBlock(SimulinkBlock block) {
        // PreLookup reads its type from input "2" and writes only out port "2". An empty type
        // leaves the block for a later round.
        String dataType = resolvedDataTypes.getInputDataType(block, "2");
        if (StringUtils.isEmpty(dataType)) {
            return;
        }
        updater.updateInformation(block, "2", dataType);
    }

    private void processAbsBlock(SimulinkBlock block, Set<String> inputDataTypes) {
        // Abs maps each integer width to the unsigned type of the same width. For example, an
        // int16 input gives uint16. The result is also pushed back to predecessors that use
        // Inherit: auto.
        if (inputDataTypes.contains("int8") || inputDataTypes.contains("uint8")) {
            updater.updateInformation(block, "uint8");
            propagateTypeToPredecessor(block, "uint8");
        } else if (inputDataTypes.contains("int16") || inputDataTypes.contains("uint16")) {
            updater.updateInformation(block, "uint16");
            propagateTypeToPredecessor(block, "uint16");
        } else if (inputDataTypes.contains("int32") || inputDataTypes.contains("uint32")) {
            updater.updateInformation(block, "uint32");
            propagateTypeToPredecessor(block, "uint32");
        } else if (inputDataTypes.contains("int64") || inputDataTypes.contains("uint64")) {
            updater.updateInformation(block, "uint64");
            propagateTypeToPredecessor(block, "uint64");
        } else {
            String outputDataType = SimulinkDataTypeUtils.selectDataTypeWithLargestRange(inputDataTypes);
            updater.updateInformation(block, outputDataType);
            propagateTypeToPredecessor(block, outputDataType);
        }

        LOGGER.warn("Simulink output data type " + MarkupUtils.formatAsSourceCode("Inherit: Inherit via internal rule"
                + "") + " is not supported for block type " + MarkupUtils.formatAsSourceCode(block.getType()) + " in" +
                " Simulink Model " + block.getModel().getUniformPath());
    }

    /**
     * If the input data types contain Unknown, a Bus, a floating point or a fixed point data type, the output data type
     * is set accordingly and true is returned
     */
    private boolean setNonNumericDatatypeIfPresent(SimulinkBlock block, Set<String> inputDataTypes) {
        // The checks run in this order: Unknown, then Bus, then floating point, then fixed point.
        // The first match wins, so an Unknown input hides a floating point one.
        if (inputDataTypes.contains("Unknown")) {
            // This case indicates that the input data types aren't resolved yet. Thus, the resolution must be
            // delayed back to a point when the information needed is available.
            updater.updateInformation(block, "Unknown");
            return true;
        }
        if (inputDataTypes.stream().anyMatch(type -> type.startsWith("Bus"))) {
            // Only the blocks in BUS_OUTPUT_SUPPORTED_BLOCKS get a Bus output data type
            if (BUS_OUTPUT_SUPPORTED_BLOCKS.contains(block.getType())) {
                updater.updateInformation(block, "Bus");
            } else {
                // The Block only supports numeric, int and boolean while Bus is not allowed
                updater.updateInformation(block, DEFAULT_DATA_TYPE);
            }
            return true;
        }

        // Floating point inputs determine the output data type
        Optional<String> possibleOutputDataType = SimulinkDataTypeUtils.selectFloatingPointDataTypeWithLargestRange(inputDataTypes);
        if (possibleOutputDataType.isPresent()) {
            updater.updateInformation(block, possibleOutputDataType.get());
            return true;
        }

        // Fixed point inputs result in a fixdt output data type
        if (SimulinkDataTypeUtils.containsFixedPointDataTypes(inputDataTypes)) {
            updater.updateInformation(block, "fixdt");
            return true;
        }

        return false;
    }

    public static boolean isBlockWithDiscreteBlockInternalRuleTypeResolution(SimulinkBlock block) {
        // Besides these block types, only Reference blocks whose source type is "Discrete
        // Derivative" use the discrete rule.
        if (Set.of("DiscreteIntegrator", "DiscreteTransferFcn", "DiscreteFilter").contains(block.getType())) {
            return true;
        }
        if ("Reference".equals(block.getType())) {
            String sourceType = block.getSourceType();
            return "Discrete Derivative".equals(sourceType);
        }
        return false;
    }

    private void determineDataTypeFromBackPropagation(SimulinkBlock block) throws StorageException {
        checkSuccessorPrecondition(block);
        Set<SimulinkBlock> successorsWithBackPropagation = SimulinkNavigationUtils.getSuccessorsWithBackPropagation(block);
        if (successorsWithBackPropagation.isEmpty()) {
            // There are no successors with characteristics that can be processed with back propagation.
            // For a stable implementation, the internal rule is applied in this case.
            determineDataTypeFromInternalRule(block);
            return;
        }
        // The candidate types combine the out port types of back-propagating successors with the
        // data input types of all non-subsystem successors, and the widest one is chosen.
        Set<String> possibleDataTypes = new HashSet<>();
        successorsWithBackPropagation.forEach(successor -> possibleDataTypes.addAll(resolvedDataTypes.getResolvedDataTypesForAllOutports(successor)));
        SimulinkNavigationUtils.getNonSubsystemSuccessorBlocks(block)
                .forEach(successor -> {
                    Set<String> inputDataPortNumbers = SimulinkDataTypeUtils.getInputDataPortNumbers(successor);
                    possibleDataTypes.addAll(resolvedDataTypes.getInputDataTypes(successor, inputDataPortNumbers));
                });
        String resolvedDataType = SimulinkDataTypeUtils.selectDataTypeWithLargestRange(possibleDataTypes);
        updater.updateInformation(block, resolvedDataType);
    }

    private void determineDataTypeFromMSB(SimulinkBlock block) throws StorageException {
        checkPredecessorPrecondition(block);
        Set<String> inputDataTypes = resolvedDataTypes.getInputDataTypes(block);
        if (setNonNumericDatatypeIfPresent(block, inputDataTypes)) {
            return;
        }
        String largestInputDataType = SimulinkDataTypeUtils.selectDataTypeWithLargestRange(inputDataTypes);

        String resolvedDataType;
        if (SimulinkDataTypeUtils.isFloatingPointDataType(largestInputDataType)) {
            resolvedDataType = largestInputDataType;
        } else if (inputDataTypes.size() == 1) {
            // datatype is obvious and can be retrieved from the input type
            resolvedDataType = SimulinkDataTypeUtils.getDataTypeWithLargerRange(largestInputDataType);
        } else {
            // There are several other conditions with one combination in which the output data type is a signed int16
            boolean isBooleanOrInt8 = inputDataTypes.stream().allMatch(e -> e.equals("int8") || e.equals("boolean"));
            if (isBooleanOrInt8) {
                resolvedDataType = "int16";
            } else {
                resolvedDataType = "fixdt";
            }
        }
        updater.updateInformation(block, resolvedDataType);
    }

    private void determineDataTypeFromLSB(SimulinkBlock block) throws StorageException {
        checkPredecessorPrecondition(block);
        Set<String> inputDataTypes = resolvedDataTypes.getInputDataTypes(block);
        if (setNonNumericDatatypeIfPresent(block, inputDataTypes)) {
            return;
        }
        String largestInputDataType = SimulinkDataTypeUtils.selectDataTypeWithLargestRange(inputDataTypes);

        String resolvedDataType;
        if (SimulinkDataTypeUtils.isFloatingPointDataType(largestInputDataType)) {
            resolvedDataType = largestInputDataType;
        } else if (inputDataTypes.size() == 1) {
            // datatype is obviously and can be retrieved from the input type
            resolvedDataType = SimulinkDataTypeUtils.getDataTypeWithLargerRange(largestInputDataType);
        } else if (inputDataTypes.stream().allMatch(s -> "uint8".equals(s) || "int8".equals(s))) {
            resolvedDataType = "int8";
        } else if (inputDataTypes.stream().allMatch(s -> "uint16".equals(s) || "int16".equals(s))) {
            resolvedDataType = "int16";
        } else if (inputDataTypes.stream().allMatch(s -> "uint32".equals(s) || "int32".equals(s))) {
            resolvedDataType = "int32";
        } else if (inputDataTypes.stream().allMatch(s -> "uint64".equals(s) || "int64".equals(s))) {
            resolvedDataType = "int64";
        } else {
            // There are several other conditions with one combination in which the output data type is a signed int16
            boolean isBooleanOrInt8 = inputDataTypes.stream().allMatch(e -> e.equals("int8") || e.equals("boolean"));
            if (isBooleanOrInt8) {
                resolvedDataType = "int16";
            } else {
                resolvedDataType = "fixdt";
            }
        }
        updater.updateInformation(block, resolvedDataType);
    }

    private void determineDataTypeMatchScaling(SimulinkBlock block) throws StorageException {
        checkPredecessorPrecondition(block);
        Set<String> inputDataTypes = resolvedDataTypes.getInputDataTypes(block);
        if (setNonNumericDatatypeIfPresent(block, inputDataTypes)) {
            return;
        }
        String largestInputDataType = SimulinkDataTypeUtils.selectDataTypeWithLargestRange(inputDataTypes);

        String resolvedDataType;
        if (SimulinkDataTypeUtils.isFloatingPointDataType(largestInputDataType)) {
            // Floating-point is dominant even if it's a signal of Integer and Floating-point
            resolvedDataType = largestInputDataType;
        } else {
            resolvedDataType = "fixdt";
        }
        updater.updateInformation(block, resolvedDataType);
    }

    /**
     * In case an Outport is connected to a block in a usefully context, the data type of this predecessor can be
     * transfered to the Outport, too.
     */
    private void determineDataTypeFromInheritAutoOutPort(SimulinkBlock block) {
        Set<String> inputDataTypes = resolvedDataTypes.getInputDataTypes(block);
        // Zero or several different input types leave the Outport unresolved here. The later
        // default pass then sets it to double.
        if (inputDataTypes.size() != 1) {// Inherit: Auto is interpreted to double in Simulink
            return;
        }
        updater.updateInformation(block, inputDataTypes.stream().findFirst().get());
    }

    /**
     * If a block with data type Inherit: auto has no data types for their out ports yet, set it to double by default.
     */
    private void setDefaultForUnresolvedInheritAuto(List<SimulinkBlock> blocks) {
        for (var block : blocks) {
            // This runs only between the two fixpoint runs, so that inheritance is tried first and
            // "double" is used only for blocks that are still empty.
            if (SimulinkDataTypeUtils.usesInheritAuto(block) && resolvedDataTypes.getResolvedDataTypesForAllOutports(block).isEmpty()) {
                updater.updateInformation(block, DEFAULT_DATA_TYPE);
            }
        }
    }
    /**
     * Chooses the successors output data type with the largest range. if no successor exist, double is chosen.
     */
    private void determineDataTypeFromSuccessors(SimulinkBlock block) {
        // Without any non-subsystem successors, "double" is used.
        if (SimulinkNavigationUtils.getNonSubsystemSuccessorBlocks(block).isEmpty()) {
            updater.updateInformation(block, DEFAULT_DATA_TYPE);
            return;
        }
        Set<String> possibleDataTypes = new HashSet<>();
        for (SimulinkBlock successor : SimulinkNavigationUtils.getSuccessorsWithBackPropagation(block)) {
            Set<String> types = resolvedDataTypes.getResolvedDataTypesForAllOutports(successor);
            // If a single back-propagating successor has no type yet, the whole decision is
            // postponed to a later round, so that no type is chosen from partial information.
            if (types.isEmpty()) {
                return;
            }
            possibleDataTypes.addAll(types);
        }
        if (!possibleDataTypes.isEmpty()) {
            String resolvedDataType = SimulinkDataTypeUtils.selectDataTypeWithLargestRange(possibleDataTypes);
            updater.updateInformation(block, resolvedDataType);
            propagateTypeToPredecessor(block, resolvedDataType);
        }
    }

    private void checkPredecessorPrecondition(SimulinkBlock block) throws StorageException {
        List<SimulinkBlock> predecessors = SimulinkNavigationUtils.getPredecessorAndSiblingsBlocks(block);
        for (SimulinkBlock predecessor : predecessors) {
            LOGGER.debug("Predecessor {} of block {} gets analyzed", predecessor, block);
            // Unresolved predecessors are resolved first by recursion, so that the current block
            // sees their types in the same round. The visited set limits this recursion.
            if (predecessor != null && resolvedDataTypes.getResolvedDataTypesForAllOutports(predecessor).isEmpty()) {
                resolveDataTypesFromInput(predecessor);
            }
        }
    }

    private void checkSuccessorPrecondition(SimulinkBlock block) throws StorageException {
        List<SimulinkBlock> successors = SimulinkNavigationUtils.getNonSubsystemSuccessorBlocks(block);
        for (SimulinkBlock successor : successors) {
            LOGGER.debug("Successor {} of block {} gets analyzed", successor, block);
            if (successor != null && resolvedDataTypes.getResolvedDataTypesForAllOutports(successor).isEmpty()) {
                resolveDataTypesFromInput(successor);
            }
        }
    }

    private void propagateTypeToPredecessor(SimulinkBlock block, String dataType) {
        // For an Inport block, the predecessor is the block connected to the corresponding input port of the parent
        // block.
        List<SimulinkBlock> blocksToUpdate = new ArrayList<>();
        // An Inport forwards its type outside the subsystem, to the block that feeds the parent's
        // in port with the same number.
        if (SimulinkUtils.isInport(block)) {// Propagate the data type to the parent predecessor
            String port = block.getParameter("Port");
            Optional<SimulinkBlock> parentPredecessor =
                    SimulinkNavigationUtils.getPredecessorBlockFromInputPort(block.getParent(), port);
            parentPredecessor.ifPresent(blocksToUpdate::add);
        } else {
            blocksToUpdate.addAll(SimulinkNavigationUtils.getResolvablePredecessors(block));
        }
        for (SimulinkBlock predecessor : blocksToUpdate) {
            // Only predecessors using Inherit: auto are widened. Their existing types and the new
            // one are merged, and the widest one wins.
            if (SimulinkDataTypeUtils.usesInheritAuto(predecessor)) {
                Set<String> currentDataTypes = resolvedDataTypes.getResolvedDataTypesForAllOutports(predecessor);
                currentDataTypes.add(dataType);
                String newDatatype = SimulinkDataTypeUtils.selectDataTypeWithLargestRange(currentDataTypes);
                updater.updateInformation(predecessor, newDatatype);
            }
        }
    }

    private void determineDataTypeFromStateflow(SimulinkBlock block) {
        // S-Function blocks are typed only when they sit inside a Stateflow block, where the chart
        // declares the port variables.
        if (!(block.getParent() instanceof StateflowBlock)) {
            String message = String.format("Found S-Function block %s with SID %s in model %s " +
                            "which is not inside a Stateflow Block.", block.getName(), block.getParameter("SID"),
                    block.getModel().getUniformPath());
            LOGGER.warn(message);
            return;
        }
        StateflowChart chart = ((StateflowBlock) block.getParent()).getChart();
        StateflowVariableTypeExtractor extractor = new StateflowVariableTypeExtractor(resolvedDataTypes);
        for (SimulinkOutPort outPort : block.getOutPorts()) {
            String portName = outPort.getParameter("Name");
            if (portName == null || portName.isEmpty()) {
                continue;
            }
            String stateflowType = extractor.determineType(portName, chart);
            if (stateflowType == null) {
                continue;
            }
            String realStateflowType = SimulinkDataTypeUtils.getRealDataTypeOfFixedDataType(stateflowType, false);
            // Concrete fixed point and enum types are reduced to the markers "fixdt" and "enum".
            // Any other unrecognized type leaves the port unresolved.
            if (realStateflowType.startsWith("fixdt")) {
                updater.updateInformation(block, outPort.getIndex(), "fixdt");
            } else if (realStateflowType.startsWith("enum")) {
                // Enum types cannot truly be resolved at this time. Thus, enum input data types will be handled as a
                // special enum data type, so that they can be resolved later when the concrete enum type is known.
                updater.updateInformation(block, outPort.getIndex(), "enum");
            } else if (EnumUtils.isValidEnum(ENumericDataType.class, realStateflowType.toUpperCase(Locale.ROOT)) ||
                    realStateflowType.startsWith("Bus") || realStateflowType.equals("Unknown") || realStateflowType.equals("NOT_CONNECTED")) {
                updater.updateInformation(block, outPort.getIndex(), realStateflowType);
            }
        }
    }
}
