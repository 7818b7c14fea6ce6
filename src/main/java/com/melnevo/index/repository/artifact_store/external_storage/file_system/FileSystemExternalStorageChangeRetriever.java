/*
 * Plugs a file-system connector into the artifact store change retriever step, with the same
 * forked-commit parent-adjustment hint; getConnector returns a connector sharing this step's
 * report mapping support and trigger id.
 */
package com.melnevo.index.repository.artifact_store.external_storage.file_system;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import com.melnevo.index.repository.ReportMappingSupport;
import com.melnevo.index.repository.artifact_store.ArtifactStoreChangeRetrieverBase;

@AnalysisStep(hints = { EAnalysisStepParameter.COMMITS_NEED_PARENT_ADJUSTMENT_FOR_PREVIOUSLY_FORKED_COMMITS })
public class FileSystemExternalStorageChangeRetriever extends ArtifactStoreChangeRetrieverBase {

	@StepParameterObject
	private final ReportMappingSupport reportMappingSupport = new ReportMappingSupport();

	// Must stay below reportMappingSupport, because initializers run in declaration order and an
	// earlier position would pass null.
	@StepParameterObject
	private final FileSystemExternalStorageConnector connector = new FileSystemExternalStorageConnector(
			reportMappingSupport, this::getTriggerId);

	@Override
	protected FileSystemExternalStorageConnector getConnector() {
		return connector;
	}
}
