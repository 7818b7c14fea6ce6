/*
 * Persists repository changes for a Gitea connector by giving the base class connections built by
 * one GiteaRepositoryConnector. The framework fills that connector's parameters through the
 * @StepParameterObject field, and both overrides read from the same instance.
 */
package com.melnevo.index.repository.git.gitea;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.IRepositoryConnection;
import com.melnevo.index.repository.RepositoryChangePersisterBase;

public class GiteaChangePersister extends RepositoryChangePersisterBase {

	@StepParameterObject
	private final GiteaRepositoryConnector connector = new GiteaRepositoryConnector();

	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		return this.connector.createConnection(this.getProfilingMonitor(), this, this.getParallelTaskExecutor());
	}

	@Override
	protected String getConnectionIdentifier() {
		return this.connector.getBaseParameters().getConnectionIdentifier();
	}
}
