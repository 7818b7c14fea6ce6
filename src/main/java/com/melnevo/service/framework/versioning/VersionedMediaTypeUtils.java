package com.melnevo.service.framework.versioning;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.service.framework.util.ServiceAnnotationUtils;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Converts between plain media types and their versioned variants. The versioned variant of {@code application/json}
 * for version 7.1.0 is {@code application/vnd.melnevo.v7.1.0+json}; the plain type is what follows the first
 * {@code +} of the subtype.
 * <p>
 * The variants of an endpoint share its path and are told apart by their media types, ranked by their quality source
 * ({@code qs}): a request that names a version asks for that version's types, which outrank all plain types, while a
 * request that names none gets the current variant: the plain types of deprecated variants rank lowest, then the
 * wildcard of public endpoints, then the versioned types (newer above older), then the other plain types.
 */
public final class VersionedMediaTypeUtils {

	/** Prefix of the subtype of versioned media types. */
	private static final String VERSIONED_SUBTYPE_PREFIX = "vnd.melnevo.v";

	/** Name of the quality source parameter, by which the server ranks the media types it produces. */
	private static final String QUALITY_SOURCE = "qs";

	/** Quality source of the default media types of deprecated public endpoints. */
	private static final String DEPRECATED_QUALITY_SOURCE = "0.05";

	/** Quality source of the wildcard default of public endpoints, below every versioned media type. */
	private static final String WILDCARD_QUALITY_SOURCE = "0.1";

	/** Quality sources of versioned media types run from this one (oldest version) to this plus the range (newest). */
	private static final double VERSIONED_QUALITY_SOURCE_BASE = 0.2;

	/** Range of the quality sources of versioned media types. */
	private static final double VERSIONED_QUALITY_SOURCE_RANGE = 0.7;

	private VersionedMediaTypeUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the versioned variants of the given media types for the given version, ranked below the plain types and
	 * above those of older versions.
	 */
	public static Set<MediaType> convertToVersionedMediaTypes(Collection<MediaType> mediaTypes,
			EMelnevoVersion version) {
		String qualitySource = String.format(Locale.ROOT, "%.3f", VERSIONED_QUALITY_SOURCE_BASE
				+ VERSIONED_QUALITY_SOURCE_RANGE * version.ordinal() / (EMelnevoVersion.values().length - 1));
		Set<MediaType> result = new LinkedHashSet<>();
		for (MediaType mediaType : mediaTypes) {
			String subtype = VERSIONED_SUBTYPE_PREFIX + version.getMajor() + "." + version.getMinor() + "."
					+ version.getPatch() + "+" + convertToNonVersionedMediaType(mediaType).getSubtype();
			result.add(withQualitySource(new MediaType(mediaType.getType(), subtype, mediaType.getParameters()),
					qualitySource));
		}
		return result;
	}

	/** Returns the plain media type of a versioned one; other media types are returned unchanged. */
	public static MediaType convertToNonVersionedMediaType(MediaType mediaType) {
		String subtype = mediaType.getSubtype();
		if (!subtype.startsWith(VERSIONED_SUBTYPE_PREFIX) || !subtype.contains("+")) {
			return mediaType;
		}
		return new MediaType(mediaType.getType(), subtype.substring(subtype.indexOf('+') + 1),
				mediaType.getParameters());
	}

	/**
	 * Returns the media types produced by a method without {@code @Produces}: those inferred from its return type, or
	 * any type if the return type does not tell (a {@link Response}, {@code Object} or nothing). Those of a deprecated
	 * {@link PublicApi} method rank below all others, the wildcard of a public one below every versioned type.
	 */
	public static List<MediaType> getDefaultProducedMediaTypes(Method method) {
		Class<?> returnType = method.getReturnType();
		boolean anyType = returnType == Response.class || returnType == Object.class || returnType == void.class;
		List<MediaType> mediaTypes = List.of(MediaType.WILDCARD_TYPE);
		if (!anyType) {
			mediaTypes = getInferredProducedTypesFromReturnType(method);
		}
		Optional<PublicApi> publicApi = ServiceAnnotationUtils.getMethodAnnotation(PublicApi.class, method);
		if (publicApi.isPresent() && ServiceAnnotationUtils.isDeprecated(publicApi.get())) {
			return mediaTypes.stream().map(type -> withQualitySource(type, DEPRECATED_QUALITY_SOURCE)).toList();
		}
		if (publicApi.isPresent() && anyType) {
			return List.of(withQualitySource(MediaType.WILDCARD_TYPE, WILDCARD_QUALITY_SOURCE));
		}
		return mediaTypes;
	}

	/** Returns the media types consumed by a method without {@code @Consumes}: any type. */
	public static List<MediaType> getDefaultConsumedMediaTypes(@SuppressWarnings("unused") Method method) {
		return List.of(MediaType.WILDCARD_TYPE);
	}

	/**
	 * Infers the produced media types from the return type of the given method: plain text (or, if asked for, a JSON
	 * string) for strings, JSON (or, if asked for, plain text) for booleans, characters and numbers, binary data for
	 * streams, files and byte arrays, and JSON for everything else.
	 */
	public static List<MediaType> getInferredProducedTypesFromReturnType(Method method) {
		Class<?> returnType = method.getReturnType();
		if (CharSequence.class.isAssignableFrom(returnType)) {
			return List.of(MediaType.TEXT_PLAIN_TYPE, MediaType.APPLICATION_JSON_TYPE);
		}
		if (returnType.isPrimitive() || returnType == Boolean.class || returnType == Character.class
				|| Number.class.isAssignableFrom(returnType)) {
			return List.of(MediaType.APPLICATION_JSON_TYPE, MediaType.TEXT_PLAIN_TYPE);
		}
		if (returnType == byte[].class || InputStream.class.isAssignableFrom(returnType)
				|| StreamingOutput.class.isAssignableFrom(returnType) || File.class.isAssignableFrom(returnType)) {
			return List.of(MediaType.APPLICATION_OCTET_STREAM_TYPE);
		}
		return List.of(MediaType.APPLICATION_JSON_TYPE);
	}

	/** Returns the media type with the given quality source. */
	private static MediaType withQualitySource(MediaType mediaType, String qualitySource) {
		Map<String, String> parameters = new HashMap<>(mediaType.getParameters());
		parameters.put(QUALITY_SOURCE, qualitySource);
		return new MediaType(mediaType.getType(), mediaType.getSubtype(), parameters);
	}
}
