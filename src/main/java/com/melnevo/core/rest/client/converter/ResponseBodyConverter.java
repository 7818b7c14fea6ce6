package com.melnevo.core.rest.client.converter;

import com.fasterxml.jackson.databind.ObjectReader;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Objects;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import org.solmerio.lib.commons.function.BiConsumerWithException;
import org.jspecify.annotations.NonNull;

import retrofit2.Converter;

/** Jackson based converter to turn JSON response bodies into DTOs. */
public class ResponseBodyConverter<T> implements Converter<ResponseBody, T> {

	private static final MediaType APPLICATION_TEXT = MediaType.get("application/text");
	private static final int ERROR_CONTENT_PREVIEW_LENGTH = 100;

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
	public T convert(@NonNull ResponseBody value) throws IOException {
		// The body is always closed on return or exception; reading it fully or via the char
		// stream is allowed only once, so each branch consumes it exactly once.
		try (ResponseBody body = value) {
			//if the type is string and the response body has text content type or application/text Content Type, it is returned as string
			if (Objects.equals(String.class, type) && (isTextContentType(value.contentType()) || isOfContentType(value.contentType(), APPLICATION_TEXT))) {
				return (T) value.string();
			} else if (Objects.equals(byte[].class, type)) {
				return (T) value.bytes();
			} else {
				// Validators run before the stream is read, so a validator that throws stops
				// deserialization and profiling never starts.
				for (BiConsumerWithException<ResponseBody, Type, IOException> customResponseValidator : customResponseValidators) {
					customResponseValidator.accept(value, type);
				}
				profiler.startProfiling(type, "deserializing response body");
				// Captures the beginning of the content so it can be reported if deserialization fails.
				PrefixCapturingReader reader = new PrefixCapturingReader(
						value.charStream(), ERROR_CONTENT_PREVIEW_LENGTH
				);
				try {
					// Deserialization reads through the wrapper, so whatever Jackson consumed
					// before failing, up to 100 chars, is available for the error message.
					return (T) adapter.readValue(reader);
				} catch (IOException e) {
					throw new IOException("Unable to read response body. Content: " + reader.getCapturedPrefix(), e);
				} finally {
					// profiling JSON body deserialization
					profiler.stopProfiling(type, "deserializing response body");
				}
			}
		}
	}

	/**
	 * Checks if response Content-Type is of a text media type like "text/html" or "text/plain"
	 */
	private static boolean isTextContentType(MediaType mediaType) {
		if (mediaType == null) {
			return false;
		}

		// Only the top-level type is compared, so "text/html" and "text/plain" both match; a
		// missing Content-Type is never text.
		return "text".equals(mediaType.type());
	}

	/** Checks whether the given Content-Type matches the given {@code mediaTypeToCheck}. */
	public static boolean isOfContentType(MediaType mediaType, MediaType mediaTypeToCheck) {
		if (mediaType == null) {
			return false;
		}

		// Parameters such as charset are ignored, so "application/text; charset=utf-8" matches.
		return Objects.equals(mediaType.type(), mediaTypeToCheck.type())
				&& Objects.equals(mediaType.subtype(), mediaTypeToCheck.subtype());
	}

	/**
	 * Prefix capturing reader that allows us to read the content of reader that we need to deserialize, but also allows
	 * us to capture a prefix of the read content for error reporting.
	 */
	private static class PrefixCapturingReader extends FilterReader {
		private final int maxPrefixLength;
		private final StringBuilder capturedPrefix = new StringBuilder();

		PrefixCapturingReader(Reader in, int maxPrefixLength) {
			super(in);
			this.maxPrefixLength = maxPrefixLength;
		}

		@Override
		public int read() throws IOException {
			int character = super.read();
			// Single-character reads stop appending once the prefix reaches maxPrefixLength; end
			// of stream (-1) is never captured.
			if (character != -1 && capturedPrefix.length() < maxPrefixLength) {
				capturedPrefix.append((char) character);
			}
			return character;
		}

		@Override
		public int read(char[] buffer, int offset, int length) throws IOException {
			int count = super.read(buffer, offset, length);
			// A count of 0 or -1 appends nothing.
			if (count > 0 && capturedPrefix.length() < maxPrefixLength) {
				// Only the part that fits is appended, e.g. 90 captured and 30 read appends 10,
				// keeping the prefix at most 100.
				int remaining = maxPrefixLength - capturedPrefix.length();
				capturedPrefix.append(buffer, offset, Math.min(count, remaining));
			}
			return count;
		}

		String getCapturedPrefix() {
			return capturedPrefix.toString();
		}
	}
}
