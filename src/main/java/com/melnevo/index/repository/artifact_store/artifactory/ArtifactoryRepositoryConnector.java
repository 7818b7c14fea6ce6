/*
 * Connects the Artifactory steps to their repository. The connector holds a single repository info
 * step parameter, and each initializeConnection builds a new ArtifactoryRepositoryConnection from
 * that info plus the base parameters.
 */
package com.melnevo.index.repository.artifact_store.artifactory;

import org.solmerio.engine.index.core.step.IProfilingMonitor;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.ReportMappingSupport;
import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryConnectorBase;

import java.util.function.Supplier;

public class ArtifactoryRepositoryConnector
        extends ArtifactStoreRepositoryConnectorBase<ArtifactoryRepositoryInfo, SimpleArtifactoryClient,
        ArtifactoryRepositoryConnection> {

    /**
     * One instance per connector, filled in as a step parameter and shared by every connection it
     * creates.
     */
    @StepParameterObject
    private final ArtifactoryRepositoryInfo repositoryInfo = new ArtifactoryRepositoryInfo();

    public ArtifactoryRepositoryConnector(ReportMappingSupport reportMappingSupport,
            Supplier<TriggerId<?>> triggerId) {
        super(reportMappingSupport, triggerId);
    }

    @Override
    protected ArtifactoryRepositoryConnection initializeConnection(IProfilingMonitor profilingMonitor,
            IParallelTaskExecutor parallelTaskExecutor) throws RepositoryException {
        // Each call creates a new connection but passes the same repositoryInfo, so a default
        // context path the connection sets is written back into this field.
        return new ArtifactoryRepositoryConnection(getBaseParameters(), getArtifactStoreBaseParameters(),
                repositoryInfo, profilingMonitor, reportMappingSupport, parallelTaskExecutor,
                getChangeRetrieverTriggerId());
    }

    @Override
    protected ArtifactoryRepositoryInfo getRepositoryInfo() {
        return repositoryInfo;
    }

}
