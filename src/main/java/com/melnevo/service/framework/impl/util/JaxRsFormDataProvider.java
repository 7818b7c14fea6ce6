/*
 * Reads single form fields from a request body without using it up. The media type is fixed at
 * construction, and getParameter picks URL-encoded or multipart parsing from it. Both paths go
 * through extractEntity, which copies the whole entity into memory, parses it with the registered
 * message body reader, rewinds the copy and installs it as the request's entity stream. Each call
 * reads and parses the body again, so later readers, including the resource method, still get the
 * full entity.
 */
package com.melnevo.service.framework.impl.util;

import com.melnevo.core.rest.IMultiPartFormDataProvider;

import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.Form;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.ext.Providers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.util.List;
import java.util.Optional;

import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.glassfish.jersey.internal.util.collection.ImmutableMultivaluedMap;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.message.internal.MediaTypes;

/**
 * Implementation of {@link IMultiPartFormDataProvider} using Jax-Rs. In order to also allow reading the provided parameters in
 * request body, this provider resets the input stream after each read, so that the body can still be read afterwards.
 */
public class JaxRsFormDataProvider implements IMultiPartFormDataProvider {

	private final ContainerRequestContext requestContext;
	private final Providers providers;
	private final MediaType requestMediaType;
	private final boolean isSupportedMediaType;

	/** Instantiates a new {@link JaxRsFormDataProvider}. */
	public JaxRsFormDataProvider(ContainerRequestContext requestContext, Providers providers) {
		this.requestContext = requestContext;
		this.providers = providers;
		this.requestMediaType = requestContext.getMediaType();
		// typeEqual compares only type and subtype, so parameters such as charset or the multipart
		// boundary do not stop a match.
		this.isSupportedMediaType = MediaTypes.typeEqual(MediaType.APPLICATION_FORM_URLENCODED_TYPE, requestMediaType)
				|| MediaTypes.typeEqual(MediaType.MULTIPART_FORM_DATA_TYPE, requestMediaType);
	}

	@Override
	public Optional<String> getParameter(String parameterName) {
		// With no entity or another content type, the entity stream is left untouched.
		if (!requestContext.hasEntity() || !isSupportedMediaType) {
			return Optional.empty();
		}
		try {
			if (MediaTypes.typeEqual(MediaType.APPLICATION_FORM_URLENCODED_TYPE, requestMediaType)) {
				return getFormParameter(parameterName);
			} else if (MediaTypes.typeEqual(MediaType.MULTIPART_FORM_DATA_TYPE, requestMediaType)) {
				return getMultiPartParameter(parameterName);
			}
		} catch (IOException e) {
			// Failures while buffering or parsing the body surface as HTTP 500.
			throw new InternalServerErrorException(e);
		}
		return Optional.empty();
	}

	private Optional<String> getFormParameter(String name) throws IOException {
		MultivaluedMap<String, String> form = getFormParameters();
		List<String> values = form.get(name);
		if (values == null) {
			return Optional.empty();
		}
		// A repeated field yields its first value: "a=1&a=2" gives "1".
		return values.stream().findFirst();
	}

	@Override
	public MultivaluedMap<String, String> getFormParameters() throws IOException {
		return extractEntity(Form.class).asMap();
	}

	private Optional<String> getMultiPartParameter(String name) throws IOException {
		FormDataMultiPart form = extractEntity(FormDataMultiPart.class);
		// An absent field makes getField return null, which becomes an empty result.
		return Optional.ofNullable(form.getField(name)).map(FormDataBodyPart::getValue);
	}

	private <T> T extractEntity(Class<T> entityType) throws IOException {
		ByteArrayInputStream resettableIS = toResettableStream(requestContext.getEntityStream());
		T form = providers.getMessageBodyReader(entityType, entityType, new Annotation[0], requestMediaType).readFrom(
				entityType, entityType, new Annotation[0], requestMediaType,
				ImmutableMultivaluedMap.empty(), resettableIS);
		// A fresh ByteArrayInputStream marks position 0, so reset rewinds to the start; without it
		// the next reader would find the stream already at its end.
		resettableIS.reset();
		requestContext.setEntityStream(resettableIS);
		return form;
	}

	private static ByteArrayInputStream toResettableStream(InputStream entityStream) throws IOException {
		// The entire body is held in memory for each extraction.
		return new ByteArrayInputStream(FileSystemUtils.readStreamBinary(entityStream));
	}
}
