/*
 * Bitbucket Server variant of the change persister: the base class drives persisting, and this
 * subclass supplies the connection and its identifier, both taken from one connector whose
 * parameters are filled in as step parameters.
 */
package com.melnevo.index.repository.git.bitbucket.server;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.IRepositoryConnection;
import com.melnevo.index.repository.RepositoryChangePersisterBase;

public class BitbucketServerChangePersister extends RepositoryChangePersisterBase {

	/**
	 * The same connector instance serves both overrides, so the connection and its identifier come
	 * from one parameter set.
	 */
	@StepParameterObject
	private final BitbucketServerRepositoryConnector connector = new BitbucketServerRepositoryConnector();

	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		return connector.createConnection(getProfilingMonitor(), this, getParallelTaskExecutor());
	}

	@Override
	protected String getConnectionIdentifier() {
		return connector.getBaseParameters().getConnectionIdentifier();
	}

}
