package com.melnevo.service.framework.impl.factory;

import com.melnevo.core.runtime.impl.worker.IRecordingLoggerWrapper;

import jakarta.ws.rs.container.ContainerRequestContext;

/** Creates an {@link IRecordingLoggerWrapper} per request. */
public class ServiceLoggerFactory extends PropertyBasedFactoryBase<IRecordingLoggerWrapper> {

	/** The property key. */
	public static final String KEY = IRecordingLoggerWrapper.class.getName();

	/** Constructor. */
	public ServiceLoggerFactory() {
		// Uses the class name of IRecordingLoggerWrapper as key, shared with attachTo below.
		super(KEY);
	}

	/**
	 * Attaches the service logger to the given container request context.
	 */
	public static void attachTo(ContainerRequestContext requestContext,
			IRecordingLoggerWrapper logger) {
		// Must run before the logger is injected for this request, otherwise the factory supplies
		// null.
		requestContext.setProperty(KEY, logger);
	}

}
