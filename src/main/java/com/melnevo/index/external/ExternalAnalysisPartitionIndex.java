package com.melnevo.index.external;

import com.melnevo.index.external.status.EExternalAnalysisResultType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Knows all partitions that ever received external analysis results, across all branches, together with the types
 * of results uploaded to them.
 */
@Index(name = ExternalAnalysisPartitionIndex.INDEX_NAME, options = { EStorageOption.BACKUP, EStorageOption.NO_ROLLBACK },
		valueClasses = EExternalAnalysisResultType.class)
public class ExternalAnalysisPartitionIndex extends IndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "external-analysis-partitions";

	private static final Logger LOGGER = LogManager.getLogger();

	/** Constructor. */
	public ExternalAnalysisPartitionIndex(IStore store) {
		super(store);
	}

	/** Records that results of the given types were uploaded to the partition and processed at the commit. */
	public void addPartition(String partition, CommitDescriptor commit, Set<EExternalAnalysisResultType> types)
			throws StorageException {
		LOGGER.debug("Partition {} received results of types {} at {}", partition, types, commit);
		runLocked(INDEX_NAME, () -> {
			HashSet<EExternalAnalysisResultType> knownTypes = getTypes(partition);
			if (knownTypes.addAll(types) || knownTypes.isEmpty()) {
				store.putWithString(partition, StorageUtils.serialize(knownTypes));
			}
		});
	}

	/** Returns all known partitions. */
	public List<String> getAllPartitions() throws StorageException {
		List<String> partitions = new ArrayList<>();
		store.scanKeys(new byte[0], (key, value) -> {
			synchronized (partitions) {
				partitions.add(StringUtils.bytesToString(key));
			}
		});
		partitions.sort(null);
		return partitions;
	}

	/** Returns the partitions that received test coverage. */
	public List<String> getCoveragePartitions() throws StorageException {
		return getPartitionsWithType(EExternalAnalysisResultType.TEST_COVERAGE);
	}

	/** Returns the partitions that received test execution results. */
	public List<String> getTestResultPartitions() throws StorageException {
		return getPartitionsWithType(EExternalAnalysisResultType.TEST_EXECUTION);
	}

	private List<String> getPartitionsWithType(EExternalAnalysisResultType type) throws StorageException {
		List<String> result = new ArrayList<>();
		for (String partition : getAllPartitions()) {
			if (getTypes(partition).contains(type)) {
				result.add(partition);
			}
		}
		return result;
	}

	private HashSet<EExternalAnalysisResultType> getTypes(String partition) throws StorageException {
		HashSet<EExternalAnalysisResultType> types = StorageUtils.deserialize(store.getWithString(partition));
		if (types == null) {
			return new HashSet<>();
		}
		return types;
	}
}
