package com.melnevo.index.simulink.tracing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.PairList;

import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.resource.SimulinkModelInfoIndex;
import com.melnevo.index.resource.TokenElementIndex;

/**
 * Base class of the steps that transfer results from code generated from Simulink models to the models. The code
 * of a model is found by the file listing the system abbreviations: it is the code in that file's directory and
 * below that uses those abbreviations.
 */
public abstract class SimulinkGeneratedCodeSynchronizerBase extends ChangeProcessorAnalysisStep {

	/** The changes of the code. */
	@DeltaSource(value = TokenElementIndex.class, indexName = "content")
	protected KeyDelta contentDelta;

	/** The changes of the abbreviations. */
	@DeltaSource(TracelinkAbbreviationIndex.class)
	protected KeyDelta abbreviationDelta;

	/** The changes of the models. */
	@DeltaSource(SimulinkModelInfoIndex.class)
	protected KeyDelta modelDelta;

	/** The code. */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
	protected TokenElementIndex contentIndex;

	/** The abbreviations. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected TracelinkAbbreviationIndex abbreviationIndex;

	/** The models. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected SimulinkModelInfoIndex modelInfoIndex;

	/**
	 * Returns the generated code of the models affected by the changes: by listing file, its abbreviations and the
	 * code files using them. All are affected if abbreviations or models changed or {@code allAffected} is set.
	 */
	protected Map<String, GeneratedCode> determineAffectedCode(boolean allAffected) throws StorageException {
		PairList<String, HashMap<String, String>> listings = abbreviationIndex.getAllAbbreviations();
		boolean all = allAffected || !abbreviationDelta.isEmpty() || !modelDelta.isEmpty();
		Map<String, GeneratedCode> result = new LinkedHashMap<>();
		List<String> listingFiles = listings.extractFirstList();
		List<String> changedCodeFiles = contentDelta.getAllKeysAsStrings();
		for (int i = 0; i < listings.size(); i++) {
			String listingFile = listings.getFirst(i);
			String directory = UniformPathUtils.getParentPath(listingFile);
			String prefix = directory.isEmpty() ? "" : directory + "/";
			List<String> codeFiles = new ArrayList<>();
			for (String codeFile : contentIndex.getUniformPathsStartingWith(prefix)) {
				if (listingFile.equals(TracelinkAbbreviationIndex.findListingFile(listingFiles, codeFile))) {
					codeFiles.add(codeFile);
				}
			}
			if (all || changedCodeFiles.stream().anyMatch(key -> key.startsWith(prefix)
					&& listingFile.equals(TracelinkAbbreviationIndex.findListingFile(listingFiles, key)))) {
				result.put(listingFile, new GeneratedCode(listings.getSecond(i), codeFiles));
			}
		}
		return result;
	}

	/**
	 * The code generated for one model.
	 *
	 * @param abbreviations
	 *            the system abbreviations of the code
	 * @param codeFiles
	 *            the code files
	 */
	protected record GeneratedCode(Map<String, String> abbreviations, List<String> codeFiles) {

		/** Returns the name of the model. */
		public String modelName() {
			return abbreviations.get(TracelinkAbbreviationIndex.ROOT_ABBREVIATION);
		}
	}
}
