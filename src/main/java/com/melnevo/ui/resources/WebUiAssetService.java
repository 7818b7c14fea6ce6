package com.melnevo.ui.resources;

import jakarta.ws.rs.NotFoundException;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Gives access to the assets of the web UI (images, libraries, ...), which the build of the web UI puts on the class
 * path below {@value #ASSET_BASE_PATH}, and tells whether the web UI is served by a development server instead.
 */
public final class WebUiAssetService {

	/** The class path folder that holds the assets. */
	private static final String ASSET_BASE_PATH = "/META-INF/web-ui/";

	private WebUiAssetService() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the content of the asset with the given path, relative to the asset folder.
	 *
	 * @throws NotFoundException if there is no such asset
	 */
	public static byte[] getResource(String path) {
		return Resource.asOptional(WebUiAssetService.class, ASSET_BASE_PATH + path)
				.orElseThrow(() -> new NotFoundException("No web UI asset " + path)).getAsByteArray();
	}

	/** Returns whether the web UI is served by a development server that rebuilds it on changes. */
	public static boolean isInUiDevServerMode() {
		return EFeatureToggle.isInUiDevServerMode();
	}

	/** Returns whether the web UI is served by a test server (development mode without the development server). */
	public static boolean isInUiTestServerMode() {
		return EFeatureToggle.isInUiTestServerMode();
	}
}
