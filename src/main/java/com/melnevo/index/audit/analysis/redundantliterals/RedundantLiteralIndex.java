package com.melnevo.index.audit.analysis.redundantliterals;

import java.util.ArrayList;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Stores per uniform path the string literals of the file (one entry per occurrence, without quotes), from which
 * literals that occur redundantly (in several places) are determined.
 */
@Index(name = RedundantLiteralIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class RedundantLiteralIndex extends SerializationBasedValueIndexBase<ArrayList<String>> implements IProjectIndex {

	/** This index' name. */
	public static final String INDEX_NAME = "redundant-literals";

	public RedundantLiteralIndex(IStore store) {
		super(store);
	}
}
