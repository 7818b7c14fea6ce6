package com.melnevo.index.resource;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

import eu.galriro.check.framework.preprocessor.c.PreprocessorTokenReplacement;

/**
 * Stores, per uniform path of a preprocessed C/C++ file, the token replacements (macro expansions and includes) the
 * preprocessor made in its top-level tokens, so that the expansions can be shown and compared without preprocessing
 * the file again.
 */
@Index(name = PreprocessorExpansionsIndex.INDEX_NAME, options = { EStorageOption.BRANCHED,
		EStorageOption.COMPRESSED }, valueClasses = ArrayList.class)
public class PreprocessorExpansionsIndex extends SerializationBasedValueIndexBase<ArrayList<PreprocessorTokenReplacement>>
		implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "preprocessor-expansions";

	/** Constructor. */
	public PreprocessorExpansionsIndex(IStore store) {
		super(store);
	}

	/** Returns the replacements stored for the file (empty if there are none). */
	public List<PreprocessorTokenReplacement> getExpansionsForUniformPath(String uniformPath) throws StorageException {
		List<PreprocessorTokenReplacement> expansions = getValue(uniformPath);
		if (expansions == null) {
			return new ArrayList<>();
		}
		return expansions;
	}
}
