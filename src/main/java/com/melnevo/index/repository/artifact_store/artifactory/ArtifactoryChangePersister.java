/*
 * Analysis step that persists Artifactory changes. All repository work is delegated to its own
 * ArtifactoryRepositoryConnector, which the base class reaches through getConnector.
 */
package com.melnevo.index.repository.artifact_store.artifactory;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import com.melnevo.index.repository.ReportMappingSupport;
import com.melnevo.index.repository.artifact_store.ArtifactStoreChangePersisterBase;
import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryConnectorBase;

/**
 * Persists the changes that happened in an Artifactory repository.
 *
 * Wrapper around {@link ArtifactoryRepositoryConnector}
 */
@AnalysisStep(hints = EAnalysisStepParameter.COMMITS_NEED_PARENT_ADJUSTMENT_FOR_PREVIOUSLY_FORKED_COMMITS)
public class ArtifactoryChangePersister extends ArtifactStoreChangePersisterBase {

    @StepParameterObject
    private final ReportMappingSupport reportMappingSupport = new ReportMappingSupport();

    /**
     * Must stay below reportMappingSupport: field initializers run in order, so moving it up would
     * hand the connector null. The lambda defers getTriggerId until the connector asks for it.
     */
    @StepParameterObject
    private final ArtifactoryRepositoryConnector connector = new ArtifactoryRepositoryConnector(reportMappingSupport,
            () -> getTriggerId());

    @Override
    protected ArtifactStoreRepositoryConnectorBase<?, ?, ?> getConnector() {
        return connector;
    }

}
