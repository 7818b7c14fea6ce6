/*
 * Adds GitLab support to the shared repository content updater. It hands connection creation and
 * identification to a GitLabRepositoryConnector, whose settings are filled in as a step parameter
 * object.
 */
package com.melnevo.index.repository.git.gitlab;

import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;

/** Repository content updater that provides GitLab repository support */
public class GitLabContentUpdater extends RepositoryContentUpdaterBase {

	@StepParameterObject
	private final GitLabRepositoryConnector connector = new GitLabRepositoryConnector();

	@StepParameter("repository-path")
	private String repositoryPath;

	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// The updater passes itself, its profiling monitor and its parallel task executor, so the
		// connection the connector builds can use the same monitor and task executor.
		return connector.createConnection(getProfilingMonitor(), this, getParallelTaskExecutor());
	}

	@Override
	protected String getConnectionIdentifier() {
		// The identifier comes from the connector's base parameters, not from this updater's own
		// fields.
		return connector.getBaseParameters().getConnectionIdentifier();
	}
}
