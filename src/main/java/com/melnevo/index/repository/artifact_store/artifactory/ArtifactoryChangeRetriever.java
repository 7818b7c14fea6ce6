package com.melnevo.index.repository.artifact_store.artifactory;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import com.melnevo.index.repository.ReportMappingSupport;
import com.melnevo.index.repository.artifact_store.ArtifactStoreChangeRetrieverBase;

/**
 * Retrieves the changes from an Artifactory repository.
 * Similar to {@link ArtifactoryChangePersister}, but only retrieves the changes, and
 * does not persist them.
 *
 * Wrapper around {@link ArtifactoryRepositoryConnector}
 *
 * @see ArtifactoryChangePersister
 */
public class ArtifactoryChangeRetriever extends ArtifactStoreChangeRetrieverBase {

    /**
     * Must be declared before the connector, which receives it during field initialization.
     */
    @StepParameterObject
    private final ReportMappingSupport reportMappingSupport = new ReportMappingSupport();

    /**
     * The lambda defers getTriggerId until the connector needs it.
     */
    @StepParameterObject
    private final ArtifactoryRepositoryConnector connector = new ArtifactoryRepositoryConnector(reportMappingSupport,
            () -> getTriggerId());

    @Override
    protected ArtifactoryRepositoryConnector getConnector() {
        return connector;
    }

}
