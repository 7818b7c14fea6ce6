package com.melnevo.service.framework.versioning;

import com.melnevo.core.migration.EMelnevoVersion;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Converts between plain media types and their versioned variants. The versioned variant of {@code application/json}
 * for version 7.1.0 is {@code application/vnd.melnevo.v7.1.0+json}; the plain type is what follows the first
 * {@code +} of the subtype.
 */
public final class VersionedMediaTypeUtils {

	/** Prefix of the subtype of versioned media types. */
	private static final String VERSIONED_SUBTYPE_PREFIX = "vnd.melnevo.v";

	private VersionedMediaTypeUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the versioned variants of the given media types for the given version. */
	public static Set<MediaType> convertToVersionedMediaTypes(Collection<MediaType> mediaTypes,
			EMelnevoVersion version) {
		Set<MediaType> result = new LinkedHashSet<>();
		for (MediaType mediaType : mediaTypes) {
			String subtype = VERSIONED_SUBTYPE_PREFIX + version.getMajor() + "." + version.getMinor() + "."
					+ version.getPatch() + "+" + convertToNonVersionedMediaType(mediaType).getSubtype();
			result.add(new MediaType(mediaType.getType(), subtype, mediaType.getParameters()));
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
	 * any type if the return type does not tell (a {@link Response}, {@code Object} or nothing).
	 */
	public static List<MediaType> getDefaultProducedMediaTypes(Method method) {
		Class<?> returnType = method.getReturnType();
		if (returnType == Response.class || returnType == Object.class || returnType == void.class) {
			return List.of(MediaType.WILDCARD_TYPE);
		}
		return getInferredProducedTypesFromReturnType(method);
	}

	/** Returns the media types consumed by a method without {@code @Consumes}: any type. */
	public static List<MediaType> getDefaultConsumedMediaTypes(@SuppressWarnings("unused") Method method) {
		return List.of(MediaType.WILDCARD_TYPE);
	}

	/**
	 * Infers the produced media types from the return type of the given method: plain text (or, if asked for, a JSON
	 * string) for strings, binary data for streams, files and byte arrays, and JSON for everything else.
	 */
	public static List<MediaType> getInferredProducedTypesFromReturnType(Method method) {
		Class<?> returnType = method.getReturnType();
		if (CharSequence.class.isAssignableFrom(returnType)) {
			return List.of(MediaType.TEXT_PLAIN_TYPE, MediaType.APPLICATION_JSON_TYPE);
		}
		if (returnType == byte[].class || InputStream.class.isAssignableFrom(returnType)
				|| StreamingOutput.class.isAssignableFrom(returnType) || File.class.isAssignableFrom(returnType)) {
			return List.of(MediaType.APPLICATION_OCTET_STREAM_TYPE);
		}
		return List.of(MediaType.APPLICATION_JSON_TYPE);
	}
}
