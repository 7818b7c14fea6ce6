package com.melnevo.index.report;

import java.util.HashSet;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionedIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * The fingerprints of the parsed import infos that make up the persisted external analysis results of each path of a
 * partition at a commit. The report persister compares them with the current reports to find the changed paths.
 */
@Index(name = ExternalAnalysisImportInfoFingerprintsForPathIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED }, valueClasses = HashSet.class)
public class ExternalAnalysisImportInfoFingerprintsForPathIndex extends PartitionedIndexBase<HashSet<String>>
		implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "external-analysis-import-info-fingerprints-for-path";

	/** Constructor. */
	public ExternalAnalysisImportInfoFingerprintsForPathIndex(IStore store) {
		super(store);
	}
}
