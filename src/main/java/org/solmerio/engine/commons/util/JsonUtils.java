package org.solmerio.engine.commons.util;

import java.awt.Color;
import java.io.IOException;
import java.io.Reader;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.color.ColorUtils;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.Nulls;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;
import com.melnevo.index.testgap.treemap.TreeMapNodeBase;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonGenerator;
import tools.jackson.core.JsonParser;
import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.BeanDescription;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.MapperFeature;
import tools.jackson.databind.JavaType;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.SerializationFeature;
import tools.jackson.databind.deser.std.StdDeserializer;
import tools.jackson.databind.module.SimpleModule;
import tools.jackson.databind.ser.std.StdSerializer;
import tools.jackson.databind.cfg.MapperBuilder;
import tools.jackson.databind.json.JsonMapper;

/**
 * Serialization to and from JSON with the default settings of the application: only explicitly annotated
 * properties ({@link JsonProperty}) are serialized, unknown properties are ignored. The Jackson 3 mapper
 * ({@link #getJsonMapper()}) is used, except for Jackson 2 trees and for classes that use Jackson 2 databind
 * annotations, which go through the Jackson 2 mapper ({@link #getObjectMapper()}).
 */
public final class JsonUtils {

	/** Writes and reads colors as HTML strings of the form {@code #aabbcc}, as the API documents them. */
	private static final SimpleModule COLOR_MODULE = new SimpleModule("colors")
			.addSerializer(Color.class, new StdSerializer<>(Color.class) {
				@Override
				public void serialize(Color color, JsonGenerator generator, SerializationContext context) {
					generator.writeString(ColorUtils.toHtmlString(color));
				}
			}).addDeserializer(Color.class, new StdDeserializer<>(Color.class) {
				@Override
				public @Nullable Color deserialize(JsonParser parser, DeserializationContext context) {
					return ColorUtils.fromString(parser.getValueAsString());
				}
			});

	/** Reads the {@code "children":null} of a tree map leaf, as leaves are written, as no children. */
	private abstract static class TreeMapNodeMixIn {
		@JsonSetter(value = "children", nulls = Nulls.SKIP)
		abstract void addAllChildren(List<?> children);
	}

	/** The Jackson 3 mapper. */
	private static final JsonMapper JSON_MAPPER = defaultObjectMapperBuilder().build();

	/** The Jackson 2 mapper. */
	private static final com.fasterxml.jackson.databind.ObjectMapper JACKSON2_MAPPER = configureDefaultSettings(
			com.fasterxml.jackson.databind.json.JsonMapper.builder()).addModule(new JavaTimeModule())
			.addModule(new ParameterNamesModule()).build();

	/** Whether a class must be handled by Jackson 2. */
	private static final ClassValue<Boolean> NEEDS_JACKSON2 = new ClassValue<>() {
		@Override
		protected Boolean computeValue(Class<?> type) {
			return usesJackson2(type, new HashSet<>());
		}
	};

	private JsonUtils() {
		// utility class
	}

	/** Returns a Jackson 3 JSON mapper builder with the default settings. */
	public static JsonMapper.Builder defaultObjectMapperBuilder() {
		return configureDefaultSettings(JsonMapper.builder());
	}

	/**
	 * Applies the default settings to a Jackson 3 mapper builder of any format. Properties without a view are written
	 * and read in every view, as with Jackson 2.
	 */
	public static <M extends ObjectMapper, B extends MapperBuilder<M, B>> B configureDefaultSettings(B builder) {
		return builder
				.changeDefaultVisibility(checker -> checker.with(Visibility.NONE).withCreatorVisibility(Visibility.ANY))
				.enable(MapperFeature.DEFAULT_VIEW_INCLUSION)
				.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
						DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES)
				.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS).addModule(COLOR_MODULE)
				.addMixIn(TreeMapNodeBase.class, TreeMapNodeMixIn.class);
	}

	/** Applies the default settings to a Jackson 2 mapper builder of any format. */
	public static <M extends com.fasterxml.jackson.databind.ObjectMapper, B extends com.fasterxml.jackson.databind.cfg.MapperBuilder<M, B>> B configureDefaultSettings(
			B builder) {
		return builder.visibility(PropertyAccessor.ALL, Visibility.NONE)
				.visibility(PropertyAccessor.CREATOR, Visibility.ANY)
				.disable(com.fasterxml.jackson.databind.DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
				.disable(com.fasterxml.jackson.databind.SerializationFeature.FAIL_ON_EMPTY_BEANS);
	}

	/** Returns the shared Jackson 3 mapper with the default settings. */
	public static JsonMapper getJsonMapper() {
		return JSON_MAPPER;
	}

	/** Returns the shared Jackson 2 mapper with the default settings. */
	public static com.fasterxml.jackson.databind.ObjectMapper getObjectMapper() {
		return JACKSON2_MAPPER;
	}

	/** Serializes the object to JSON. */
	public static String serializeToJSON(@Nullable Object object) {
		try {
			if (needsJackson2(object)) {
				return JACKSON2_MAPPER.writeValueAsString(object);
			}
			return JSON_MAPPER.writeValueAsString(object);
		} catch (JacksonException | IOException e) {
			throw new JsonSerializationRuntimeException(object, e);
		}
	}

	/** Serializes the object to pretty-printed JSON. */
	public static String serializeToJSONPrettyPrinted(@Nullable Object object) {
		try {
			if (needsJackson2(object)) {
				return JACKSON2_MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(object);
			}
			return JSON_MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(object);
		} catch (JacksonException | IOException e) {
			throw new JsonSerializationRuntimeException(object, e);
		}
	}

	/** Serializes the object to pretty-printed JSON. */
	public static String serializeToJSONPrettyPrint(@Nullable Object object) {
		return serializeToJSONPrettyPrinted(object);
	}

	/** Serializes the object to UTF-8 encoded JSON. */
	public static byte[] serializeToJSONByteArray(@Nullable Object object) {
		try {
			if (needsJackson2(object)) {
				return JACKSON2_MAPPER.writeValueAsBytes(object);
			}
			return JSON_MAPPER.writeValueAsBytes(object);
		} catch (JacksonException | IOException e) {
			throw new JsonSerializationRuntimeException(object, e);
		}
	}

	/** Returns the JSON pretty-printed. */
	public static String prettyPrintJSON(String json) throws JsonSerializationException {
		return serializeToJSONPrettyPrinted(deserializeFromJson(json));
	}

	/** Parses the JSON to a tree; the JSON {@code null} gives a null node. */
	public static JsonNode deserializeFromJson(String json) throws JsonSerializationException {
		try {
			return JSON_MAPPER.readTree(json);
		} catch (JacksonException e) {
			throw new JsonSerializationException("Invalid JSON: " + e.getOriginalMessage(), e);
		}
	}

	/** Deserializes the JSON to an object of the class; {@code null} for the JSON {@code null}. */
	public static <T> T deserializeFromJson(String json, Class<T> type) throws JsonSerializationException {
		try {
			if (NEEDS_JACKSON2.get(type)) {
				return JACKSON2_MAPPER.readValue(json, type);
			}
			return JSON_MAPPER.readValue(json, type);
		} catch (JacksonException | IOException e) {
			throw deserializationFailure(type.getName(), e);
		}
	}

	/** Deserializes the JSON to an object of the referenced type. */
	public static <T> T deserializeFromJson(String json, TypeReference<T> type) throws JsonSerializationException {
		try {
			return JSON_MAPPER.readValue(json, type);
		} catch (JacksonException e) {
			throw deserializationFailure(type.getType().getTypeName(), e);
		}
	}

	/** Deserializes the JSON to an object of the referenced type with Jackson 2. */
	public static <T> T deserializeFromJson(String json, com.fasterxml.jackson.core.type.TypeReference<T> type)
			throws JsonSerializationException {
		try {
			return JACKSON2_MAPPER.readValue(json, type);
		} catch (IOException e) {
			throw deserializationFailure(type.getType().getTypeName(), e);
		}
	}

	/** Deserializes the JSON read from the reader to an object of the type. */
	public static <T> T deserializeFromJson(Reader reader, JavaType type) throws JsonSerializationException {
		try {
			return JSON_MAPPER.readValue(reader, type);
		} catch (JacksonException e) {
			throw deserializationFailure(type.toString(), e);
		}
	}

	/** Converts the Jackson 2 tree to an object of the referenced type. */
	public static <T> T deserializeFromJson(com.fasterxml.jackson.databind.JsonNode node,
			com.fasterxml.jackson.core.type.TypeReference<T> type) throws JsonSerializationException {
		try {
			return JACKSON2_MAPPER.readerFor(type).readValue(node);
		} catch (IOException e) {
			throw deserializationFailure(type.getType().getTypeName(), e);
		}
	}

	/** Converts the Jackson 2 tree to an object of the type. */
	public static <T> T deserializeFromJson(com.fasterxml.jackson.databind.JsonNode node,
			com.fasterxml.jackson.databind.JavaType type) throws JsonSerializationException {
		try {
			return JACKSON2_MAPPER.readerFor(type).readValue(node);
		} catch (IOException e) {
			throw deserializationFailure(type.toString(), e);
		}
	}

	/** Like {@link #deserializeFromJson(String, Class)}, but fails if the JSON is {@code null}. */
	public static <T> T deserializeFromJsonWithNullCheck(String json, Class<T> type)
			throws JsonSerializationException {
		T result = deserializeFromJson(json, type);
		if (result == null) {
			throw new JsonSerializationException("JSON for " + type.getName() + " is null: " + json);
		}
		return result;
	}

	/** Returns the exception for a failed deserialization to the named type. */
	private static JsonSerializationException deserializationFailure(String typeName, Exception cause) {
		return new JsonSerializationException("Cannot deserialize JSON to " + typeName + ": " + cause.getMessage(),
				cause);
	}

	/**
	 * Returns the child of the object node under the key, or, if there is none, under the key with its first
	 * letter switched between upper and lower case.
	 */
	public static Optional<JsonNode> getWithCapitalizedOrLowercaseKey(JsonNode node, String key) {
		JsonNode value = node.get(key);
		if (value == null && !key.isEmpty()) {
			char first = key.charAt(0);
			char switched = Character.isUpperCase(first) ? Character.toLowerCase(first) : Character.toUpperCase(first);
			value = node.get(switched + key.substring(1));
		}
		return Optional.ofNullable(value);
	}

	/** Whether the field is not part of the JSON form of its class. */
	public static boolean isNotSerialized(Field field) {
		return Modifier.isStatic(field.getModifiers()) || !field.isAnnotationPresent(JsonProperty.class)
				|| field.isAnnotationPresent(JsonIgnore.class);
	}

	/** Returns the description of the class as the default mapper sees it when creating instances. */
	public static BeanDescription introspectForCreation(Class<?> type) {
		DeserializationContext context = JSON_MAPPER._deserializationContext();
		return context.introspectBeanDescriptionForCreation(context.constructType(type));
	}

	/** Whether the object must be serialized with Jackson 2. */
	private static boolean needsJackson2(@Nullable Object object) {
		return object != null && NEEDS_JACKSON2.get(object.getClass());
	}

	/**
	 * Whether the class is a Jackson 2 tree or it, its super classes or the types of its fields use Jackson 2
	 * databind annotations.
	 */
	private static boolean usesJackson2(Class<?> type, Set<Class<?>> visited) {
		if (type.isArray()) {
			return usesJackson2(type.getComponentType(), visited);
		}
		if (type.isPrimitive() || type.getName().startsWith("java") || !visited.add(type)) {
			return false;
		}
		if (com.fasterxml.jackson.databind.JsonNode.class.isAssignableFrom(type)) {
			return true;
		}
		try {
			for (Class<?> current = type; current != null && current != Object.class; current = current
					.getSuperclass()) {
				if (declaresJackson2Annotations(current, visited)) {
					return true;
				}
			}
		} catch (LinkageError e) {
			// classes that cannot be fully loaded are left to Jackson 3
			return false;
		}
		return false;
	}

	/** Whether the class itself or its members use Jackson 2 databind annotations or types that do. */
	private static boolean declaresJackson2Annotations(Class<?> type, Set<Class<?>> visited) {
		if (hasJackson2Annotation(type.getDeclaredAnnotations())) {
			return true;
		}
		for (Method method : type.getDeclaredMethods()) {
			if (hasJackson2Annotation(method.getDeclaredAnnotations())) {
				return true;
			}
		}
		for (Constructor<?> constructor : type.getDeclaredConstructors()) {
			for (Annotation[] parameterAnnotations : constructor.getParameterAnnotations()) {
				if (hasJackson2Annotation(parameterAnnotations)) {
					return true;
				}
			}
		}
		for (Field field : type.getDeclaredFields()) {
			if (Modifier.isStatic(field.getModifiers())) {
				continue;
			}
			if (hasJackson2Annotation(field.getDeclaredAnnotations()) || typeUsesJackson2(field.getGenericType(), visited)) {
				return true;
			}
		}
		return false;
	}

	/** Whether the generic type refers to a class that uses Jackson 2. */
	private static boolean typeUsesJackson2(Type type, Set<Class<?>> visited) {
		if (type instanceof Class<?> clazz) {
			return usesJackson2(clazz, visited);
		}
		if (type instanceof ParameterizedType parameterized) {
			for (Type argument : parameterized.getActualTypeArguments()) {
				if (typeUsesJackson2(argument, visited)) {
					return true;
				}
			}
			return typeUsesJackson2(parameterized.getRawType(), visited);
		}
		if (type instanceof WildcardType wildcard) {
			for (Type bound : wildcard.getUpperBounds()) {
				if (typeUsesJackson2(bound, visited)) {
					return true;
				}
			}
			return false;
		}
		if (type instanceof GenericArrayType array) {
			return typeUsesJackson2(array.getGenericComponentType(), visited);
		}
		return false;
	}

	/** Whether one of the annotations belongs to Jackson 2 databind. */
	private static boolean hasJackson2Annotation(Annotation[] annotations) {
		for (Annotation annotation : annotations) {
			if (annotation.annotationType().getName().startsWith("com.fasterxml.jackson.databind")) {
				return true;
			}
		}
		return false;
	}

	/** Thrown if an object cannot be serialized to JSON. */
	public static class JsonSerializationRuntimeException extends RuntimeException {

		private static final long serialVersionUID = 1L;

		/** Constructor. */
		public JsonSerializationRuntimeException(@Nullable Object object, Throwable cause) {
			super("Cannot serialize " + (object == null ? "null" : object.getClass().getName()) + " to JSON: "
					+ cause.getMessage(), cause);
		}
	}
}
