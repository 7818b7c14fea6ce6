/*
 * Measures one request when the client opts in through a header: the constructor reads the
 * enablement header and records the start time, decorate wraps the storage system provider with a
 * StorageProfiler, and finishProfilingAndAppendResults writes start time, elapsed time, storage
 * time and storage call count into response headers. When disabled, decorate returns the provider
 * unchanged and no headers are added.
 */
package com.melnevo.service.framework.impl.provider;

import com.melnevo.service.framework.IServiceProfiler;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerResponseContext;

import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.profiler.StorageProfiler;

/**
 * Provides support for profiling the service. Needs to be explicitly enabled via the request header. By default,
 * profiling is not enabled.
 */
class ServiceProfilingSupport implements IServiceProfiler {

	private static final String HEADER_PREFIX = "x-solmerio-service-profiling-";

	private static final String ENABLEMENT_HEADER = HEADER_PREFIX + "enabled";
	private static final String START_TIME_HEADER = HEADER_PREFIX + "start-time";
	private static final String OVERALL_TIME_HEADER = HEADER_PREFIX + "overall-time";
	private static final String STORAGE_TIME_HEADER = HEADER_PREFIX + "storage-time";
	private static final String STORAGE_CALLS_HEADER = HEADER_PREFIX + "storage-calls";

	private final boolean enabled;

	private final StorageProfiler storageProfiler;
	/**
	 * Taken when the instance is built, which happens in the pre-matching filter for the request.
	 */
	private final long startTimeMillis = System.currentTimeMillis();

	public ServiceProfilingSupport(ContainerRequestContext requestContext) {
		String enablementValue = requestContext.getHeaderString(ENABLEMENT_HEADER);
		// Boolean.parseBoolean is true only for "true" in any letter case; a missing header gives
		// null and therefore false.
		enabled = Boolean.parseBoolean(enablementValue);
		if (enabled) {
			storageProfiler = new StorageProfiler();
		} else {
			// Stays null when disabled; both methods that use it check isEnabled first.
			storageProfiler = null;
		}
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public IStorageSystemProvider decorate(IStorageSystemProvider mainStorageSystemProvider) {
		if (isEnabled()) {
			return storageProfiler.decorate(mainStorageSystemProvider);
		}
		return mainStorageSystemProvider;
	}

	@Override
	public void finishProfilingAndAppendResults(ContainerResponseContext responseContext) {
		if (!isEnabled()) {
			return;
		}

		responseContext.getHeaders().putSingle(START_TIME_HEADER, Long.toString(startTimeMillis));

		// Example: started at 1000 ms and finished at 1250 ms gives an overall-time header of 250.
		long overallTime = System.currentTimeMillis() - startTimeMillis;
		responseContext.getHeaders().putSingle(OVERALL_TIME_HEADER, Long.toString(overallTime));
		responseContext.getHeaders().putSingle(STORAGE_TIME_HEADER,
				Long.toString(storageProfiler.getTimeMillis()));
		responseContext.getHeaders().putSingle(STORAGE_CALLS_HEADER,
				Long.toString(storageProfiler.getNumberOfCalls()));
	}

}
