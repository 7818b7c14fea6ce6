/*
 * Wires a file-system connector into the artifact store change persister step. The step hint
 * requests parent adjustment for commits on previously forked commits, and getConnector hands the
 * base class a connector built from this step's report mapping support and trigger id.
 */
package com.melnevo.index.repository.artifact_store.external_storage.file_system;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import com.melnevo.index.repository.ReportMappingSupport;
import com.melnevo.index.repository.artifact_store.ArtifactStoreChangePersisterBase;
import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryConnectorBase;

/**
* Persists changes in TS as files on the filesystem
*/
@AnalysisStep(hints = { EAnalysisStepParameter.COMMITS_NEED_PARENT_ADJUSTMENT_FOR_PREVIOUSLY_FORKED_COMMITS })
public class FileSystemExternalStorageChangePersister extends ArtifactStoreChangePersisterBase {

	@Override
	protected ArtifactStoreRepositoryConnectorBase<?, ?, ?> getConnector() {
		return connector;
	}

	@StepParameterObject
	private final ReportMappingSupport reportMappingSupport = new ReportMappingSupport();

	// Declared after reportMappingSupport on purpose: field initializers run in textual order, so
	// moving this field above it would hand the connector null; getTriggerId is passed as a method
	// reference and read only when the connector calls it.
	@StepParameterObject
	private final FileSystemExternalStorageConnector connector = new FileSystemExternalStorageConnector(reportMappingSupport, this::getTriggerId);
}
