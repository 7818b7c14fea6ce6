/*
 * Synchronizes Artifactory changes by giving the inherited step logic its own connector. The
 * report mapping support is created first because the connector receives it during field
 * initialization, and the trigger id is read lazily through a lambda.
 */
package com.melnevo.index.repository.artifact_store.artifactory;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import com.melnevo.index.repository.ReportMappingSupport;
import com.melnevo.index.repository.artifact_store.ArtifactStoreChangeSynchronizerBase;

/**
 * Synchronizes changes from an Artifactory repository via its own connector instance.
 */
public class ArtifactoryChangeSynchronizer extends ArtifactStoreChangeSynchronizerBase {

    /**
     * Must stay above the connector field, since field initializers run in declaration order.
     */
    @StepParameterObject
    private final ReportMappingSupport reportMappingSupport = new ReportMappingSupport();

    @StepParameterObject
    private final ArtifactoryRepositoryConnector connector = new ArtifactoryRepositoryConnector(reportMappingSupport,
            () -> getTriggerId());

    @Override
    protected ArtifactoryRepositoryConnector getConnector() {
        return connector;
    }

}
