package com.melnevo.index.testimpact;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.sourcecode.coverage.ExecutionUnit;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Stores the execution units (groups of tests executed together, e.g. a test class run as a whole) per coverage
 * partition, keyed by {@code partition##path}.
 */
@Index(name = ExecutionUnitIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED }, valueClasses = ExecutionUnit.class)
public class ExecutionUnitIndex extends PartitionIndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "execution-units";

	/** Constructor. */
	public ExecutionUnitIndex(IStore store) {
		super(store);
	}

	/** Returns the execution unit in the partition, or {@code null} if unknown. */
	public @Nullable ExecutionUnit getExecutionUnit(String partition, UniformPath uniformPath)
			throws StorageException {
		return StorageUtils.deserialize(store.getWithString(makeKey(partition, uniformPath.toString())));
	}

	/** Returns the execution units in the order of the partitions and paths ({@code null} for unknown ones). */
	public List<@Nullable ExecutionUnit> getExecutionUnits(List<PartitionAndPath> partitionAndPaths)
			throws StorageException {
		return StorageUtils.deserializeValues(store.getWithStrings(getRawKeys(partitionAndPaths)));
	}

	/** Returns the execution units with the paths in all partitions. */
	public List<ExecutionUnit> getExecutionUnitsForAllPartitions(List<String> uniformPaths) throws StorageException {
		List<PartitionAndPath> partitionAndPaths = new ArrayList<>();
		for (String partition : getPartitions()) {
			for (String path : uniformPaths) {
				partitionAndPaths.add(new PartitionAndPath(partition, path));
			}
		}
		List<ExecutionUnit> result = new ArrayList<>();
		for (ExecutionUnit unit : getExecutionUnits(partitionAndPaths)) {
			if (unit != null) {
				result.add(unit);
			}
		}
		return result;
	}

	/** Stores the execution units of the partitions. */
	public void setExecutionUnits(Map<PartitionAndPath, ExecutionUnit> executionUnits) throws StorageException {
		PairList<String, byte[]> toStore = new PairList<>();
		executionUnits.forEach((partitionAndPath, unit) -> toStore.add(
				makeKey(partitionAndPath.getPartition(), partitionAndPath.getUniformPath()),
				StorageUtils.serialize(unit)));
		store.putWithStrings(toStore);
		addPartitions(new HashSet<>(executionUnits.keySet().stream().map(PartitionAndPath::getPartition)
				.toList()));
	}
}
