package com.melnevo.ui.resources;

import com.melnevo.service.framework.authentication.RequiresNoLogin;
import com.melnevo.service.framework.cache.Cache;

import io.swagger.v3.oas.annotations.Hidden;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;

/** Service for JavaScript library files that are referenced from static html and js pages. */
@Hidden
@Path("js-libs/{libraryFileName}")
public class JavaScriptLibraryService {

	/**
	 * Served without login and cached for a year, so a changed library needs a new file name to
	 * reach clients.
	 */
	@GET
	@Produces("text/javascript")
	@RequiresNoLogin
	@Cache(maxAge = 365 * 24 * 60 * 60 /* one year in seconds */)
	public byte[] getScript(@PathParam("libraryFileName") String libraryFileName) {
		// Only a single path segment is bound here, and the prefix keeps lookups inside js-libs.
		return WebUiAssetService.getResource(getResourcePath(libraryFileName));
	}

	/** Returns the path (relative to the server's URL prefix) under which the given library file is served. */
	public static String getResourcePath(String libraryFileName) {
		return "js-libs/" + libraryFileName;
	}
}
