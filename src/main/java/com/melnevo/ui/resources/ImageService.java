package com.melnevo.ui.resources;

import com.melnevo.service.framework.authentication.RequiresNoLogin;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.util.ResponseUtils;

import io.swagger.v3.oas.annotations.Hidden;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

/** Service for image files that are referenced from static html pages. */
@Hidden
@Path("{fileName: images/[\\w-.~/]+\\.(svg|ico|png|css|jpe?g|gif)}")
public class ImageService {

	/** Sends the image file with the given name. */
	@GET
	@RequiresNoLogin
	@Produces("*/*")
	@Cache(maxAge = 365 * 24 * 60 * 60 /* one year in seconds */)
	public Response getFile(@PathParam("fileName") String fileName) {
		// The path pattern only admits names under images/ made of word characters, dashes, dots,
		// tildes and slashes, ending in one of the listed extensions, so other requests never
		// reach this lookup.
		byte[] resource = WebUiAssetService.getResource(fileName);
		// The response is built from both the name and the bytes, so the file name can decide how
		// the asset is sent.
		return ResponseUtils.getResponseForAsset(fileName, resource);
	}
}
