/*
 * Repository content update step for SCM-Manager that leaves the update flow to
 * RepositoryContentUpdaterBase. It supplies the connection and its identifier, both taken from the
 * same connector.
 */
package com.melnevo.index.repository.git.scm_manager;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;

public class ScmManagerContentUpdater extends RepositoryContentUpdaterBase {

    /**
     * The connector carries the step's parameters through this annotation; one instance lives for
     * the updater's lifetime and serves both overrides, so they always agree on the same settings.
     */
    @StepParameterObject
    private final ScmManagerRepositoryConnector connector = new ScmManagerRepositoryConnector();

    @Override
    protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
        // The base class's profiling monitor, this updater and its parallel executor are handed to
        // the connector to create the connection.
        return connector.createConnection(getProfilingMonitor(), this, getParallelTaskExecutor());
    }

    @Override
    protected String getConnectionIdentifier() {
        return connector.getBaseParameters().getConnectionIdentifier();
    }
}
