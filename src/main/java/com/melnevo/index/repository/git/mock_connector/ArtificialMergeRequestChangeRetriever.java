/*
 * Retrieves repository changes for the artificial merge request connector by handing all
 * connection work to one Git connector held in a field. Each connection is built from that
 * connector using this retriever's profiling monitor, the retriever itself and its parallel task
 * executor. The connection identifier is read from the connector's base parameters.
 */
package com.melnevo.index.repository.git.mock_connector;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.IChangeRetrieverRepositoryConnection;
import com.melnevo.index.repository.git.GitRepositoryConnector;
import com.melnevo.index.repository.git.VoteSupportingRepositoryChangeRetrieverBase;

import org.solmerio.engine.persistence.store.StorageException;

public class ArtificialMergeRequestChangeRetriever extends VoteSupportingRepositoryChangeRetrieverBase {

    @StepParameterObject
    private final GitRepositoryConnector connector = new GitRepositoryConnector();

    @Override
    protected IChangeRetrieverRepositoryConnection createRepositoryConnection() throws RepositoryException, StorageException {
        return connector.createConnection(getProfilingMonitor(), this, getParallelTaskExecutor());
    }

    @Override
    protected String getConnectionIdentifier() {
        return connector.getBaseParameters().getConnectionIdentifier();
    }
}
