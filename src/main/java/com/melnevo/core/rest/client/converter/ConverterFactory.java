package com.melnevo.core.rest.client.converter;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.function.BiConsumerWithException;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Retrofit converter factory that reads response bodies with Jackson ({@link ResponseBodyConverter}) and writes request
 * bodies as JSON. Jackson 2 mappers are the default; a Jackson 3 mapper may be given instead.
 */
public final class ConverterFactory extends Converter.Factory {

	/** The media type of request bodies. */
	private static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=UTF-8");

	/** The Jackson 2 mapper, or null if the Jackson 3 mapper is used. */
	private final com.fasterxml.jackson.databind.@Nullable ObjectMapper jackson2Mapper;

	/** The Jackson 3 mapper, or null if the Jackson 2 mapper is used. */
	private final tools.jackson.databind.@Nullable ObjectMapper jackson3Mapper;

	/** Checks applied to response bodies before they are converted. */
	private final List<BiConsumerWithException<ResponseBody, Type, IOException>> customResponseValidators;

	/** Monitor of the conversion of response bodies. */
	private final IBodyConverterProfilingMonitor profiler;

	private ConverterFactory(com.fasterxml.jackson.databind.@Nullable ObjectMapper jackson2Mapper,
			tools.jackson.databind.@Nullable ObjectMapper jackson3Mapper,
			List<BiConsumerWithException<ResponseBody, Type, IOException>> customResponseValidators,
			IBodyConverterProfilingMonitor profiler) {
		this.jackson2Mapper = jackson2Mapper;
		this.jackson3Mapper = jackson3Mapper;
		this.customResponseValidators = List.copyOf(customResponseValidators);
		this.profiler = profiler;
	}

	/** Creates a factory with a Jackson 2 mapper. */
	public static ConverterFactory create(com.fasterxml.jackson.databind.ObjectMapper mapper) {
		return create(mapper, List.of());
	}

	/** Creates a factory with a Jackson 2 mapper and checks of response bodies. */
	public static ConverterFactory create(com.fasterxml.jackson.databind.ObjectMapper mapper,
			List<BiConsumerWithException<ResponseBody, Type, IOException>> customResponseValidators) {
		return create(mapper, customResponseValidators, IBodyConverterProfilingMonitor.NONE);
	}

	/** Creates a factory with a Jackson 2 mapper, checks of response bodies and a profiling monitor. */
	public static ConverterFactory create(com.fasterxml.jackson.databind.ObjectMapper mapper,
			List<BiConsumerWithException<ResponseBody, Type, IOException>> customResponseValidators,
			IBodyConverterProfilingMonitor profiler) {
		return new ConverterFactory(mapper, null, customResponseValidators, profiler);
	}

	/** Creates a factory with a Jackson 3 mapper, checks of response bodies and a profiling monitor. */
	public static ConverterFactory create(tools.jackson.databind.ObjectMapper mapper,
			List<BiConsumerWithException<ResponseBody, Type, IOException>> customResponseValidators,
			IBodyConverterProfilingMonitor profiler) {
		return new ConverterFactory(null, mapper, customResponseValidators, profiler);
	}

	@Override
	public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
		if (jackson2Mapper != null) {
			return new ResponseBodyConverter<>(type, jackson2Mapper.readerFor(jackson2Mapper.constructType(type)),
					customResponseValidators, profiler);
		}
		tools.jackson.databind.ObjectMapper mapper = jackson3Mapper;
		tools.jackson.databind.JavaType javaType = mapper.constructType(type);
		return body -> {
			try (ResponseBody value = body) {
				if (String.class.equals(type) && value.contentType() != null
						&& "text".equals(value.contentType().type())) {
					return value.string();
				}
				if (byte[].class.equals(type)) {
					return value.bytes();
				}
				for (BiConsumerWithException<ResponseBody, Type, IOException> validator : customResponseValidators) {
					validator.accept(value, type);
				}
				profiler.startProfiling(type, "deserializing response body");
				try {
					return mapper.readerFor(javaType).readValue(value.charStream());
				} catch (tools.jackson.core.JacksonException e) {
					throw new IOException("Unable to read response body: " + e.getMessage(), e);
				} finally {
					profiler.stopProfiling(type, "deserializing response body");
				}
			}
		};
	}

	@Override
	public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
			Annotation[] methodAnnotations, Retrofit retrofit) {
		if (jackson2Mapper != null) {
			com.fasterxml.jackson.databind.ObjectWriter writer = jackson2Mapper
					.writerFor(jackson2Mapper.constructType(type));
			return value -> RequestBody.create(writer.writeValueAsBytes(value), JSON_MEDIA_TYPE);
		}
		tools.jackson.databind.ObjectWriter writer = jackson3Mapper.writerFor(jackson3Mapper.constructType(type));
		return value -> {
			try {
				return RequestBody.create(writer.writeValueAsBytes(value), JSON_MEDIA_TYPE);
			} catch (tools.jackson.core.JacksonException e) {
				throw new IOException("Unable to write request body: " + e.getMessage(), e);
			}
		};
	}
}
