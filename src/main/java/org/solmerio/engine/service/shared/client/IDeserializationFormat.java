package org.solmerio.engine.service.shared.client;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;

/** How the body of the response to a service call is read, and which content type is requested for it. */
public interface IDeserializationFormat<R> {

	/** Returns the value of the {@code Accept} header, or {@code null} to send none. */
	String getAcceptedContentType();

	/** Reads the given response body. */
	R deserialize(String responseBody) throws IOException;

	/** Returns the format that reads a JSON response into the given class; an empty response gives {@code null}. */
	static <R> IDeserializationFormat<R> fromJson(Class<R> resultClass) {
		return create("application/json", body -> {
			if (body == null) {
				return null;
			}
			try {
				return JsonUtils.deserializeFromJson(body, resultClass);
			} catch (SolmeRioException e) {
				throw new IOException("Could not read the JSON response: " + e.getMessage(), e);
			}
		});
	}

	/** Returns the format that reads a JSON array into a list of the given element class. */
	@SuppressWarnings("unchecked")
	static <T> IDeserializationFormat<List<T>> fromJsonList(Class<T> elementClass) {
		Class<T[]> arrayClass = (Class<T[]>) elementClass.arrayType();
		IDeserializationFormat<T[]> arrayFormat = fromJson(arrayClass);
		return create("application/json", body -> {
			T[] array = arrayFormat.deserialize(body);
			return array == null ? null : Arrays.asList(array);
		});
	}

	/** Returns the format that returns the response as plain text. */
	static IDeserializationFormat<String> asPlainText() {
		return create("text/plain", body -> body);
	}

	/** Returns the format that returns the response as text, without requesting a content type. */
	static IDeserializationFormat<String> asUnspecifiedPlainText() {
		return create(null, body -> body);
	}

	/** Creates a format from the given accepted content type and reading function. */
	private static <R> IDeserializationFormat<R> create(String acceptedContentType, Reader<R> reader) {
		return new IDeserializationFormat<>() {

			@Override
			public String getAcceptedContentType() {
				return acceptedContentType;
			}

			@Override
			public R deserialize(String responseBody) throws IOException {
				return reader.read(responseBody);
			}
		};
	}

	/** Reads a response body. */
	@FunctionalInterface
	interface Reader<R> {

		/** Reads the given response body. */
		R read(String body) throws IOException;
	}
}
