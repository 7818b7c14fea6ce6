package com.melnevo.index.repository.artifact_store.s3;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import com.melnevo.index.repository.ReportMappingSupport;
import com.melnevo.index.repository.artifact_store.ArtifactStoreChangeSynchronizerBase;

/**
 * Synchronizes all changes in the {@link S3ChangePersister} and the {@link S3ChangeRetriever} and synchronizes them with the index in the global storage layer.
 */
public class S3ChangeSynchronizer extends ArtifactStoreChangeSynchronizerBase {

	/**
	 * Must stay above the connector field, whose initializer uses it in declaration order.
	 */
	@StepParameterObject
	private final ReportMappingSupport reportMappingSupport = new ReportMappingSupport();

	/**
	 * The lambda defers getTriggerId until the connector needs it, since no trigger is bound while
	 * fields initialize.
	 */
	@StepParameterObject
	private final S3RepositoryConnector connector = new S3RepositoryConnector(reportMappingSupport,
			() -> getTriggerId());

	@Override
	protected S3RepositoryConnector getConnector() {
		return connector;
	}

}
