package com.melnevo.ide.commons.plugin.tasks;

import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.IWebBrowserService;
import com.melnevo.ide.commons.plugin.services.TaskBase;

import java.net.URI;
import java.util.Optional;

/** Task that opens a page, given by the subclass, in the user's web browser. */
public abstract class OpenInBrowserTaskBase extends TaskBase {

	/** The registry to take the browser service from. */
	protected final IServiceRegistry serviceRegistry;

	/** Constructor. */
	protected OpenInBrowserTaskBase(IServiceRegistry serviceRegistry, String title) {
		super(title);
		this.serviceRegistry = serviceRegistry;
	}

	/** Returns the URI of the page to open, or empty if there is none. */
	protected abstract Optional<URI> createUri();

	@Override
	protected void run() {
		createUri().ifPresent(uri -> serviceRegistry.getService(IWebBrowserService.class).openUri(uri));
	}
}
