package com.melnevo.service.framework.impl.writer;

import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.NoContentException;
import jakarta.ws.rs.ext.Provider;

import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Optional;
import java.util.stream.Stream;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.commons.util.NullableFieldValidator;
import org.solmerio.engine.commons.util.SerializationViews;
import org.solmerio.engine.core.core.SolmeRioException;

import tools.jackson.core.exc.StreamReadException;
import tools.jackson.databind.exc.MismatchedInputException;
import tools.jackson.jakarta.rs.json.JacksonJsonProvider;

/** The default serializer for any data object to be returned */
@Provider
public class JsonSerializer extends JacksonJsonProvider {

	@Context
	protected jakarta.inject.Provider<ResourceInfo> resourceInfoProvider;

	/** The media subtype expected for the serializer */
	public static final String MEDIA_SUB_TYPE = "json";

	/** Sets up the serializer with the shared JSON mapper and the default serialization view. */
	public JsonSerializer() {
		// All JSON bodies share one mapper configuration, and objects are written with the default
		// view unless a resource selects another.
		setMapper(JsonUtils.getJsonMapper());
		setDefaultView(SerializationViews.DefaultView.class);
	}

	@Override
	@SuppressWarnings({"unchecked"})
	public Object readFrom(Class<Object> type, Type genericType, Annotation[] annotations,
			MediaType mediaType, MultivaluedMap<String, String> httpHeaders, InputStream entityStream)
			throws NoContentException {
		try {
			Object object = super.readFrom(type, genericType, annotations, mediaType, httpHeaders, entityStream);
			// An empty body yields null; it is accepted only when the parameter's RequestBody
			// annotation marks it optional, otherwise the null object goes on to validation.
			if (object == null && !isBodyRequired(annotations)) {
				return null;
			}
			// Fields the model declares non-null are checked here, and a violation surfaces as
			// SolmeRioException turned into a 400 response.
			NullableFieldValidator.ensureAllFieldsNonNull(object);
			return object;
		} catch (MismatchedInputException | StreamReadException e) {
			throw new BadRequestException("Cannot parse JSON because of mismatched input data", e);
		} catch (SolmeRioException e) {
			throw new BadRequestException(e.getMessage(), e);
		}
	}

	/**
	 * Returns false only if there is a {@link RequestBody} annotation with {@link RequestBody#required()} set to false.
	 */
	private static boolean isBodyRequired(Annotation[] annotations) {
		// Only the first RequestBody annotation counts; without one the body is treated as
		// required.
		Optional<Annotation> requestBodyAnnotation =
				Stream.of(annotations).filter(annotation -> annotation.annotationType() == RequestBody.class)
						.findFirst();
		if (requestBodyAnnotation.isEmpty()) {
			return true;
		}
		RequestBody requestBody = (RequestBody) requestBodyAnnotation.get();
		return requestBody.required();
	}

}
