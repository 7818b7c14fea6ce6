package com.melnevo.ide.intellij.plugin.services;

import com.intellij.ide.BrowserUtil;
import com.melnevo.ide.commons.plugin.services.IWebBrowserService;

import java.net.URI;

/** Opens pages with the IDE's browser settings. */
public class IntellijWebBrowserService implements IWebBrowserService {

	@Override
	public void openUri(URI uri) {
		BrowserUtil.browse(uri);
	}
}
