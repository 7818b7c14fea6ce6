package com.melnevo.index.testcoverage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * The line coverage of the files per coverage partition, adjusted to the code (see {@link LineCoverageIntegrator}).
 */
@Index(name = LineCoverageIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED }, valueClasses = LineCoverageInfo.class)
public class LineCoverageIndex extends PartitionedCoverageIndexBase<LineCoverageInfo> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "line-coverage";

	/** Constructor. */
	public LineCoverageIndex(IStore store) {
		super(store);
	}

	/** Returns the coverage of the file in each partition, in the order of the partitions ({@code null} if none). */
	public List<@Nullable LineCoverageInfo> getAllCoverageForFile(List<String> partitions, UniformPath uniformPath)
			throws StorageException {
		List<String> keys = new ArrayList<>(partitions.size());
		for (String partition : partitions) {
			keys.add(makeKey(partition, uniformPath.toString()));
		}
		return StorageUtils.deserializeValues(store.getWithStrings(keys));
	}

	/** Stores the coverage of the files (per partition and path), merged with the coverage they already have. */
	public void setOrMergeCoverageInfos(Map<String, Map<String, LineCoverageInfo>> coverageByPartition)
			throws StorageException {
		setOrMergeCoverageInfos(coverageByPartition, LineCoverageInfo::mergeInfos);
	}
}
