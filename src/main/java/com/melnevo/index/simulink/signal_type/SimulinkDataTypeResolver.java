package com.melnevo.index.simulink.signal_type;

import com.google.common.collect.ImmutableMultimap;
import com.melnevo.index.dependencies.simulink.DataDictionaryLoader;
import com.melnevo.index.simulink.SimulinkBlockPort;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkInPort;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkResolvedDataTypes;
import org.solmerio.lib.simulink.types.SimulinkDataTypeUtils;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** Class for the type inference process. */
class SimulinkDataTypeResolver {

	private final SimulinkResolvedDataTypes resolvedDataTypes;
	private final SimulinkLibraryLoader libraryLoader;
	private final DataDictionaryLoader dictionaryLoader;
	private final SimulinkModel model;
	private final Map<String, SimulinkDataTypeResolver> resolvedDataTypesForEmbeddedModels;
	private final Map<String, String> resolvedOutPortDataTypes = new HashMap<>();
	private final SimulinkDataTypeUpdater updater;
	private final ImmutableMultimap<SimulinkBlock, SimulinkTypeLink> typeLinks;
	private final PerSignatureCaptureAccumulator captureAccumulator;

	/**
	 * Create a new data type resolver for the given model.
	 *
	 * @param resolvedDataTypesForEmbeddedModels is a map containing a {@link SimulinkDataTypeResolver} per model that
	 *                                           this model transitively references through loaded libraries. This map
	 *                                           is used so we don't have to re-infer the data types for referenced
	 *                                           model parts.
	 */
	public SimulinkDataTypeResolver(SimulinkModel model, SimulinkLibraryLoader libraryLoader,
									DataDictionaryLoader dictionaryLoader, SimulinkResolvedDataTypes resolvedDataTypes,
									Map<String, SimulinkDataTypeResolver> resolvedDataTypesForEmbeddedModels)
			throws StorageException {
		this(model, libraryLoader, dictionaryLoader, resolvedDataTypes, resolvedDataTypesForEmbeddedModels,
				PerSignatureCaptureAccumulator.NO_OP);
	}

	public SimulinkDataTypeResolver(SimulinkModel model, SimulinkLibraryLoader libraryLoader,
									DataDictionaryLoader dictionaryLoader, SimulinkResolvedDataTypes resolvedDataTypes,
									Map<String, SimulinkDataTypeResolver> resolvedDataTypesForEmbeddedModels,
									PerSignatureCaptureAccumulator captureAccumulator)
			throws StorageException {
		this.model = model;
		this.libraryLoader = libraryLoader;
		this.dictionaryLoader = dictionaryLoader;
		this.resolvedDataTypes = resolvedDataTypes;
		this.resolvedDataTypesForEmbeddedModels = resolvedDataTypesForEmbeddedModels;
		this.captureAccumulator = captureAccumulator;
		// The type links are fixed at construction time, and the updater and every analysis run
		// below share this same set.
		this.typeLinks = ImmutableMultimap
				.copyOf(new SimulinkTypeLinkExtractor(model).extractInheritAutoTypeLinks());
		this.updater = new SimulinkDataTypeUpdater(resolvedDataTypes, typeLinks,
				dictionaryLoader.getReferencedDataDictionariesSorted(model));
	}


	/**
	 * Resolves all data types below the specified rootBlock. Uses the given initial output data types (of inport
	 * blocks) to resolve other output data types through the connections below the rootBlock.
	 * <p>
	 * After analysis we save the resulting resolved data types to {@link SimulinkResolvedDataTypes}
	 *
	 * @return a map where for each embedded model the resolved data types are given.
	 */
	public Map<String, SimulinkResolvedDataTypes> resolveOutputDataTypes(SimulinkBlock rootBlock,
																		 Map<SimulinkBlockPort, String>
																				 initialOutputDataTypes)
			throws StorageException {
		return resolveOutputDataTypes(rootBlock, initialOutputDataTypes,
				new LibraryResolutionState(new HashSet<>(), new HashMap<>()));
	}

	/**
	 * Variant that takes the per-model {@link LibraryResolutionState}, which is passed on to the
	 * {@link SimulinkDataTypeResolverFromInput}.
	 */
	public Map<String, SimulinkResolvedDataTypes> resolveOutputDataTypes(SimulinkBlock rootBlock,
																		 Map<SimulinkBlockPort, String>
																				 initialOutputDataTypes,
																		 LibraryResolutionState resolutionState)
			throws StorageException {
		List<SimulinkDataDictionary> dictionaries = dictionaryLoader
				.getReferencedDataDictionariesSorted(model);
		// The in-place analysis runs first so that the initial inport types applied below build on
		// types the model already resolves by itself.
		new SimulinkDataTypeAnalyserInPlace(resolvedDataTypes, typeLinks).resolveDataTypes(model, dictionaries);

		String containingSignature = null;
		// The input signature is only computed when capturing is enabled, because with NO_OP it
		// would never be used and stays null.
		if (captureAccumulator != PerSignatureCaptureAccumulator.NO_OP) {
			containingSignature =
					SimulinkPropagationUtils.canonicalInputSignature(initialOutputDataTypes);
		}
		SimulinkDataTypeResolverFromInput inputAnalyser = new SimulinkDataTypeResolverFromInput(libraryLoader,
				dictionaryLoader, resolvedDataTypes, typeLinks, resolvedDataTypesForEmbeddedModels, dictionaries,
				resolutionState, captureAccumulator, containingSignature);

		for (Map.Entry<SimulinkBlockPort, String> inputDataType : initialOutputDataTypes.entrySet()) {
			SimulinkBlock block = inputDataType.getKey().block();
			String index = inputDataType.getKey().portIndex();
			String type = inputDataType.getValue();
			updater.updateInformation(block, index, type);
		}

		Map<String, SimulinkDataTypeResolver> dataTypes = inputAnalyser.resolveOutputDataTypesBelowBlock(model,
				rootBlock);
		// Resolvers of embedded models are shared through this map, so later resolutions reuse
		// them and do not infer their types again.
		resolvedDataTypesForEmbeddedModels.putAll(dataTypes);
		setResolvedOutPortDataTypes(rootBlock);
		return fetchResult();
	}

	public Map<String, String> getResolvedOutPortDataTypes() {
		return resolvedOutPortDataTypes;
	}

	/**
	 * Returns {@code true} if the given block still has inports without resolved types. An inport block counts as
	 * unresolved if it has no input data types or only {@code Unknown} or {@code NOT_CONNECTED} ones.
	 */
	public boolean hasUnresolvedInPortDataTypes(SimulinkBlock referencedBlock) {
		HashSet<String> inportIndexes = new HashSet<>();
		for (SimulinkInPort inport : referencedBlock.getInPorts()) {
			inportIndexes.add(inport.getIndex());
		}

		// Returns true at the first inport block whose types are all missing or placeholders;
		// otherwise it returns false as soon as every inport index is covered.
		for (SimulinkBlock inportBlock : SimulinkUtils.getAllInportPortBlocks(referencedBlock)) {
			Set<String> types = resolvedDataTypes.getInputDataTypes(inportBlock);
			if (types == null || types.stream()
					.allMatch(type -> type.equals("Unknown") || type.equals("NOT_CONNECTED"))) {
				return true;
			} else {
				String portBlockIndex = inportBlock.getParameter("Port");
				inportIndexes.remove(portBlockIndex);
				if (inportIndexes.isEmpty()) {
					return false;
				}
			}
		}
		// Inport indexes left without a matching inport block also count as unresolved.
		return !inportIndexes.isEmpty();
	}

	private void setResolvedOutPortDataTypes(SimulinkBlock rootBlock) {

		for (SimulinkBlock block : rootBlock.getSubBlocks()) {
			if (SimulinkUtils.isOutport(block)) {
				String portNumber = block.getParameter("Port");
				// When an outport has several candidate types, the one with the largest range is
				// kept, keyed by its Port parameter.
				resolvedOutPortDataTypes.put(portNumber, SimulinkDataTypeUtils
						.selectDataTypeWithLargestRange(
								resolvedDataTypes.getResolvedDataTypesForAllOutports(block)));
				String typesOutPort = SimulinkDataTypeUtils.selectDataTypeWithLargestRange(resolvedDataTypes.getResolvedDataTypesForAllOutports(block));
				// The chosen type is also pushed to the matching outport of the parent block, so
				// it carries on into the surrounding model.
				updater.updateInformation(block.getParent(), portNumber, typesOutPort);
			}
		}
	}

	private Map<String, SimulinkResolvedDataTypes> fetchResult() {
		Map<String, SimulinkResolvedDataTypes> results = new HashMap<>();
		// The result holds this model's types under its own uniform path together with the types
		// of every embedded model collected so far.
		results.put(model.getUniformPath(), resolvedDataTypes);
		resolvedDataTypesForEmbeddedModels
				.forEach((uniformPathChildren, analysis) -> results.put(uniformPathChildren, analysis.resolvedDataTypes));
		return results;
	}

	/**
	 * Returns the resolved data types.
	 */
	public SimulinkResolvedDataTypes getResolvedDataTypes() {
		return resolvedDataTypes;
	}
}
