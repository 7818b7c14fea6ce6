package com.melnevo.core.rest.converter;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

/** Retrofit converter factory that reads response bodies with a Jackson 2 mapper and writes request bodies as JSON. */
public final class ConverterFactory extends Converter.Factory {

	/** The media type of request bodies. */
	private static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=UTF-8");

	private final ObjectMapper mapper;

	private ConverterFactory(ObjectMapper mapper) {
		this.mapper = mapper;
	}

	/** Creates a factory with the given mapper. */
	public static ConverterFactory create(ObjectMapper mapper) {
		return new ConverterFactory(mapper);
	}

	@Override
	public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
		return new ResponseBodyConverter<>(type, mapper.readerFor(mapper.constructType(type)));
	}

	@Override
	public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
			Annotation[] methodAnnotations, Retrofit retrofit) {
		ObjectWriter writer = mapper.writerFor(mapper.constructType(type));
		return value -> RequestBody.create(writer.writeValueAsBytes(value), JSON_MEDIA_TYPE);
	}
}
