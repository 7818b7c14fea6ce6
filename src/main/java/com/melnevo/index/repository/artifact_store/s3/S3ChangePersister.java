package com.melnevo.index.repository.artifact_store.s3;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import com.melnevo.index.repository.ReportMappingSupport;
import com.melnevo.index.repository.artifact_store.ArtifactStoreChangePersisterBase;
import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryConnectorBase;

/** Persists all changes of new commits in the S3 artifact store in an index in the project storage layer and the commit graph index in the global storage layer. */
@AnalysisStep(hints = EAnalysisStepParameter.COMMITS_NEED_PARENT_ADJUSTMENT_FOR_PREVIOUSLY_FORKED_COMMITS)
public class S3ChangePersister extends ArtifactStoreChangePersisterBase {

	/**
	 * The connector below receives this instance, so this field must be declared first; Java runs
	 * field initializers in declaration order and a later declaration would pass null.
	 */
	@StepParameterObject
	private final ReportMappingSupport reportMappingSupport = new ReportMappingSupport();

	/**
	 * The trigger id is supplied lazily through a lambda because it is only known once the step
	 * runs, not when the field is initialized.
	 */
	@StepParameterObject
	private final S3RepositoryConnector connector = new S3RepositoryConnector(reportMappingSupport,
			() -> getTriggerId());

	@Override
	protected ArtifactStoreRepositoryConnectorBase<?, ?, ?> getConnector() {
		return connector;
	}
}
