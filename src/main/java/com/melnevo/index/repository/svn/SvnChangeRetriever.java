/*
 * Adapts the shared change-retrieving base class to SVN by delegating connection creation, the
 * connection identifier and the default branch's newest revision to one connector field. The
 * connector returns an SVN connection, which is also accepted as the change-retriever connection
 * type the base class expects.
 */
package com.melnevo.index.repository.svn;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.IChangeRetrieverRepositoryConnection;
import com.melnevo.index.repository.RepositoryChangeRetrieverBase;

import org.tmatesoft.svn.core.SVNException;

/**
 * Retrieves SVN changes; the connector fields are filled from the step parameters.
 */
public class SvnChangeRetriever extends RepositoryChangeRetrieverBase {

    @StepParameterObject
    private final SVNRepositoryConnector connector = new SVNRepositoryConnector();

    @Override
    protected IChangeRetrieverRepositoryConnection createRepositoryConnection() throws RepositoryException {
        return connector.createConnection(getProfilingMonitor(), this, getParallelTaskExecutor());
    }

    @Override
    protected String getConnectionIdentifier() {
        // Read from the connector's base parameters, the same source the persister and content
        // updater use.
        return connector.getBaseParameters().getConnectionIdentifier();
    }

    /**
     * Uses its own fresh connection rather than the one the base class creates.
     */
    @Override
    protected String getLatestRevisionForDefaultBranch() throws RepositoryException {
        SVNRepositoryConnection connection = connector.createConnection(getProfilingMonitor(), this, getParallelTaskExecutor());
        try {
            return connection.getLatestRevisionForDefaultBranch();
        } catch (SVNException e) {
            // SVN failures become repository exceptions, the only checked type this override may
            // throw.
            throw new RepositoryException(e);
        }
    }

}
