/*
 * Feeds RepositoryContentUpdaterBase a Gitea connection and a connection identifier. Both are
 * taken from the single GiteaRepositoryConnector field that the step framework fills via
 * @StepParameterObject.
 */
package com.melnevo.index.repository.git.gitea;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;

/**
 * Engine that fetches the latest changes from the corresponding Gitea branch to
 * the local repository.
 */
public class GiteaContentUpdater extends RepositoryContentUpdaterBase {

    @StepParameterObject
    private final GiteaRepositoryConnector connector = new GiteaRepositoryConnector();

    @Override
    protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
        return connector.createConnection(this.getProfilingMonitor(), this, this.getParallelTaskExecutor());
    }

    @Override
    protected String getConnectionIdentifier() {
        // Taken from the connector's base parameters rather than computed here, the same way the
        // persister and change retriever obtain theirs.
        return connector.getBaseParameters().getConnectionIdentifier();

    }

}
