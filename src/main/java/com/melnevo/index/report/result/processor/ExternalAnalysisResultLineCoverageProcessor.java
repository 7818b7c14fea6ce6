/*
 * Buffers uploaded line coverage per partition and path during extract and writes the whole buffer
 * to the line coverage temp index in persist. extract skips hidden elements, sets the branch name,
 * fills missing code and upload timestamps from the two commits, and discards coverage whose
 * upload timestamp differs from the results commit. Coverage repeated for the same partition and
 * path is merged into the first instance. Deletions go straight to the index, and reset clears the
 * buffer.
 */
package com.melnevo.index.report.result.processor;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import com.melnevo.index.external.result.ExternalAnalysisResultLineCoverage;
import com.melnevo.index.resource.element_details.HiddenTokenElementDetail;
import com.melnevo.index.testcoverage.LineCoverageTempIndex;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.uniformpath.CodeUniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

/**
 * Processor for external analysis line coverage.
 */
public class ExternalAnalysisResultLineCoverageProcessor
		extends ExternalAnalysisResultProcessorBase<ExternalAnalysisResultLineCoverage> {

	/** The index used to store line coverage. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private LineCoverageTempIndex lineCoverageIndex;

	/**
	 * Maps a partition and uniform path to the line coverage info that was
	 * extracted for it. Used in {@link #persist(CommitDescriptor)} to write the
	 * extracted coverage info into the actual storage.
	 */
	private final Map<String, Map<String, LineCoverageInfo>> newLineCoverageInfos = new HashMap<>();

	@Override
	public boolean shouldAggregateDataOfSuccessiveUploads() {
		// Coverage of successive uploads is aggregated instead of replaced.
		return true;
	}

	@Override
	public boolean isRelevantPath(UniformPath uniformPath) {
		// Unlike the findings processor, relevance is decided by the path's runtime type
		// CodeUniformPath.
		return uniformPath instanceof CodeUniformPath;
	}

	@Override
	public Class<ExternalAnalysisResultLineCoverage> getResultClass() {
		return ExternalAnalysisResultLineCoverage.class;
	}

	@Override
	public boolean extract(String partition, UniformPath uniformPath,
			ExternalAnalysisResultLineCoverage analysisResult, CommitDescriptor resultsCommit,
			CommitDescriptor resultsForCommit, @Nullable BasicTokenElementInfo element) throws StorageException {
		// A null element is allowed and is not treated as hidden; only a known hidden element is
		// rejected with false.
		if (element != null && HiddenTokenElementDetail.isHidden(element)) {
			return false;
		}

		LineCoverageInfo coverageInfo = analysisResult.getData();
		// The branch is always overwritten with that of the commit the results refer to.
		coverageInfo.setBranchName(resultsForCommit.getBranchName());

		if (LineCoverageInfo.isUndefinedTimestamp(coverageInfo.getCodeCommitTimestamp())) {
			coverageInfo.setCodeCommitTimestamp(resultsForCommit.getTimestamp());
		}

		// A missing upload timestamp defaults to the results commit. A differing explicit one
		// makes the data be skipped while still returning true.
		if (LineCoverageInfo.isUndefinedTimestamp(coverageInfo.getUploadCommitTimestamp())) {
			coverageInfo.setUploadCommitTimestamp(resultsCommit.getTimestamp());
		} else if (coverageInfo.getUploadCommitTimestamp() != resultsCommit.getTimestamp()) {
			return true;
		}

		// The first info for a partition and path absorbs later ones through mergeCoverage, so the
		// buffered object itself is mutated.
		newLineCoverageInfos.computeIfAbsent(partition, s -> new HashMap<>())
				.merge(uniformPath.toString(), coverageInfo,
						ExternalAnalysisResultLineCoverageProcessor::mergeCoverage);

		return true;
	}

	private static LineCoverageInfo mergeCoverage(LineCoverageInfo lineCoverageInfo1,
			LineCoverageInfo lineCoverageInfo2) {
		lineCoverageInfo1.addAll(lineCoverageInfo2);
		return lineCoverageInfo1;
	}

	@Override
	public void persist(CommitDescriptor commit) throws StorageException {
		// All partitions and paths are handed over in one call.
		lineCoverageIndex.setCoverageInfos(newLineCoverageInfos);
	}

	@Override
	public void processDeleted(List<PartitionAndPath> deletedPartitionAndPaths, CommitDescriptor commit)
			throws StorageException {
		// Deleted partitions are passed on unchanged, with no partition prefix.
		lineCoverageIndex.removeCoverage(deletedPartitionAndPaths);
	}

	@Override
	public void reset() {
		// Clears the buffer so a failed run does not leak coverage into the next persist.
		newLineCoverageInfos.clear();
	}
}
