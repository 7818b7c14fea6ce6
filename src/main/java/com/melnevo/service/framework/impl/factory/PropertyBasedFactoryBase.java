package com.melnevo.service.framework.impl.factory;

import jakarta.inject.Inject;
import jakarta.ws.rs.container.ContainerRequestContext;

import org.glassfish.hk2.api.Factory;

/**
 * Base class for factories that retrieve objects from HTTP request context
 * properties.
 * <p>
 * Dispose does nothing.
 */
public abstract class PropertyBasedFactoryBase<T> implements Factory<T> {

	private final String key;

	private Factory<ContainerRequestContext> contextFactory;

	/** Constructor. */
	protected PropertyBasedFactoryBase(String key) {
		this.key = key;
	}

	@Inject
	public void setContext(Factory<ContainerRequestContext> contextFactory) {
		this.contextFactory = contextFactory;
	}

	@Override
	@SuppressWarnings("unchecked")
	public T provide() {
		// Each lookup borrows a request context and returns it in the finally block, whether or
		// not the cast fails.
		ContainerRequestContext context = contextFactory.provide();
		try {
			// The cast is unchecked: a property stored under this key with another type fails only
			// where the caller uses it, and a missing property yields null.
			return (T) context.getProperty(key);
		} finally {
			contextFactory.dispose(context);
		}
	}

	@Override
	public void dispose(T instance) {
		// nothing to dispose
	}
}
