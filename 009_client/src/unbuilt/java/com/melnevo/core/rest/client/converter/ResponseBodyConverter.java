/*
 * Turns an OkHttp response body into a value of the target type. Text bodies requested as String
 * are returned raw. Any other body goes through the custom validators and is then read by the
 * Jackson reader, wrapped in profiling calls. On failure, a short excerpt of the content is added
 * to the error.
 */
package com.melnevo.core.rest.client.converter;

import com.fasterxml.jackson.databind.ObjectReader;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Objects;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.lib.commons.function.BiConsumerWithException;

import retrofit2.Converter;

/**
 * Converts from {@link ResponseBody} to {@code T} using a given {@code Jackson} {@link ObjectReader}.
 */
public class ResponseBodyConverter<T> implements Converter<ResponseBody, T> {

	private static final MediaType APPLICATION_TEXT = MediaType.get("application/text");
	private final ObjectReader adapter;
	private final Type type;
	private final List<BiConsumerWithException<ResponseBody, Type, IOException>> customResponseValidators;
	private final IBodyConverterProfilingMonitor profiler;

	ResponseBodyConverter(Type type, ObjectReader adapter,
			List<BiConsumerWithException<ResponseBody, Type, IOException>> customResponseValidators,
			IBodyConverterProfilingMonitor profiler) {
		this.type = type;
		this.adapter = adapter;
		this.customResponseValidators = customResponseValidators;
		this.profiler = profiler;
	}

	@Override
	@SuppressWarnings("unchecked")
	public T convert(@NonNull ResponseBody value) throws IOException {
		// try-with-resources closes the body on every path, including the raw String return and
		// exceptions.
		try (value) {
			if (Objects.equals(String.class, type) && (isTextContentType(value.contentType()) ||
					isOfContentType(value.contentType(), APPLICATION_TEXT))) {
				return (T) value.string();
			}
			for (BiConsumerWithException<ResponseBody, Type, IOException> customResponseValidator : customResponseValidators) {
				// Validators run in list order; any IOException stops conversion before
				// deserializing.
				customResponseValidator.accept(value, type);
			}
			profiler.startProfiling(type, "deserializing response body");
			try {
				return adapter.readValue(value.charStream());
			} catch (IOException e) {
				char[] content = new char[100];
				// At most 100 characters are read for the message. read returns -1 at end of
				// stream, which Math.max turns into an empty excerpt.
				int count = value.charStream().read(content, 0, 100);
				throw new IOException("Unable to read response body. Content: " + String.valueOf(content, 0, Math.max(count, 0)), e);
			} finally {
				// Stops profiling even when reading fails, so every start has a matching stop.
				profiler.stopProfiling(type, "deserializing response body");
			}
		}
	}

	private static boolean isTextContentType(MediaType mediaType) {
		if (mediaType == null) {
			return false;
		}
		return "text".equals(mediaType.type());
	}

	/**
	 * Returns true if mediaType is of contentType.
	 */
	public static boolean isOfContentType(MediaType mediaType, MediaType mediaTypeToCheck) {
		if (mediaType == null) {
			return false;
		}

		// Parameters are ignored, so "application/text; charset=utf-8" matches application/text.
		return Objects.equals(mediaType.type(), mediaTypeToCheck.type()) &&
				Objects.equals(mediaType.subtype(), mediaTypeToCheck.subtype());
	}
}
