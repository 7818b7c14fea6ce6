package com.melnevo.service.admin;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.core.utils.VelocityEngineUtils;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.Context;

import java.util.Map;
import java.util.function.Supplier;

import com.melnevo.service.base.ApiBase;

/**
 * Base class for admin-only services that have a simple HTML page for CSRF checked interactions.
 * The rendered HTML page depends on the name of the concrete class.
 */
public abstract class AdminServiceBase extends ApiBase {

	/** Information about the current request. */
	@Context
	protected ContainerRequestContext containerRequestContext;

	/** Function to obtain the token for CSRF checks for the current request. */
	private Supplier<String> csrfTokenSupplier = () -> serviceInfo.getAuthenticationRequestHandler()
			.getCsrfToken(containerRequestContext);

	/** Overrides the CSRF token provider for testing purposes. */
	@VisibleForTesting
	public void setCsrfTokenSupplier(Supplier<String> csrfTokenSupplier) {
		// This replaces the default supplier, which reads the token from the current request's
		// authentication handler.
		this.csrfTokenSupplier = csrfTokenSupplier;
	}

	/**
	 * Builds the HTML page for the current admin service. This uses velocity and a resource file
	 * named after the current class and suffixed with Page.vm.
	 */
	public String buildHttpFormPage() {
		// The template path follows the concrete subclass's fully qualified name. For example,
		// a.b.FooService resolves to a/b/FooServicePage.vm, so renaming or moving a subclass means
		// moving its template too.
		String templateName = getClass().getName().replace(".", "/") + "Page.vm";
		// The token is fetched on every render, so each page carries the CSRF token of the request
		// that rendered it.
		return VelocityEngineUtils.renderTemplate(templateName,
				Map.of("csrfToken", csrfTokenSupplier.get()));
	}

}
