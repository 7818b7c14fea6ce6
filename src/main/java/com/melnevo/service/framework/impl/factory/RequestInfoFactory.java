package com.melnevo.service.framework.impl.factory;

import com.melnevo.service.framework.logging.IRequestInfo;

import jakarta.ws.rs.container.ContainerRequestContext;

/** Supplies a request-scoped {@link IRequestInfo}. */
@SuppressWarnings("rawtypes")
public class RequestInfoFactory extends PropertyBasedFactoryBase<IRequestInfo> {

	/** The property key. */
	public static final String KEY = IRequestInfo.class.getName();

	/** Constructor. */
	public RequestInfoFactory() {
		// The key is the interface's class name, so only attachTo here stores a value this factory
		// can read back.
		super(KEY);
	}

	/** Attaches the given request info to the request context. */
	public static void attachTo(ContainerRequestContext requestContext, IRequestInfo requestInfo) {
		// Must run before anything injects IRequestInfo for this request, or the factory supplies
		// null.
		requestContext.setProperty(KEY, requestInfo);
	}

}
