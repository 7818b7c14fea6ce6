package com.melnevo.ui.css;

import java.io.IOException;
import java.util.List;

import org.solmerio.lib.commons.resources.Resource;

/**
 * A CSS module can be registered in {@link CssRegistry}.
 */
public abstract class CssModuleBase {

	/** The extension for css files. */
	protected static String CSS_EXTENSION = "css";

	/** Returns all resources that need to be included on the page. */
	public abstract List<Resource> getResources() throws IOException;
}
