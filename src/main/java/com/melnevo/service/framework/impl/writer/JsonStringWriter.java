package com.melnevo.service.framework.impl.writer;

import jakarta.ws.rs.Produces;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.ext.MessageBodyWriter;
import jakarta.ws.rs.ext.Provider;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import org.solmerio.engine.commons.util.JsonUtils;

import com.melnevo.service.framework.versioning.VersionedMediaTypeUtils;

/**
 * Writes the string result of a resource method without {@code @Produces} as a JSON string (quoted) when JSON is
 * asked for: such methods offer plain text and JSON (see {@link VersionedMediaTypeUtils}), and {@link JsonSerializer}
 * leaves strings alone.
 */
@Provider
@Produces(MediaType.APPLICATION_JSON)
public class JsonStringWriter implements MessageBodyWriter<String> {

	@Context
	private jakarta.inject.Provider<ResourceInfo> resourceInfoProvider;

	@Override
	public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		Method method = resourceInfoProvider.get().getResourceMethod();
		return type == String.class && method != null && method.getReturnType() == String.class
				&& !method.isAnnotationPresent(Produces.class)
				&& !method.getDeclaringClass().isAnnotationPresent(Produces.class);
	}

	@Override
	public void writeTo(String value, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException {
		entityStream.write(JsonUtils.serializeToJSON(value).getBytes(StandardCharsets.UTF_8));
	}
}
