package com.melnevo.core.rest.converter;

import com.fasterxml.jackson.databind.ObjectReader;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Objects;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import org.checkerframework.checker.nullness.qual.NonNull;

import retrofit2.Converter;

/**
 * A converter for REST responses that gets the respective {@link ObjectReader}
 * and forwards the response body to be parsed.
 */
/* package */ class ResponseBodyConverter<T> implements Converter<ResponseBody, T> {

	private static final MediaType TEXT_PLAIN = MediaType.get("text/plain");

	private final ObjectReader adapter;
	private final Type type;

	/* package */ ResponseBodyConverter(Type type, ObjectReader adapter) {
		this.type = type;
		this.adapter = adapter;
	}

	@Override
	public T convert(@NonNull ResponseBody value) throws IOException {
		// The try-with-resources closes the body in both branches, so the underlying connection is
		// released even when parsing throws.
		try (ResponseBody ignored = value) {
			// Plain text conversion is only used if the target type is String and the
			// MediaType is text/plain. Otherwise, the body is parsed by the reader.
			if (Objects.equals(String.class, type) && isOfContentTypePlainText(value.contentType())) {
				// The cast is unchecked but holds because type was just compared with String.
				return (T) value.string();
			} else {
				return adapter.readValue(value.charStream());
			}
		}
	}

	/**
	 * Checks whether the given mediaType corresponds to {@code text/plain}.
	 */
	private static boolean isOfContentTypePlainText(MediaType mediaType) {
		if (mediaType == null) {
			return false;
		}
		// Only type and subtype are compared, so parameters such as a charset still count as
		// text/plain.
		return Objects.equals(mediaType.type(), TEXT_PLAIN.type()) &&
				Objects.equals(mediaType.subtype(), TEXT_PLAIN.subtype());
	}
}
