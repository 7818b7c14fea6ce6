/*
 * Collects uploaded execution units in memory during extraction and writes them to the execution
 * unit index in one batch on persist. Units are keyed by partition and path string. Deletions go
 * straight to the index. Extract fills the buffer, persist writes it, and reset empties it for the
 * next round.
 */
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
import org.solmerio.engine.sourcecode.coverage.ExecutionUnit;
import org.solmerio.lib.commons.uniformpath.UniformPath;

import com.melnevo.index.external.result.ExternalAnalysisResultExecutionUnit;
import com.melnevo.index.testimpact.ExecutionUnitIndex;

/**
 * Processor for uploaded execution units: stores them per partition and path in the {@link ExecutionUnitIndex}.
 */
public class ExternalAnalysisResultExecutionUnitProcessor
		extends ExternalAnalysisResultProcessorBase<ExternalAnalysisResultExecutionUnit> {

	/** The index used to store the execution units. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExecutionUnitIndex executionUnitIndex;

	/** The extracted execution units by partition and path, stored by {@link #persist}. */
	private final Map<PartitionAndPath, ExecutionUnit> newExecutionUnits = new HashMap<>();

	@Override
	public boolean isRelevantPath(UniformPath uniformPath) {
		// Accepts only paths whose type is EXECUTION_UNIT.
		return uniformPath.getType() == UniformPath.EType.EXECUTION_UNIT;
	}

	@Override
	public Class<ExternalAnalysisResultExecutionUnit> getResultClass() {
		return ExternalAnalysisResultExecutionUnit.class;
	}

	@Override
	public boolean extract(String partition, UniformPath uniformPath,
			ExternalAnalysisResultExecutionUnit analysisResult, CommitDescriptor resultsCommit,
			CommitDescriptor resultsForCommit, @Nullable BasicTokenElementInfo element) {
		// The key uses the path's string form, so a later result for the same partition and path
		// replaces the earlier one.
		newExecutionUnits.put(new PartitionAndPath(partition, uniformPath.toString()), analysisResult.getData());
		// Returns true for every result; the commits and the element, even when null, are not
		// used.
		return true;
	}

	@Override
	public void persist(CommitDescriptor commit) throws StorageException {
		// Skips the index write when nothing was extracted since the last reset.
		if (!newExecutionUnits.isEmpty()) {
			executionUnitIndex.setExecutionUnits(newExecutionUnits);
		}
	}

	@Override
	public void processDeleted(List<PartitionAndPath> deletedPartitionAndPaths, CommitDescriptor commit)
			throws StorageException {
		// Removes the entries from the index directly, whether or not persist has run.
		executionUnitIndex.removeValues(deletedPartitionAndPaths);
	}

	@Override
	public void reset() {
		// Clears only the buffer; resetting before persist drops the extracted units.
		newExecutionUnits.clear();
	}
}
