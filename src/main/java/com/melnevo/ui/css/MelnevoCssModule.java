/*
 * Supplies this module's CSS by listing every resource under /META-INF/css relative to this class
 * and keeping only the entries with the css extension.
 */
package com.melnevo.ui.css;

import java.io.IOException;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.resources.ResourceUtils;

/**
 * Module to hold all implemented CSS files.
 */
public class MelnevoCssModule extends CssModuleBase {

	/** {@inheritDoc} */
	@Override
	public List<Resource> getResources() throws IOException {
		List<Resource> cssFiles = ResourceUtils.listResources(getClass(), "/META-INF/css");
		// Any other file types in that folder are dropped.
		return CollectionUtils.filter(cssFiles, r -> r.hasExtension(CSS_EXTENSION));
	}

}
