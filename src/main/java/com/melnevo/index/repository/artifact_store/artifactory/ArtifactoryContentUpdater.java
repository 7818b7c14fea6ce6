/*
 * Analysis step that updates Artifactory content through its own ArtifactoryRepositoryConnector,
 * which the base class obtains via getConnector.
 */
package com.melnevo.index.repository.artifact_store.artifactory;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import com.melnevo.index.repository.artifact_store.ArtifactStoreContentUpdaterBase;

/**
 * Updates the content of an Artifactory repository.
 *
 * Wrapper around {@link ArtifactoryRepositoryConnector}
 */
public class ArtifactoryContentUpdater extends ArtifactStoreContentUpdaterBase<ArtifactoryRepositoryConnector> {

    /**
     * reportMappingSupport comes from the superclass, whose fields are initialized before this
     * subclass initializer runs.
     */
    @StepParameterObject
    private final ArtifactoryRepositoryConnector connector = new ArtifactoryRepositoryConnector(reportMappingSupport,
            () -> getTriggerId());

    @Override
    protected ArtifactoryRepositoryConnector getConnector() {
        return connector;
    }

}
