package com.melnevo.service.framework;

import org.solmerio.engine.index.IndexLayer;

import org.solmerio.engine.persistence.distribution.ILockProvider;

/**
 * Interface for starting, stopping and providing status about the service
 * server.
 */
public interface IServiceServer {

	/** Starts the server. */
	void startServer(IndexLayer indexLayer, ILockProvider lockHandler) throws ServerStartFailedException;

	/**
	 * Returns true while the server is running.
	 */
	boolean isRunning();

	/** Stops the service. */
	void stopServer() throws Exception;
}
