package com.melnevo.ui.service;

import com.melnevo.ui.EMelnevoPerspective;

import java.util.regex.Pattern;

import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import com.melnevo.service.framework.authentication.RequiresNoLogin;
import com.melnevo.service.framework.cache.Cache;
import org.solmerio.engine.service.api.doc.EServiceType;
import org.solmerio.engine.service.api.doc.ServiceType;
import org.solmerio.lib.commons.resources.Resource;

/** Provides simple access to JavaScript library files. */
@Path("js-libs/{libraryFileName}")
@ServiceType(EServiceType.WEB_UI)
public class JavaScriptLibraryService {

	/** Pattern for extracting JavaScript and CSS comments */
	private static final Pattern COMMENT_PATTERN = Pattern
			.compile("^\\s*((//.*)|(/\\*([^/]*|(?<!\\*)/)*\\*/\\s*))", Pattern.MULTILINE);

	/**
	 * Retrieves the script for the given library file name.
	 * 
	 * @param libraryFileName
	 *            the requested file name (must be found in
	 *            /META-INF/js-libs/)
	 */
	@GET
	@Produces("text/javascript")
	@RequiresNoLogin
	@Cache(maxAge = 365 * 24 * 60 * 60 /* one year */)
	public String getScript(@PathParam("libraryFileName") String libraryFileName) {

		// The whole file is read into memory as a string before stripping, so the response size
		// never exceeds the stored resource size.
		String content = getResource(libraryFileName).getContentAsRawString();
		// Only comments that begin a line (after optional whitespace) are removed; trailing
		// comments after code on the same line are kept, so string literals containing "//"
		// mid-line stay intact.
		return COMMENT_PATTERN.matcher(content).replaceAll("");
	}

	/** Returns the resource for the given library file name */
	private static Resource getResource(String libraryFileName) {
		// The existence check comes first so a missing file ends in a 404 instead of a failure
		// inside Resource.of.
		if (Resource.exists(EMelnevoPerspective.class, "/META-INF/js-libs/" + libraryFileName)) {
			return Resource.of(EMelnevoPerspective.class, "/META-INF/js-libs/" + libraryFileName);
		}
		throw new NotFoundException();
	}

	/** Returns the resource path for the given library file name */
	public static String getResourcePath(String libraryFileName) {
		// Relative path matching this class's @Path prefix; callers append no leading slash.
		return "js-libs/" + libraryFileName;
	}
}
