package com.melnevo.index.report.result.processor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.MultiFileRangeCoverageInfo;
import org.solmerio.lib.commons.uniformpath.UniformPath;

import com.melnevo.index.external.result.ExternalAnalysisResultMultiFileRangeCoverage;

/**
 * Processor for uploaded testwise coverage: stores the covered lines per file of each coverage unit (test or
 * execution unit) in the {@link CoverageUnitTempIndex}, from which they are integrated into the test impact indexes.
 */
public class ExternalAnalysisResultMultiFileRangeCoverageProcessor
		extends ExternalAnalysisResultProcessorBase<ExternalAnalysisResultMultiFileRangeCoverage> {

	/** The index used to store the coverage of the coverage units. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CoverageUnitTempIndex coverageUnitTempIndex;

	/** The extracted coverage by partition and path of the coverage unit, stored by {@link #persist}. */
	private final Map<String, Map<String, MultiFileRangeCoverageInfo>> newCoverageInfos = new HashMap<>();

	@Override
	public boolean isRelevantPath(UniformPath uniformPath) {
		return uniformPath.isTestExecutionPath()
				|| uniformPath.toString().startsWith(UniformPath.EType.EXECUTION_UNIT.getPrefix());
	}

	@Override
	public Class<ExternalAnalysisResultMultiFileRangeCoverage> getResultClass() {
		return ExternalAnalysisResultMultiFileRangeCoverage.class;
	}

	@Override
	public boolean extract(String partition, UniformPath uniformPath,
			ExternalAnalysisResultMultiFileRangeCoverage analysisResult, CommitDescriptor resultsCommit,
			CommitDescriptor resultsForCommit, @Nullable BasicTokenElementInfo element) {
		newCoverageInfos.computeIfAbsent(partition, key -> new HashMap<>()).put(uniformPath.toString(),
				analysisResult.getData());
		return true;
	}

	@Override
	public void persist(CommitDescriptor commit) throws StorageException {
		coverageUnitTempIndex.setValues(newCoverageInfos);
	}

	@Override
	public void processDeleted(List<PartitionAndPath> deletedPartitionAndPaths, CommitDescriptor commit)
			throws StorageException {
		for (PartitionAndPath deleted : deletedPartitionAndPaths) {
			coverageUnitTempIndex.removeValues(deleted.getPartition(), List.of(deleted.getUniformPath()));
		}
	}

	@Override
	public void reset() {
		newCoverageInfos.clear();
	}
}
