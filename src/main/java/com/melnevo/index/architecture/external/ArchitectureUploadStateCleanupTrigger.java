package com.melnevo.index.architecture.external;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.core.analysis.trigger.NotificationAnalysisStep;

/** Removes the architecture uploads the analysis of a revision has processed from the pending uploads. */
public class ArchitectureUploadStateCleanupTrigger extends NotificationAnalysisStep {

	/** The pending uploads. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ArchitectureUploadAnalysisStateIndex analysisStateIndex;

	@Override
	public void execute() throws StorageException {
		analysisStateIndex.removeAnalyzedUploads(getSchedulingCommit());
	}
}
