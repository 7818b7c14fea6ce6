package com.melnevo.index.report;

import java.util.HashSet;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * The uniform paths of the files that changed since the last upload of external analysis results, keyed by the
 * upload partition.
 */
@Index(name = ChangedFilesSinceLastUploadIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED }, valueClasses = HashSet.class)
public class ChangedFilesSinceLastUploadIndex extends SerializationBasedValueIndexBase<HashSet<String>>
		implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "changed-files-since-last-upload";

	/** Constructor. */
	public ChangedFilesSinceLastUploadIndex(IStore store) {
		super(store);
	}
}
