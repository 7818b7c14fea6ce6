/*
 * Adapts the shared change-persisting base class to SVN by handing each override to the single
 * connector field, which builds connections and reports the connection identifier. The connector
 * is marked as a step parameter object, so its settings come from the step's parameters, not from
 * this class.
 */
package com.melnevo.index.repository.svn;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.IRepositoryConnection;
import com.melnevo.index.repository.RepositoryChangePersisterBase;

import org.tmatesoft.svn.core.SVNException;

/**
 * Persists SVN changes through a connection built from the injected connector parameters.
 */
public class SvnChangePersister extends RepositoryChangePersisterBase {

    @StepParameterObject
    private final SVNRepositoryConnector connector = new SVNRepositoryConnector();

    @Override
    protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
        // Hands over this step itself, together with the profiling monitor and parallel executor
        // that the base class provides.
        return connector.createConnection(getProfilingMonitor(), this, getParallelTaskExecutor());
    }

    @Override
    protected String getConnectionIdentifier() {
        return connector.getBaseParameters().getConnectionIdentifier();
    }

    /**
     * Opens a separate connection just for this query and turns SVN failures into repository
     * exceptions.
     */
    @Override
    protected String getLatestRevisionForDefaultBranch() throws RepositoryException {
        SVNRepositoryConnection connection = connector.createConnection(getProfilingMonitor(), this, getParallelTaskExecutor());
        try {
            return connection.getLatestRevisionForDefaultBranch();
        } catch (SVNException e) {
            // Only the cause is passed on, without copying its message as the branch retriever
            // does.
            throw new RepositoryException(e);
        }
    }

}
