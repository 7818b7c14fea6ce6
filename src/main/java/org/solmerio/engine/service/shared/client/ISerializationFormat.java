package org.solmerio.engine.service.shared.client;

import java.io.IOException;

import org.solmerio.engine.commons.util.JsonUtils;

/** How the body of a service call is written, and its content type. */
public interface ISerializationFormat<S> {

	/** Returns the content type of the written body. */
	String getContentType();

	/** Writes the given value as request body. */
	String serialize(S value) throws IOException;

	/** Returns the format that writes values as JSON. */
	static ISerializationFormat<Object> toJson() {
		return new ISerializationFormat<>() {

			@Override
			public String getContentType() {
				return "application/json";
			}

			@Override
			public String serialize(Object value) {
				return JsonUtils.serializeToJSON(value);
			}
		};
	}
}
