package com.melnevo.service.framework.impl.versioning;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.service.framework.versioning.VersionedMediaTypeUtils;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.container.PreMatching;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.UriBuilder;
import jakarta.ws.rs.core.UriInfo;
import jakarta.ws.rs.ext.Provider;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Allows to parse version tags in URIs and sets the closest matching version to result in the respective MediaType.
 * For example, the URI {@code api/v3.4/some-endpoint} would make the handler handle {@code some-endpoint} in a way
 * that is compatible with version 3.4. If the response uses a versioned media type that was not originally accepted,
 * its content type is converted back to the non-versioned media type.
 */
@PreMatching
@Provider
public class VersionUriSupport implements ContainerRequestFilter, ContainerResponseFilter {

	/**
	 * Matches strings that <i>start</i> with a version path element. We match most things, to ensure a certain pattern,
	 * but we do not check whether the version is semantically valid.
	 */
	private static final Pattern VERSIONED_URI = Pattern.compile("api/v([0-9]+)[._]([0-9]+)(?:[._]([0-9]+|[Xx]))?/");

	/** Stores the originally accepted media types under this key for processing in the response filter. */
	private static final String ORIGINAL_ACCEPTED_MEDIA_TYPES_KEY = "original_accept_header";

	@Override
	public void filter(ContainerRequestContext requestContext) {
		UriInfo uriInfo = requestContext.getUriInfo();
		String eventuallyVersionedPath = uriInfo.getPath(false);
		Optional<Pair<EMelnevoVersion, String>> versionAndRewrittenPath = parseUriVersion(eventuallyVersionedPath);
		if (versionAndRewrittenPath.isEmpty()) {
			return;
		}
		EMelnevoVersion version = versionAndRewrittenPath.get().getFirst();
		// The rewritten path is relative to the base URI, so the base path is prepended before
		// replacing the full request path.
		String nonVersionedPath = uriInfo.getBaseUri().getPath() + versionAndRewrittenPath.get().getSecond();
		UriBuilder newUri = UriBuilder.fromUri(uriInfo.getRequestUri()).replacePath(nonVersionedPath);
		requestContext.setRequestUri(newUri.build());
		// The accept list is saved before the header is rewritten, so the response filter can tell
		// which media types the client actually asked for.
		requestContext.setProperty(ORIGINAL_ACCEPTED_MEDIA_TYPES_KEY, requestContext.getAcceptableMediaTypes());

		Set<MediaType> updatedMediaTypes = getUpdatedMediaTypes(requestContext, version);
		requestContext.getHeaders().put(HttpHeaders.ACCEPT, CollectionUtils.map(updatedMediaTypes, MediaType::toString));
	}

	/**
	 * Adapts the media types set by the user, so that the convenience media types respect the version. For example, if
	 * the user sends an 'accept' header with {@link MediaType#APPLICATION_JSON} and the requested URL version is
	 * {@code v3.4}, the versioned variant of the given media type is added and preferred.
	 */
	private static Set<MediaType> getUpdatedMediaTypes(ContainerRequestContext requestContext,
			EMelnevoVersion version) {
		Set<MediaType> acceptableMediaTypes = getAcceptableMediaTypesWithoutWildcards(requestContext);
		// we add the versioned media types here to prefer them, so that other filter decisions will select the
		// most suitable media type for later
		Set<MediaType> versionedMediaTypes =
				VersionedMediaTypeUtils.convertToVersionedMediaTypes(acceptableMediaTypes, version);
		return Stream.concat(versionedMediaTypes.stream(), acceptableMediaTypes.stream().map(type -> {
			// we must ensure the new versioned types are always preferred
			Map<String, String> parameters = new HashMap<>(type.getParameters());
			// Demoting the original types to the lowest non-zero quality leaves them acceptable as a fallback
			// while every versioned variant outranks them.
			parameters.put("q", "0.001");
			parameters.put("qs", "0.001");
			return new MediaType(type.getType(), type.getSubtype(), parameters);
		})).collect(Collectors.toSet());
	}

	/**
	 * Resolves all wildcard types to the media types supported for versioning. For each wildcard, we add entries for
	 * all compatible versioned media types with their {@code type} and {@code subtype} and with the parameters of the
	 * given wildcard.
	 */
	private static Set<MediaType> getAcceptableMediaTypesWithoutWildcards(ContainerRequestContext requestContext) {
		Set<MediaType> result = new LinkedHashSet<>();
		for (MediaType acceptableMediaType : requestContext.getAcceptableMediaTypes()) {
			// Wildcards are expanded because versioned variants can only be derived from concrete
			// types; a wildcard entry itself is dropped.
			if (acceptableMediaType.isWildcardType() || acceptableMediaType.isWildcardSubtype()) {
				// The wildcard's parameters, such as its quality value, carry over to each
				// expanded concrete type.
				result.addAll(VersionRoutingHandler.getAllVersionedProducedMediaTypes().stream()
						.filter(acceptableMediaType::isCompatible).map(
								mt -> new MediaType(mt.getType(), mt.getSubtype(), acceptableMediaType.getParameters()))
						.toList());
			} else {
				result.add(acceptableMediaType);
			}
		}
		return result;
	}

	@VisibleForTesting
	static Optional<Pair<EMelnevoVersion, String>> parseUriVersion(String eventuallyVersionedPath) {
		// lookingAt anchors at the start only, so a version segment elsewhere in the path is
		// ignored.
		Matcher matcher = VERSIONED_URI.matcher(eventuallyVersionedPath);
		if (!matcher.lookingAt()) {
			// there is no version in the URL
			return Optional.empty();
		}

		// The pattern only admits digits here, but a very long digit run would still overflow and
		// throw NumberFormatException.
		int majorVersion = Integer.parseInt(matcher.group(1));
		int minorVersion = Integer.parseInt(matcher.group(2));
		String patchVersionString = matcher.group(3);

		// A missing or wildcard patch segment means the newest patch of that minor, so the search
		// accepts any patch number.
		int patchVersion = Integer.MAX_VALUE;
		if (patchVersionString != null && !patchVersionString.equalsIgnoreCase("x")) {
			patchVersion = Integer.parseInt(patchVersionString);
		}

		EMelnevoVersion version = getClosestMatchingMelnevoVersion(majorVersion, minorVersion, patchVersion);
		// Only the leading match is replaced, so "api/v3.4/some-endpoint" becomes
		// "api/some-endpoint" and later path segments that look like versions stay untouched.
		String nonVersionedPath = matcher.replaceFirst("api/");
		return Optional.of(new Pair<>(version, nonVersionedPath));
	}

	@Override
	public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) {
		@SuppressWarnings("unchecked")
		List<MediaType> originalAcceptedMediaTypes =
				(List<MediaType>) requestContext.getProperty(ORIGINAL_ACCEPTED_MEDIA_TYPES_KEY);
		// No stored property means the request carried no version tag, so the response is left as
		// is.
		if (originalAcceptedMediaTypes == null) {
			return;
		}
		MediaType mediaType = responseContext.getMediaType();
		// A versioned type the client explicitly accepted is kept; only types introduced by the
		// request rewrite are mapped back.
		if (mediaType == null || originalAcceptedMediaTypes.contains(mediaType)) {
			return;
		}

		MediaType originalMediaType =
				VersionedMediaTypeUtils.convertToNonVersionedMediaType(mediaType);
		responseContext.getHeaders().putSingle(HttpHeaders.CONTENT_TYPE, originalMediaType.toString());
	}

	@VisibleForTesting
	static EMelnevoVersion getClosestMatchingMelnevoVersion(int majorVersion, int minorVersion, int patchVersion) {
		// Requests older than every known version fall back to the first version rather than
		// failing.
		EMelnevoVersion bestMatch = EMelnevoVersion.VERSION_1_0_0;
		// Assumes no particular order of the enum constants; the last not-newer constant seen
		// wins, so the result is only the closest match if constants are declared in ascending
		// version order.
		for (EMelnevoVersion version : EMelnevoVersion.values()) {
			// compare the version tuple lexicographically (major, then minor, then patch)
			boolean isNotNewer = version.getMajor() < majorVersion || (version.getMajor() == majorVersion
					&& (version.getMinor() < minorVersion
							|| (version.getMinor() == minorVersion && version.getPatch() <= patchVersion)));
			if (isNotNewer) {
				bestMatch = version;
			}
		}
		return bestMatch;
	}
}
