/*
 * Rebuilds the model info, data dictionary and file reference indexes for changed binary files.
 * Every changed path first loses its old entries in all three indexes. Each added or changed model
 * is then loaded through one lazy loader, and each data dictionary is parsed from raw bytes. Their
 * infos or dictionaries and the names they refer to are collected and written in one batch per
 * index. A file that cannot be read therefore ends up with no entries rather than stale ones.
 */
package com.melnevo.index.simulink.content;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.dependencies.simulink.LazyModelLoader;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.shared.SimulinkModelInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionaryParser;
import org.solmerio.lib.simulink.builder.SimulinkModelBuildingException;
import org.solmerio.lib.simulink.model.ReferencedBlockInfo;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.resource.SimulinkDataDictionaryIndex;
import com.melnevo.index.resource.SimulinkModelInfoIndex;
import com.melnevo.index.simulink.subsystems.SimulinkFileReferenceIndex;

/**
 * Reads the changed Simulink files: stores the model infos of models, the parsed data dictionaries and, for both,
 * the names of the files they refer to.
 */
public class SimulinkFileSynchronizer extends ChangeProcessorAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The changes of the binary elements. */
	@DeltaSource(BinaryElementIndex.class)
	private KeyDelta delta;

	/** The content of the binary elements. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BinaryElementIndex binaryElementIndex;

	/** The model infos to update. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private SimulinkModelInfoIndex modelInfoIndex;

	/** The data dictionaries to update. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private SimulinkDataDictionaryIndex dataDictionaryIndex;

	/** The file references to update. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private SimulinkFileReferenceIndex fileReferenceIndex;

	@Override
	public void execute() throws StorageException {
		// All keys include deleted ones, so deleted, added and changed paths are all cleared
		// before anything is rewritten.
		List<String> outdated = delta.getAllKeysAsStrings();
		modelInfoIndex.removeModelInfos(outdated);
		dataDictionaryIndex.removeDataDictionaries(outdated);
		fileReferenceIndex.removeReferences(outdated);

		PairList<String, SimulinkModelInfo> modelInfos = new PairList<>();
		PairList<String, SimulinkDataDictionary> dictionaries = new PairList<>();
		PairList<String, ArrayList<String>> references = new PairList<>();
		LazyModelLoader modelLoader = new LazyModelLoader(binaryElementIndex);
		for (String uniformPath : delta.getAddedOrChangedKeysAsStrings()) {
			if (SimulinkUtils.isSimulinkModelPath(uniformPath)) {
				Optional<SimulinkModel> model = modelLoader.getModelByUniformPath(uniformPath);
				// A model the loader cannot produce gets neither a model info nor a reference
				// list.
				if (model.isPresent()) {
					modelInfos.add(uniformPath, new SimulinkModelInfo(model.get()));
					references.add(uniformPath, collectReferences(model.get()));
				}
			} else if (SimulinkUtils.isSimulinkDataDictionary(uniformPath)) {
				SimulinkDataDictionary dictionary = parseDictionary(uniformPath);
				if (dictionary != null) {
					dictionaries.add(uniformPath, dictionary);
					// The referenced dictionaries are copied because the reference list is stored
					// as an ArrayList.
					references.add(uniformPath, new ArrayList<>(dictionary.getReferencedDataDictionaries()));
				}
			}
		}
		// The writes follow the loop so each index is updated once with the full batch.
		modelInfoIndex.setModelInfos(modelInfos);
		dataDictionaryIndex.setDataDictionaries(dictionaries);
		fileReferenceIndex.setReferences(references);
	}

	private @Nullable SimulinkDataDictionary parseDictionary(String uniformPath) throws StorageException {
		byte[] content = binaryElementIndex.getContent(uniformPath);
		// Missing content is handled the same way as a parse failure: the caller skips the path.
		if (content == null) {
			return null;
		}
		try (SimulinkDataDictionaryParser parser = new SimulinkDataDictionaryParser(new ByteArrayInputStream(content),
				uniformPath)) {
			return parser.parse();
		} catch (IOException | SimulinkModelBuildingException e) {
			LOGGER.warn("Could not parse Simulink data dictionary {}: {}", uniformPath, e.getMessage(), e);
			return null;
		}
	}

	/** Collects the names of the libraries, referenced models and subsystems and the dictionary of the model. */
	private static ArrayList<String> collectReferences(SimulinkModel model) {
		List<String> references = new ArrayList<>();
		String dictionary = model.getParameter("DataDictionary");
		if (dictionary != null) {
			// Trimmed so that surrounding whitespace in the parameter does not create a distinct
			// reference name.
			references.add(dictionary.trim());
		}
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model)) {
			ReferencedBlockInfo info = block.getReferencedBlockInfo();
			// Internal subsystem references are skipped, so only links to outside libraries are
			// recorded by library name.
			if (info != null && !SimulinkUtils.isInternalSubsystemReference(block)) {
				references.add(info.getLibraryName());
			}
			for (String parameter : new String[] { "ReferencedSubsystem", "ModelNameDialog", "ModelName" }) {
				String name = block.getParameter(parameter);
				if (name != null) {
					// Only a trailing extension is stripped, so " Controller.slx " becomes
					// "Controller" and "Plant.mdl" becomes "Plant", while "a.slx.bak" stays
					// unchanged.
					references.add(name.trim().replaceFirst("\\.(slx|mdl)$", ""));
				}
			}
		}
		// The LinkedHashSet drops duplicates but keeps first-seen order, so [dict.sldd, Lib, Lib]
		// becomes [dict.sldd, Lib].
		return new ArrayList<>(new LinkedHashSet<>(references));
	}
}
