package com.melnevo.service.help;

import com.melnevo.core.options.BaseUrlOption;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.core.Response;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authentication.RequiresNoLogin;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.util.ResponseUtils;
import com.melnevo.core.utils.HttpRequestUtils;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Provides an endpoint for the Melnevo documentation with properly cacheable
 * resources.
 */
@Hidden
@Path("documentation")
public class DocumentationService extends ApiBase {

	/** The directory within the artifact/bundle to get documentation resources from. */
	private static final String DOCUMENTATION_DIRECTORY = "documentation";

	/** The number of seconds the documentation may be cached for (10 hours). */
	private static final int DOCUMENTATION_CACHE_SECONDS = 10 * 3600;

	/**
	 * Pattern used when replacing absolute paths with relative paths depending on
	 * the server configuration.
	 */
	private static final Pattern HREF_OR_SRC = Pattern.compile("( (href|src)=[\"'])/");

	/** The path from which documentation is served within the server's JAR. */
	private static final String META_INF_DOCUMENTATION = "/META-INF/" + DOCUMENTATION_DIRECTORY + "/";

	/**
	 * Accesses the documentation directory with support for caching.
	 * Throws an internal server error if the file cannot be found.
	 * If it is a directory, serves the index.html.
	 */
	@Operation(summary = "Browse the Melnevo documentation")
	@GET
	@RequiresNoLogin
	@Path("{path: .*}")
	@Cache(maxAge = DOCUMENTATION_CACHE_SECONDS)
	public Response getDocsContent(@PathParam("path") String path)
			throws StorageException, MalformedURLException {
		// A path ending in a slash, or an empty path, has an empty last segment and is served as
		// that directory's index.html.
		if ("".equals(StringUtils.getLastPart(path, '/'))) {
			path += "index.html";
		} else if (Resource.asOptional(getClass(), META_INF_DOCUMENTATION + path + "/index.html").isPresent()) {
			path += "/index.html";
		}

		Resource resource = Resource.asOptional(getClass(), META_INF_DOCUMENTATION + path)
				.orElseThrow(() -> new InternalServerErrorException("Could not find documentation at expected location!"));

		// Content is patched after lookup so the served bytes match where the server is mounted.
		return ResponseUtils.getResponseForAsset(resource.getName(), patchResource(resource));
	}

	/**
	 * Performs patches on the given resource if needed, otherwise simply returns
	 * its byte array.
	 */
	private byte[] patchResource(Resource resource) throws StorageException, MalformedURLException {
		if (!needsToBePatched(resource)) {
			return resource.getAsByteArray();
		}

		String content = resource.getContentAsRawString();
		String location = getLocationPrefix();

		if (resource.hasExtension("html")) {
			// Rewrites leading-slash href and src attributes, e.g. href="/x" to
			// href="/prefix/documentation/x". quoteReplacement keeps a "$" or backslash in the
			// prefix literal.
			content = HREF_OR_SRC.matcher(content).replaceAll("$1" + Matcher.quoteReplacement(location));
		} else if (resource.hasExtension("css")) {
			// Only url(/assets...) references are rewritten; other absolute CSS URLs stay
			// unchanged.
			content = content.replaceAll("(url\\()/(?=assets)", "$1" + location);
		} else if (resource.hasExtension("js")) {
			content = content.replace("\"/service-worker.js\"", "\"" + location + "service-worker.js\"");
			// Rewrites single-letter property assignments of the root path, such as .p="/", to the
			// prefix.
			content = content.replaceAll("\\.([a-z])=\"/\"", ".$1=\"" + location + "\"");
			content = content.replace("base:\"/\"", "base:\"" + location + "\"");
		} else if (resource.getName().equals("manifest.json")) {
			// The match includes the space after the colon, so it depends on that exact formatting
			// in the manifest.
			content = content.replace("\"src\": \"/", "\"src\": \"" + location);
		}

		return StringUtils.stringToBytes(content);
	}

	/**
	 * Creates a prefix for relative locations of resources referenced by
	 * documentation files. Takes into account a configured base URL or the request's path.
	 */
	private String getLocationPrefix() throws StorageException, MalformedURLException {
		if (BaseUrlOption.getBaseUrl(getGlobalStorageSystem()) != null) {
			return new URL(BaseUrlOption.getBaseUrl(getGlobalStorageSystem())).getPath() + DOCUMENTATION_DIRECTORY + "/";
		} else {
			// Without a base URL, the prefix is derived from the request and the server's URL
			// prefix, with a trailing slash appended.
			return HttpRequestUtils.getRedirectLocation(DOCUMENTATION_DIRECTORY,
					serviceInfo.getServerConfiguration().getUrlPrefix()) + "/";
		}
	}

	/** Determines whether a resource needs to be patched - only HTML, CSS and JS assets and the manifest require it. */
	private static boolean needsToBePatched(Resource resource) {
		return resource.hasExtension("html", "css", "js")
				|| resource.getName().equals("manifest.json");
	}
}
