package com.melnevo.ui.documentation;

import com.melnevo.core.rest.MoreMediaTypes;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authentication.RequiresNoLogin;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.BaseUrlContributor;
import com.melnevo.service.framework.security.SecuritySettingsUtils;
import com.melnevo.ui.MelnevoStarter;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.File;
import java.net.MalformedURLException;
import java.security.NoSuchAlgorithmException;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Serves the static documentation as part of the Melnevo UI.
 */
@Hidden
@Path("documentation")
public class DocumentationService extends ApiBase {

	private static final String DOCUMENTATION_DIRECTORY = "documentation/";

	/** Max-Age for the documentation pages in seconds; 10 hours. */
	private static final int DOCUMENTATION_CACHE_SECONDS = 10 * 60 * 60;

	/**
	 * Matches hrefs
	 * 
	 * Matches only if they start with a slash (will capture "/" so it can be
	 * replaced in {@link #appendPatchedResource})
	 * 
	 * Note that we also match with startswith `\"base\":\"`. This is to catch
	 * corrupted href's in the docs js search index.
	 */
	private static final Pattern HREF_SRC_OR_BASE = Pattern.compile("( (href|src)=[\"']|\\\\\"base\\\\\":\\\\\")/");

	private static final String META_INF_DOCUMENTATION = "/META-INF/documentation/";

	/** Returns the compiled documentation for the given path. */
	@Operation(summary = "Browse the Melnevo documentation")
	@GET
	@RequiresNoLogin
	@Path("{path: .*}")
	@Cache(maxAge = DOCUMENTATION_CACHE_SECONDS, eTagContributors = BaseUrlContributor.class)
	public Response getDocsContent(@PathParam("path") String path) throws NoSuchAlgorithmException {
		// An empty last segment means the path ends in a slash or is empty, so it names a
		// directory listing and is served as its index.html; for example "guide/" becomes
		// "guide/index.html".
		if ("".equals(StringUtils.getLastPart(path, '/'))) {
			// Require trailing slashes for listing pages for proper handling of relative
			// URLs in HTML pages
			path += "index.html";
		} else {
			// A directory requested without its trailing slash is redirected to the slash form, so
			// relative links inside the served page resolve against the directory rather than its
			// parent.
			if (getResource(path + "/index.html").isPresent()) {
				return Response.temporaryRedirect(createRedirectUri(DOCUMENTATION_DIRECTORY + path + "/")).build();
			}
			// Extensionless page links such as "intro" are served from "intro.html" when that file
			// exists; otherwise the path is looked up as given.
			if (getResource(path + ".html").isPresent()) {
				path += ".html";
			}
		}
		Optional<Resource> resource = getResource(path);
		if (resource.isPresent()) {
			return appendPatchedResource(Response.ok(), resource.get());
		}
		// Unknown paths get the documentation's own 404 page with status 404; only when that page
		// is missing too does the request fail with a server error.
		Optional<Resource> resource404 = getResource("404.html");
		if (resource404.isPresent()) {
			// Serve the 404 page for unknown paths
			return appendPatchedResource(Response.status(Response.Status.NOT_FOUND), resource404.get());
		}
		throw new InternalServerErrorException("Could not find documentation at expected location!");
	}

	/**
	 * Returns a specific resource either from the "documentation" project
	 * directory, if available, or from within META-INF/documentation.
	 */
	private Optional<Resource> getResource(String path) {
		// A local docs project build, when configured and containing the file, takes precedence
		// over the copy bundled under META-INF.
		File docsRoot = MelnevoStarter.getDocsProjectRoot();
		if (docsRoot != null) {
			try {
				File file = new File(new File(docsRoot, "build/dist"), path);
				if (file.isFile()) {
					return Optional.of(Resource.of(getClass(), path, file.toURI().toURL()));
				}
			} catch (MalformedURLException ignored) {
				// ignored, will return from jar
			}
		}
		return Resource.asOptional(getClass(), META_INF_DOCUMENTATION + path);
	}

	/**
	 * Appends the given resource to the specified response builder. Patches
	 * resource URLs to use the correct base path.
	 */
	private Response appendPatchedResource(Response.ResponseBuilder builder, Resource resource)
			throws NoSuchAlgorithmException {
		String extension = FileSystemUtils.getFileExtension(resource.getName());
		MediaType mediaType = MoreMediaTypes.EXTENSIONS.getOrDefault(extension,
				MediaType.APPLICATION_OCTET_STREAM_TYPE);

		// Only html, css, js and manifest.json can contain absolute "/" paths, so every other type
		// is sent as raw bytes without decoding.
		if (!needsToBePatched(resource)) {
			// just return the resource raw
			return builder.entity(resource.getAsByteArray()).type(mediaType).build();
		}

		String content = resource.getContentAsRawString();

		String location = getLocationPrefix();
		// HTML is returned straight from this branch because each inline script body is also
		// allowed through the security settings, and eval is permitted for the page scripts.
		if (resource.hasExtension("html")) {
			// Group 1 keeps the matched attribute prefix, and only the leading "/" is replaced by
			// the base path; quoteReplacement stops "$" or "\" in the path from being read as
			// group references.
			content = HREF_SRC_OR_BASE.matcher(content).replaceAll("$1" + Matcher.quoteReplacement(location));
			Matcher matcher = Pattern.compile("<script\\b[^>]*>(.*?)</script>", Pattern.DOTALL).matcher(content);
			while (matcher.find()) {
				String script = matcher.group(1);
				SecuritySettingsUtils.allowScript(builder, script);
			}
			SecuritySettingsUtils.allowUnsafeEval(builder);
			return builder.entity(StringUtils.stringToBytes(content)).type(mediaType).build();
		} else if (resource.hasExtension("css")) {
			// Only url(/assets...) references are rewritten; other root-relative CSS urls stay
			// unchanged.
			content = content.replaceAll("(url\\()/(?=assets)", "$1" + Matcher.quoteReplacement(location));
		} else if (resource.hasExtension("js")) {
			// absolute paths in assignments as in ="/...
			content = content.replace("=\"/", "=\"" + location);
			// absolute paths in links as in link:"/...
			content = content.replace("link:\"/", "link:\"" + location);
			// Numbered search index entries are rewritten only in the local search bundle, where
			// keys like "1" map to absolute page paths.
			if (resource.getName().contains("@localSearch")) {
				// search index entries with absolute paths as in "1":"/...
				content = content.replaceAll("(\"\\d+\":\")/", "$1" + Matcher.quoteReplacement(location));
			}
			// absolute paths returned from functions as in return"/...
			content = content.replace("return\"/", "return\"" + location);
		} else if (resource.getName().equals("manifest.json")) {
			content = content.replace("\"src\": \"/", "\"src\": \"" + location);
		}

		return builder.entity(StringUtils.stringToBytes(content)).type(mediaType).build();
	}

	/** Returns the absolute base path to use for documentation pages. */
	private String getLocationPrefix() {
		// The prefix is the path of the documentation base URI as this request sees it, so
		// rewritten links follow the server's actual base path.
		return createRedirectUri(DOCUMENTATION_DIRECTORY).getPath();
	}

	/**
	 * Returns true if the given resource needs to be patched
	 */
	private static boolean needsToBePatched(Resource resource) {
		return resource.hasExtension("html", "css", "js") || resource.getName().equals("manifest.json");
	}
}
