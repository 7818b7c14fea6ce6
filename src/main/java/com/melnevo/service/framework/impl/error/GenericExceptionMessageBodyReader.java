/*
 * Turns a plain-text body whose media type carries the exceptional parameter into a thrown
 * WebApplicationException holding the body text. ExceptionMapperBase sets that parameter on its
 * plain-text error pages. A client reading such a response therefore gets an exception rather than
 * a value.
 */
package com.melnevo.service.framework.impl.error;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.ext.MessageBodyReader;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

/**
 * Reads plain text bodies marked as exceptional and rethrows their text as a {@link WebApplicationException}.
 */
@Consumes(MediaType.TEXT_PLAIN)
public class GenericExceptionMessageBodyReader implements MessageBodyReader<Object> {

	@Override
	public boolean isReadable(
			Class<?> type,
			Type genericType,
			Annotation[] annotations,
			MediaType mediaType
	) {
		// Only the presence of the parameter is checked, not its value; plain text without it is
		// left to other readers.
		return MediaType.TEXT_PLAIN_TYPE.isCompatible(mediaType) && mediaType.getParameters()
				.containsKey(ExceptionMapperBase.EXCEPTIONAL_PARAMETER);
	}

	@Override
	public Object readFrom(
			Class<Object> type,
			Type genericType,
			Annotation[] annotations,
			MediaType mediaType,
			MultivaluedMap<String, String> httpHeaders,
			InputStream entityStream
	) throws IOException, WebApplicationException {
		// Without a charset parameter the bytes are decoded as US-ASCII; an unknown charset name
		// makes Charset.forName throw.
		Charset charset = Optional.ofNullable(mediaType.getParameters().get("charset"))
				.map(Charset::forName).orElse(StandardCharsets.US_ASCII);
		String message = new String(entityStream.readAllBytes(), charset);
		throw new WebApplicationException(message);
	}
}
