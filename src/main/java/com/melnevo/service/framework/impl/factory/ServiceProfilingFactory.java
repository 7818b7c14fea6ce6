package com.melnevo.service.framework.impl.factory;

import com.melnevo.service.framework.IServiceProfiler;

import jakarta.ws.rs.container.ContainerRequestContext;

/** Creates a {@link IServiceProfiler} per request. */
public class ServiceProfilingFactory extends PropertyBasedFactoryBase<IServiceProfiler> {

	/** Property key. */
	public static final String KEY = IServiceProfiler.class.getName();

	/** Constructor. */
	public ServiceProfilingFactory() {
		// Uses the class name of IServiceProfiler as key, shared with attachTo below.
		super(KEY);
	}

	/**
	 * Attaches the service profiler to the given container request context.
	 */
	public static void attachTo(ContainerRequestContext context, IServiceProfiler serviceProfiler) {
		// Must run before the profiler is injected for this request, or the factory supplies null.
		context.setProperty(KEY, serviceProfiler);
	}

}
