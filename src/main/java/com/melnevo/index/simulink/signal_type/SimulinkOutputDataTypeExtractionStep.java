package com.melnevo.index.simulink.signal_type;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.dependencies.simulink.LazyModelLoader;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkInPort;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkOutPort;
import org.solmerio.lib.simulink.model.SimulinkPropagatedSignalLabels;
import org.solmerio.lib.simulink.model.SimulinkResolvedDataTypes;
import org.solmerio.lib.simulink.model.datahandler.GotoFromResolver;
import org.solmerio.lib.simulink.util.SimulinkUtils;

import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.dependencies.simulink.DataDictionaryLoader;
import com.melnevo.index.resource.SimulinkDataDictionaryIndex;
import com.melnevo.index.resource.SimulinkModelInfoIndex;
import com.melnevo.index.resource.SimulinkSignalLabelIndex;
import com.melnevo.index.simulink.subsystems.SimulinkFileReferenceIndex;

/**
 * Resolves the data types of the signals of changed Simulink models, and of the models that use changed libraries
 * or dictionaries, and stores them. Libraries are resolved in the context of each usage; the types per usage
 * signature are stored in the {@link SimulinkLibraryContextDataTypeIndex}, merged ones with the library. Also
 * propagates the signal labels of the models.
 */
public class SimulinkOutputDataTypeExtractionStep extends ChangeProcessorAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The changes of the binary elements. */
	@DeltaSource(BinaryElementIndex.class)
	private KeyDelta delta;

	/** The content of the models. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BinaryElementIndex binaryElementIndex;

	/** The model infos, to find libraries. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private SimulinkModelInfoIndex modelInfoIndex;

	/** The data dictionaries. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private SimulinkDataDictionaryIndex dataDictionaryIndex;

	/** The references between Simulink files. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private SimulinkFileReferenceIndex fileReferenceIndex;

	/** The resolved types to update. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private SimulinkOutputDataTypeIndex outputDataTypeIndex;

	/** The per-usage types of libraries to update. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private SimulinkLibraryContextDataTypeIndex libraryContextDataTypeIndex;

	/** The signal labels to update. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private SimulinkSignalLabelIndex signalLabelIndex;

	@Override
	public void execute() throws StorageException {
		List<String> deleted = delta.getDeletedKeysAsStrings();
		outputDataTypeIndex.removeResolvedDataTypes(deleted);
		signalLabelIndex.removeSignalLabels(deleted);
		libraryContextDataTypeIndex.removeRecordsForLibraries(deleted);
		libraryContextDataTypeIndex.removePointersForParents(deleted);

		Set<String> modelPaths = determineAffectedModels();
		if (modelPaths.isEmpty()) {
			return;
		}
		libraryContextDataTypeIndex.removePointersForParents(modelPaths);
		LazyModelLoader modelLoader = new LazyModelLoader(binaryElementIndex);
		SimulinkLibraryLoader libraryLoader = new SimulinkLibraryLoader(modelInfoIndex, modelLoader);
		DataDictionaryLoader dictionaryLoader = new DataDictionaryLoader(dataDictionaryIndex);
		PerSignatureCaptureAccumulator accumulator = new PerSignatureCaptureAccumulator();
		Map<String, SimulinkResolvedDataTypes> ownTypes = new HashMap<>();
		Map<String, SimulinkResolvedDataTypes> usageTypes = new HashMap<>();
		PairList<String, SimulinkPropagatedSignalLabels> labels = new PairList<>();
		for (String modelPath : modelPaths) {
			Optional<SimulinkModel> model = modelLoader.getModelByUniformPath(modelPath);
			if (model.isEmpty()) {
				continue;
			}
			try {
				SimulinkDataTypeResolver resolver = new SimulinkDataTypeResolver(model.get(), libraryLoader,
						dictionaryLoader, new SimulinkResolvedDataTypes(), new HashMap<>(), accumulator);
				Map<String, SimulinkResolvedDataTypes> results = resolver.resolveOutputDataTypes(model.get(),
						Collections.emptyMap());
				results.forEach((path, types) -> {
					if (path.equals(modelPath)) {
						ownTypes.put(path, types);
					} else {
						usageTypes.computeIfAbsent(path, key -> new SimulinkResolvedDataTypes()).getResolvedInformation()
								.putAll(types.getResolvedInformation());
					}
				});
			} catch (RuntimeException e) {
				LOGGER.error("Could not resolve the data types of Simulink model {}: {}", modelPath, e.getMessage(), e);
			}
			labels.add(modelPath, propagateSignalLabels(model.get()));
		}
		storeTypes(ownTypes, usageTypes);
		signalLabelIndex.setSignalLabels(labels);
		libraryContextDataTypeIndex.removeRecordsForLibraries(usageTypes.keySet());
		libraryContextDataTypeIndex.addRecords(accumulator.records());
		libraryContextDataTypeIndex.addPointers(accumulator.pointers());
	}

	/** Stores the own types of the models, merged with the types resolved for their usages as libraries. */
	private void storeTypes(Map<String, SimulinkResolvedDataTypes> ownTypes,
			Map<String, SimulinkResolvedDataTypes> usageTypes) throws StorageException {
		PairList<String, SimulinkResolvedDataTypes> values = new PairList<>();
		Set<String> paths = new TreeSet<>(ownTypes.keySet());
		paths.addAll(usageTypes.keySet());
		for (String path : paths) {
			SimulinkResolvedDataTypes types = ownTypes.get(path);
			if (types == null) {
				types = outputDataTypeIndex.getResolvedDataTypes(path);
			}
			if (types == null) {
				types = new SimulinkResolvedDataTypes();
			}
			if (usageTypes.containsKey(path)) {
				types.getResolvedInformation().putAll(usageTypes.get(path).getResolvedInformation());
			}
			values.add(path, types);
		}
		outputDataTypeIndex.setResolvedDataTypes(values);
	}

	/**
	 * Returns the changed models and, transitively, the models that refer to changed models or dictionaries by
	 * name.
	 */
	private Set<String> determineAffectedModels() throws StorageException {
		Set<String> result = new TreeSet<>();
		List<String> changedNames = new ArrayList<>();
		for (String path : delta.getAllKeysAsStrings()) {
			if (SimulinkUtils.isSimulinkModelPath(path) || SimulinkUtils.isSimulinkDataDictionary(path)) {
				changedNames.add(nameOf(path));
				if (SimulinkUtils.isSimulinkModelPath(path) && delta.getAddedOrChangedKeysAsStrings().contains(path)) {
					result.add(path);
				}
			}
		}
		while (!changedNames.isEmpty()) {
			List<String> newNames = new ArrayList<>();
			for (String path : fileReferenceIndex.getReferencingPaths(changedNames)) {
				if (SimulinkUtils.isSimulinkModelPath(path) && result.add(path)) {
					newNames.add(nameOf(path));
				}
			}
			changedNames = newNames;
		}
		return result;
	}

	/** Returns the name by which other files refer to the file: model names without, dictionaries with extension. */
	private static String nameOf(String path) {
		String name = UniformPathUtils.getElementName(path);
		if (SimulinkUtils.isSimulinkModelPath(path)) {
			return name.substring(0, name.lastIndexOf('.'));
		}
		return name;
	}

	/**
	 * Determines the labels of the signals: the name of a line labels the signal of its source port; the label is
	 * passed on unchanged through subsystem ports and from Goto to From blocks.
	 */
	private static SimulinkPropagatedSignalLabels propagateSignalLabels(SimulinkModel model) {
		SimulinkPropagatedSignalLabels labels = new SimulinkPropagatedSignalLabels();
		List<SimulinkLine> lines = model.getContainedLinesRecursively(false, true);
		for (SimulinkLine line : lines) {
			if (line.getName() != null && !line.getName().isEmpty()) {
				labels.setResolvedOutputInformation(line.getSrcPort().getBlock(), line.getSrcPort().getIndex(),
						line.getName());
			}
		}
		GotoFromResolver gotoFromResolver = new GotoFromResolver(model);
		List<SimulinkBlock> blocks = SimulinkUtils.listBlocksDepthFirst(model);
		boolean changed = true;
		while (changed) {
			changed = false;
			for (SimulinkBlock block : blocks) {
				String label = determinePassedLabel(block, labels);
				if (block.isOfType("Goto")) {
					for (SimulinkBlock fromBlock : gotoFromResolver.getConnectedFromBlocks(block)) {
						changed |= setLabelIfMissing(labels, fromBlock, "1", label);
					}
				} else if (SimulinkUtils.isInport(block)) {
					changed |= setLabelIfMissing(labels, block, "1", label);
				} else if (SimulinkUtils.isOutport(block)) {
					SimulinkOutPort port = SimulinkUtils.resolveOutportOfSubsystemOutportBlock(block);
					if (port != null) {
						changed |= setLabelIfMissing(labels, port.getBlock(), port.getIndex(), label);
					}
				}
			}
		}
		return labels;
	}

	/** Returns the label entering a port block or Goto block (for Inport blocks: the subsystem's input). */
	private static @Nullable String determinePassedLabel(SimulinkBlock block, SimulinkPropagatedSignalLabels labels) {
		SimulinkInPort port = SimulinkUtils.isInport(block) ? SimulinkUtils.resolveInportOfSubsystemInportBlock(block)
				: block.getInPort("1");
		SimulinkOutPort source = SimulinkUtils.getConnectedOutPort(port);
		if (source == null) {
			return null;
		}
		return labels.getSignalLabel(source.getBlock(), source.getIndex());
	}

	private static boolean setLabelIfMissing(SimulinkPropagatedSignalLabels labels, SimulinkBlock block,
			String portIndex, @Nullable String label) {
		if (label == null || labels.getSignalLabel(block, portIndex) != null) {
			return false;
		}
		labels.setResolvedOutputInformation(block, portIndex, label);
		return true;
	}
}
