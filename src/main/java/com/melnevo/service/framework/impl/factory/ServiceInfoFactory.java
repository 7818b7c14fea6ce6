package com.melnevo.service.framework.impl.factory;

import com.melnevo.service.framework.IMelnevoServiceInfo;

import jakarta.ws.rs.container.ContainerRequestContext;

/** Factory for creating service information objects. */
public class ServiceInfoFactory extends PropertyBasedFactoryBase<IMelnevoServiceInfo> {

	/** The property key. */
	public static final String KEY = IMelnevoServiceInfo.class.getName();

	/** Constructor. */
	public ServiceInfoFactory() {
		// Keyed by the interface's class name, matching the key attachTo writes under.
		super(KEY);
	}

	/**
	 * Attaches the service information to the given container request context.
	 */
	public static void attachTo(ContainerRequestContext requestContext,
			IMelnevoServiceInfo serviceInfo) {
		// Must run before injection of IMelnevoServiceInfo in this request, or the factory
		// supplies null.
		requestContext.setProperty(KEY, serviceInfo);
	}

}
