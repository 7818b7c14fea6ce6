package com.melnevo.service.framework;

import com.melnevo.core.cdi.ScopedSeContainer;
import com.melnevo.core.config.ServerConfiguration;

import java.util.ServiceLoader;

/**
 * Factory to create an {@link IServiceServer} instance.
 */
public interface IServiceServerFactory {

	/**
	 * Creates the service server based on the given configurations and resources.
	 * 
	 * @param configuration     the configuration
	 * @param scopedSeContainer the CDI container
	 * @return the service server
	 */
	IServiceServer createServer(ServerConfiguration configuration, ScopedSeContainer scopedSeContainer);

	/**
	 * Uses the first implementation found by ServiceLoader on the class path; throws
	 * NoSuchElementException if no provider is registered.
	 */
	static IServiceServerFactory getInstance() {
		return ServiceLoader.load(IServiceServerFactory.class).findFirst().orElseThrow();

	}
}
