/*
 * Keeps one IStaticServiceContext as a servlet-context attribute and returns it for injection.
 * attachTo stores it on the handler during setup, and provide reads it back through the injected
 * ServletContext. If attachTo has not run first, provide returns null.
 */
package com.melnevo.service.framework.impl.factory;

import com.melnevo.service.framework.IStaticServiceContext;

import jakarta.inject.Inject;
import jakarta.servlet.ServletContext;

import org.eclipse.jetty.ee11.servlet.ServletContextHandler;
import org.glassfish.hk2.api.Factory;

/** Provides access to {@link IStaticServiceContext}. */
public class StaticContextFactory implements Factory<IStaticServiceContext> {

	/**
	 * The interface's class name is the attribute name that both attachTo and provide use.
	 */
	private static final String KEY = IStaticServiceContext.class.getName();

	private final ServletContext context;

	/** Constructor. */
	@Inject
	public StaticContextFactory(ServletContext context) {
		this.context = context;
	}

	/**
	 * Attaches the given resource to the given servlet context handler.
	 */
	public static void attachTo(ServletContextHandler context, IStaticServiceContext staticServiceContext) {
		context.setAttribute(KEY, staticServiceContext);
	}

	@Override
	public IStaticServiceContext provide() {
		// When nothing was attached, the attribute is null and the cast passes it through. A value
		// of another type stored under this name would throw ClassCastException.
		return (IStaticServiceContext) context.getAttribute(KEY);
	}

	@Override
	public void dispose(IStaticServiceContext instance) {
		// nothing to dispose
	}

}
