/*
 * Adapts the content-updating base class to SVN by creating connections through the connector
 * field and supplying an SVN-specific filter for merged revisions. The filter reuses the
 * connection held in the base class's repositoryConnection field, so it depends on that field
 * already holding an SVN connection.
 */
package com.melnevo.index.repository.svn;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.IRepositoryConnection;
import com.melnevo.index.repository.MergedRevisionsFilter;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;
import org.solmerio.engine.index.repository.committree.BranchRenamingCommitTreeFacade;

/**
 * Updates text content in the index.
 */
public class SvnContentUpdater extends RepositoryContentUpdaterBase {

    @StepParameterObject
    private final SVNRepositoryConnector connector = new SVNRepositoryConnector();

    @Override
    protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
        return connector.createConnection(getProfilingMonitor(), this, getParallelTaskExecutor());
    }

    /**
     * Builds a new filter on each call from the current connection and the branch-renaming facade
     * passed in.
     */
    protected MergedRevisionsFilter getMergedRevisionsFilter(
            BranchRenamingCommitTreeFacade branchRenamingFacade) {
        // The cast holds only while the connection comes from the SVN connector above.
        return new SvnMergedRevisionsFilter((SVNRepositoryConnection) repositoryConnection, branchRenamingFacade);
    }

    @Override
    protected String getConnectionIdentifier() {
        return connector.getBaseParameters().getConnectionIdentifier();
    }
}
