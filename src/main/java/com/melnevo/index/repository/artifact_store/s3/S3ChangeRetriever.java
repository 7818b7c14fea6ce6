package com.melnevo.index.repository.artifact_store.s3;

import com.melnevo.core.analysis.AnalysisStep;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import com.melnevo.index.repository.ReportMappingSupport;
import com.melnevo.index.repository.artifact_store.ArtifactStoreChangeRetrieverBase;

/** Retrieves all changes of new commits in the S3 artifact store in turn and persists them in an index in the project storage layer and the commit graph index in the global storage layer. */
@AnalysisStep
public class S3ChangeRetriever extends ArtifactStoreChangeRetrieverBase {

	/**
	 * Declared before the connector because its initializer reads this field; swapping the two
	 * would hand the connector null.
	 */
	@StepParameterObject
	private final ReportMappingSupport reportMappingSupport = new ReportMappingSupport();

	/**
	 * Reads the trigger id through a lambda so the value current at call time is used rather than
	 * one captured at construction.
	 */
	@StepParameterObject
	private final S3RepositoryConnector connector = new S3RepositoryConnector(reportMappingSupport,
			() -> getTriggerId());

	@Override
	protected S3RepositoryConnector getConnector() {
		return connector;
	}
}
