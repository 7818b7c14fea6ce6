package com.melnevo.core.findings;

import java.util.List;

import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionIndexUtils;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * The findings of a project by partition (the analysis or upload that produced them) and uniform path, as of each
 * commit.
 */
@Index(name = FindingsIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED,
		EStorageOption.ABBREVIATE_STRINGS }, valueClasses = IndexFinding.class)
public class FindingsIndex extends FindingsIndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "findings";

	/** Constructor. */
	public FindingsIndex(IStore store) {
		super(store);
	}

	/** Returns the partitions that ever held findings. */
	public List<String> getPartitions() throws StorageException {
		return PartitionIndexUtils.getStoredPartitions(store);
	}

	/** Removes the findings of the paths in the partition. */
	public void removeFindings(String partition, List<String> uniformPaths) throws StorageException {
		removeFindingsForPartitionsAndPaths(partition, uniformPaths);
	}
}
