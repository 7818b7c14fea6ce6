package com.melnevo.ide.commons.plugin.services;

import com.melnevo.ide.commons.plugin.IPluginService;

import java.net.URI;

/** Opens pages in the user's web browser. */
public interface IWebBrowserService extends IPluginService {

	/** Opens the URI in the user's preferred web browser. */
	void openUri(URI uri);
}
