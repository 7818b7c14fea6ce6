/*
 * Wraps the Jetty handler chain so that every downstream handle call runs inside the scoped CDI
 * container's callOp.
 */
package com.melnevo.service.framework.impl.handler;

import com.melnevo.core.cdi.ScopedSeContainer;

import java.util.Objects;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

/** Ensures that the CDI bindings are made available for each request */
public final class CdiBindingHandler extends Handler.Wrapper {

	private final ScopedSeContainer container;

	public CdiBindingHandler(ScopedSeContainer container) {
		// A null container fails at construction with a NullPointerException that names container.
		this.container = Objects.requireNonNull(container, "container");
	}

	@Override
	public boolean handle(Request request, Response response, Callback callback) throws Exception {
		// The handled flag from the wrapped chain is returned unchanged through callOp.
		return container.callOp(() -> super.handle(request, response, callback));
	}

}
