package com.melnevo.ui.documentation;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.type.ArrayType;
import com.fasterxml.jackson.databind.type.TypeBindings;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.fasterxml.jackson.databind.type.TypeModifier;
import com.melnevo.core.spi.MelnevoServiceLoader;
import com.melnevo.ui.documentation.schema.ICustomSchemaProvider;

import io.swagger.v3.core.converter.AnnotatedType;
import io.swagger.v3.core.converter.ModelConverter;
import io.swagger.v3.core.converter.ModelConverterContext;
import io.swagger.v3.core.jackson.ModelResolver;
import io.swagger.v3.core.util.PrimitiveType;
import io.swagger.v3.core.util.RefUtils;
import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.models.media.Discriminator;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.media.StringSchema;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.commons.util.JsonUtils;
import com.melnevo.ui.openapi.introspect.NullableAnnotationIntrospectorModule;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionMap;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Adds support for additional types that are not natively supported by Swagger.
 */
public class CustomModelResolver extends ModelResolver {

	/**
	 * Model references produced by the resolver carry this prefix; stripping it leaves the key
	 * used in the context's defined models.
	 */
	private static final String SCHEMA_REF_PREFIX = "#/components/schemas/";

	/**
	 * Supports {@link CodeScopeName.SchemaHint} as String type.
	 */
	static {
		// Registered once per class load in a global Swagger table, so every SchemaHint is
		// rendered as a plain string in every resolver.
		PrimitiveType.customClasses().put(CodeScopeName.SchemaHint.class.getName(), PrimitiveType.STRING);
	}

	/**
	 * Loaded once per class; resolve asks providers in this list's order, so the first provider
	 * whose supports returns true wins.
	 */
	private static final UnmodifiableList<ICustomSchemaProvider> CUSTOM_SCHEMA_PROVIDER = CollectionUtils.asUnmodifiable(
			MelnevoServiceLoader.loadAll(ICustomSchemaProvider.class).toList());

	/** Creates the model resolver using the Melnevo-specific object mapper. */
	public CustomModelResolver() {
		// The shared mapper is copied so the extra modules registered here do not leak into the
		// mapper used for real serialization.
		super(JsonUtils.getObjectMapper().copy()
				.registerModule(new NullableAnnotationIntrospectorModule())
				.registerModule(new CollectionMapTypeModifierModule()));
	}

	@Override
	public Schema<?> resolve(AnnotatedType type, ModelConverterContext context, Iterator<ModelConverter> chain) {
		// A matching provider ends the search even when it returns null; the default resolver is
		// never asked for that type.
		for (ICustomSchemaProvider customSchemaProvider : CUSTOM_SCHEMA_PROVIDER) {
			if (customSchemaProvider.supports(type)) {
				// Nested types go back through this method, so providers also apply to the element
				// and value types of the type being handled.
				return customSchemaProvider.schemaFor(type, nextType -> resolve(nextType, context, chain));
			}
		}

		return super.resolve(type, context, chain);
	}

	@Override
	protected void _addEnumProps(Class<?> propClass, Schema property) {
		super._addEnumProps(propClass, property);

		// Runs after the superclass has filled in the enum values, since it can only remove values
		// that are already present.
		removeHiddenEnumValues(propClass, property);
	}

	/**
	 * Removes enum values that are annotated with {@code @}{@link Hidden}. By default, those values are displayed in the
	 * generated docs.
	 */
	private static void removeHiddenEnumValues(Class<?> propClass, Schema<?> property) {
		if (property instanceof StringSchema stringSchema && propClass.isEnum()) {
			@SuppressWarnings("unchecked")
			Set<String> hiddenEnumValues = getHiddenEnumValues((Class<? extends Enum<?>>) propClass);
			// Values are matched by constant name, so this only removes entries when the schema
			// lists enum names.
			stringSchema.getEnum().removeIf(hiddenEnumValues::contains);
		}
	}

	private static @NonNull Set<String> getHiddenEnumValues(Class<? extends Enum<?>> propClass) {
		Set<String> hiddenEnumValues = new HashSet<>();
		for (Enum<?> enumValue : propClass.getEnumConstants()) {
			String enumValueName = enumValue.name();
			try {
				if (propClass.getField(enumValueName).getAnnotation(Hidden.class) != null) {
					hiddenEnumValues.add(enumValueName);
				}
			} catch (NoSuchFieldException e) {
				// Each enum constant is a public field of its class, so this lookup is not
				// expected to fail.
				CCSMAssert.fail("Could not find field for enum value %s in enum class %s"
						.formatted(enumValueName, propClass));
			}
		}
		return hiddenEnumValues;
	}

	/**
	 * Adds the discriminator property to the model. The discriminator property is only marked as required if the
	 * discriminator does not have a default value.
	 */
	protected void resolveDiscriminatorProperty(JavaType type, ModelConverterContext context, Schema model) {
		JsonTypeInfo typeInfo = type.getRawClass().getDeclaredAnnotation(JsonTypeInfo.class);
		if (typeInfo == null) {
			return;
		}

		String typeInfoProp = typeInfo.property();
		if (StringUtils.isEmpty(typeInfoProp)) {
			return;
		}

		Schema modelToUpdate = model;
		// When the model is only a reference, the property has to go on the defined schema it
		// points to, not on the reference.
		if (StringUtils.isNotBlank(model.get$ref())) {
			modelToUpdate =
					context.getDefinedModels().get(
							org.solmerio.lib.commons.string.StringUtils.stripPrefix(model.get$ref(),
									SCHEMA_REF_PREFIX));
		}

		// An existing property with the discriminator name is left untouched, including its
		// required flag.
		if (modelToUpdate.getProperties() == null || !modelToUpdate.getProperties().keySet().contains(typeInfoProp)) {
			Schema discriminatorSchema = new StringSchema().name(typeInfoProp);
			modelToUpdate.addProperties(typeInfoProp, discriminatorSchema);

			if (typeInfo.defaultImpl() == JsonTypeInfo.class && (
					modelToUpdate.getRequired() == null || !modelToUpdate.getRequired().contains(typeInfoProp))) {
				modelToUpdate.addRequiredItem(typeInfoProp);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * If the discriminator has no mapping, this method resolves the mapping using the names of the
	 * {@link JsonSubTypes} {@link JsonSubTypes.Type subtypes}. (the mapping entries are named after the corresponding
	 * subtypes' names and the ref points to the corresponding schema definition)
	 */
	@Override
	protected Discriminator resolveDiscriminator(JavaType javaType, ModelConverterContext context) {
		Discriminator discriminator = super.resolveDiscriminator(javaType, context);
		// A mapping that is already present and not empty is kept as is; only a missing or empty
		// mapping is derived from JsonSubTypes.
		if (discriminator == null || discriminator.getMapping() != null && !discriminator.getMapping().isEmpty()) {
			return discriminator;
		}

		JsonSubTypes subTypes = javaType.getRawClass().getDeclaredAnnotation(JsonSubTypes.class);
		if (subTypes != null) {
			for (JsonSubTypes.Type type : subTypes.value()) {
				// Resolving each subtype also registers its schema, so the ref points at a defined
				// component.
				discriminator.mapping(getTypeName(type),
						RefUtils.constructRef(context.resolve(new AnnotatedType().type(type.value())).getName()));
			}
		}
		return discriminator;
	}

	/**
	 * Determines the name of a {@linkplain JsonSubTypes.Type Type}, falling back to its {@link JsonTypeName} or the
	 * simple class name.
	 */
	private static String getTypeName(JsonSubTypes.Type type) {
		// An explicit name in JsonSubTypes.Type wins over JsonTypeName, and the simple class name
		// is used last.
		if (!type.name().isEmpty()) {
			return type.name();
		}

		JsonTypeName typeName = type.value().getDeclaredAnnotation(JsonTypeName.class);
		if (typeName != null && !typeName.value().isEmpty()) {
			return typeName.value();
		}

		return type.value().getSimpleName();
	}

	/**
	 * Registers a Jackson {@link TypeModifier} for {@link CollectionMap}s, to treat them as standard maps
	 * containing arrays of values.
	 */
	private static class CollectionMapTypeModifierModule extends SimpleModule {

		private static final long serialVersionUID = 1L;

		@Override
		public void setupModule(SetupContext context) {
			super.setupModule(context);
			context.addTypeModifier(new CollectionMapTypeModifier());
		}

		private static class CollectionMapTypeModifier extends TypeModifier {

			@Override
			public JavaType modifyType(JavaType type, Type jdkType, TypeBindings bindings, TypeFactory typeFactory) {
				Class<?> raw = type.getRawClass();
				if (CollectionMap.class.isAssignableFrom(raw)) {
					// For example, CollectionMap<String, Integer> is described as a HashMap from
					// String to Integer[], and unknown type arguments fall back to the unknown
					// type.
					return typeFactory.constructMapType(HashMap.class, type.containedTypeOrUnknown(0),
							ArrayType.construct(type.containedTypeOrUnknown(1), bindings));
				}
				return type;
			}

		}
	}
}
