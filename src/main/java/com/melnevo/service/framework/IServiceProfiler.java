package com.melnevo.service.framework;

import jakarta.ws.rs.container.ContainerResponseContext;

import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.IStorageSystemProviderDecorator;

/**
 * Interface that allows to decorate storage system providers with profiling
 * functionality.
 */
public interface IServiceProfiler extends IStorageSystemProviderDecorator {

	/** Returns true if this profiler is enabled. */
	boolean isEnabled();

	/**
	 * Take a given storage system provider and add profiling to it.
	 */
	IStorageSystemProvider decorate(IStorageSystemProvider storageSystemProvider);

	/**
	 * Finish profiling of the current request and append the results for the
	 * response.
	 */
	void finishProfilingAndAppendResults(ContainerResponseContext responseContext);

}
