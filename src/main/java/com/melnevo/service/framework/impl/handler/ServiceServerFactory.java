/*
 * Builds a ServiceServer from the given configuration and CDI container; the server is only
 * constructed here and does not listen until startServer is called.
 */
package com.melnevo.service.framework.impl.handler;

import com.melnevo.core.cdi.ScopedSeContainer;
import com.melnevo.core.config.ServerConfiguration;
import com.melnevo.service.framework.IServiceServer;
import com.melnevo.service.framework.IServiceServerFactory;

/**
 * Factory for creating service servers.
 */
public class ServiceServerFactory implements IServiceServerFactory {

	@Override
	public IServiceServer createServer(ServerConfiguration configuration, ScopedSeContainer cdiContainer) {
		// Each call constructs a new server instance; none is cached or reused by this factory.
		return new ServiceServer(configuration, cdiContainer);
	}

}
