package com.melnevo.index.report.result.processor;

import java.util.HashSet;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionedIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Maps the upload partition and path of an uploaded external process step to the IDs of the metrics that were
 * derived from it, so that these metrics can be removed with the upload.
 */
@Index(name = ProcessStepPartitionAndPathToMetricIdMappingIndex.INDEX_NAME, options = { EStorageOption.BRANCHED },
		valueClasses = HashSet.class)
public class ProcessStepPartitionAndPathToMetricIdMappingIndex extends PartitionedIndexBase<HashSet<String>>
		implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "process-step-metric-ids";

	/** Constructor. */
	public ProcessStepPartitionAndPathToMetricIdMappingIndex(IStore store) {
		super(store);
	}
}
