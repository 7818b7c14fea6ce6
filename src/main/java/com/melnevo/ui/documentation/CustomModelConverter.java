/*
 * Produces OpenAPI schemas for the REST documentation by extending Swagger's Jackson-based model
 * resolver. The constructor builds the resolver on a copy of the shared object mapper, adding
 * nullable-annotation introspection and a type modifier that presents every CollectionMap as a
 * HashMap whose values are arrays. resolve maps certain raw classes to fixed string or UUID
 * schemas, returns no schema for BeanParam-annotated inputs and otherwise delegates to the
 * resolver chain. resolveDiscriminatorProperty makes sure the @JsonTypeInfo property exists as a
 * string property on polymorphic models.
 */
package com.melnevo.ui.documentation;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.type.ArrayType;
import com.fasterxml.jackson.databind.type.SimpleType;
import com.fasterxml.jackson.databind.type.TypeBindings;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.fasterxml.jackson.databind.type.TypeModifier;
import com.melnevo.core.migration.EMelnevoVersion;

import io.swagger.v3.core.converter.AnnotatedType;
import io.swagger.v3.core.converter.ModelConverter;
import io.swagger.v3.core.converter.ModelConverterContext;
import io.swagger.v3.core.jackson.ModelResolver;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.media.StringSchema;
import io.swagger.v3.oas.models.media.UUIDSchema;

import jakarta.ws.rs.BeanParam;

import java.awt.Color;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.solmerio.engine.commons.util.JsonUtils;
import com.melnevo.ui.openapi.introspect.NullableAnnotationIntrospectorModule;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import com.melnevo.service.framework.parameter.RegExFlags;
import com.melnevo.index.code_change.UnresolvedBaseline;
import com.melnevo.core.utils.UnresolvedCommitDescriptorUtils;
import org.solmerio.lib.commons.collections.CollectionMap;
import org.solmerio.lib.commons.color.ColorUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A custom {@link ModelConverter} that handles additional model types so they
 * produce a suitable JSON schema.
 */
public class CustomModelConverter extends ModelResolver {

	public CustomModelConverter() {
		// Registering modules on a copy keeps the shared mapper from JsonUtils unchanged.
		super(JsonUtils.getObjectMapper().copy().registerModule(new NullableAnnotationIntrospectorModule())
				.registerModule(new CollectionMapTypeModifierModule()));
	}

	@Override
	public Schema<?> resolve(AnnotatedType type, ModelConverterContext context, Iterator<ModelConverter> chain) {
		// A raw class is taken only from a SimpleType or a plain Class; container types such as
		// lists, maps and arrays leave cls null and skip the fixed mappings.
		Class<?> cls = null;
		if (type.getType() instanceof SimpleType) {
			SimpleType javaType = (SimpleType) type.getType();
			cls = javaType.getRawClass();
		} else if (type.getType() instanceof Class) {
			Class<?> clazz = (Class<?>) type.getType();
			cls = clazz;
		}
		if (cls != null) {
			// Matching uses exact class equality, so other subtypes of these classes fall through
			// to the default resolution.
			if (IProjectId.class == cls || PublicProjectId.class == cls) {
				return new StringSchema().pattern(ProjectConfigurationUtils.PROJECT_ID_REGEX.pattern())
						.description("The project ID.");
			}
			if (InternalProjectId.class == cls) {
				return new UUIDSchema().description("The project's internal ID.");
			}
			if (EMelnevoVersion.class == cls) {
				return new StringSchema().description("The melnevo version").pattern("VERSION_\\d+_\\d+_\\d+");
			}
			// Only the raw Enum type itself matches; concrete enum classes are resolved by the
			// superclass.
			if (Enum.class == cls) {
				return new StringSchema();
			}
			if (Color.class == cls) {
				return new StringSchema().pattern(ColorUtils.HTML_COLOR_PATTERN.pattern());
			}
			if (UnresolvedCommitDescriptor.class == cls) {
				return new StringSchema().pattern(UnresolvedCommitDescriptorUtils.SERVICE_COMMIT_PATTERN.pattern())
						.description(
								" This parameter can be used to pass a timestamp giving the time (in milliseconds "
										+ "since 1970) for which the data should be provided or \"HEAD\" to refer"
										+ " to the most recent commit. This can optionally be prefixed by the "
										+ "name of the branch, followed by a colon (by default, we use the "
										+ "default branch). You can append a \"p1\" to resolve to the immediate "
										+ "parent of the most recent commit at the given branch/timestamp. p2 would"
										+ " resolve to the parent of the immediate parent and so on. In merge "
										+ "commits, the parent resolution considers only the first parent. A parameter"
										+ " value that uses all features would be \"master:1601637680000p1\"");
			}
			if (UnresolvedBaseline.class == cls) {
				return new StringSchema().description(
						"A baseline given either as a timestamp in milliseconds since 1970 or as the name of a "
								+ "baseline");
			}
			if (Pattern.class == cls) {
				// The description reflects the RegExFlags annotation on the element, if any.
				String description = getPatternDescription(type);
				return new StringSchema().description(description);
			}
		}
		// Checked after the class mappings, so a mapped class gets its fixed schema even when
		// annotated with BeanParam.
		if (getAnnotations(type).map(Annotation::annotationType).anyMatch(BeanParam.class::equals)) {
			// No schema is produced for parameters annotated with BeanParam.
			return null;
		}
		return super.resolve(type, context, chain);
	}

	@Override
	protected void resolveDiscriminatorProperty(JavaType type, ModelConverterContext context,
			Schema model) {
		// getDeclaredAnnotation looks only at the class itself, so an annotation declared only on
		// a supertype is not seen here.
		JsonTypeInfo typeInfo = type.getRawClass().getDeclaredAnnotation(JsonTypeInfo.class);
		if (typeInfo != null) {
			String typeInfoProp = typeInfo.property();
			if (!StringUtils.isEmpty(typeInfoProp)) {
				// Changes the model with the discriminator property.
				Schema modelToUpdate = model;
				// A referenced model has no properties of its own; its definition is fetched by
				// stripping the prefix, so "#/components/schemas/Foo" looks up "Foo".
				if (!StringUtils.isEmpty(model.get$ref())) {
					modelToUpdate = context.getDefinedModels().get(
							StringUtils.stripPrefix(model.get$ref(), "#/components/schemas/"));
				}
				// An existing property with that name is kept as is; the string property is only
				// added when absent.
				if (modelToUpdate.getProperties() == null || !modelToUpdate.getProperties().containsKey(typeInfoProp)) {
					Schema discriminatorSchema = new StringSchema().name(typeInfoProp);
					modelToUpdate.addProperties(typeInfoProp, discriminatorSchema);
				}
			}
		}

	}

	/**
	 * @return all annotations for the given type or an empty stream if none can
	 * be found
	 */
	private static Stream<Annotation> getAnnotations(AnnotatedType type) {
		Annotation[] annotations = type.getCtxAnnotations();
		// Null and empty arrays both become an empty stream, so callers can stream without a null
		// check.
		if (annotations == null || annotations.length == 0) {
			return Stream.empty();
		}
		return Arrays.stream(annotations);
	}

	private static String getPatternDescription(AnnotatedType type) {
		// Example: @RegExFlags(Pattern.CASE_INSENSITIVE) gives flags 2 and "A case-insensitive
		// Java regex pattern"; no annotation gives flags 0 and "A Java regex pattern". Other flag
		// bits do not change the text.
		int flags = getRegExFlags(type.getCtxAnnotations());
		String flagsString = "";
		if ((flags & Pattern.CASE_INSENSITIVE) != 0) {
			flagsString = " case-insensitive";
		}
		return "A" + flagsString + " Java regex pattern";
	}

	private static int getRegExFlags(Annotation[] annotations) {
		if (annotations != null) {
			for (Annotation annotation : annotations) {
				// The first RegExFlags annotation found decides the flags.
				if (annotation.annotationType() == RegExFlags.class) {
					return ((RegExFlags) annotation).value();
				}
			}
		}
		return 0;
	}

	private static class CollectionMapTypeModifierModule extends SimpleModule {

		private static final long serialVersionUID = 1L;

		@Override
		public void setupModule(SetupContext context) {
			super.setupModule(context);

			// The type modifier is applied to the types this mapper's type factory constructs,
			// which is how the resolver sees the rewritten map type.
			context.addTypeModifier(new CollectionMapTypeModifier());
		}

		private static class CollectionMapTypeModifier extends TypeModifier {
			@Override
			public JavaType modifyType(JavaType type, Type jdkType, TypeBindings bindings, TypeFactory typeFactory) {
				Class<?> raw = type.getRawClass();
				// Covers CollectionMap and its subclasses: CollectionMap<String, Integer> becomes
				// HashMap<String, Integer[]>, so the schema shows an object whose values are
				// arrays. Missing type parameters become the unknown type.
				if (CollectionMap.class.isAssignableFrom(raw)) {
					return typeFactory
							.constructMapType(HashMap.class, type.containedTypeOrUnknown(0),
									ArrayType.construct(type.containedTypeOrUnknown(1), bindings));

				}
				// Every other type passes through unchanged.
				return type;
			}
		}

	}

}
