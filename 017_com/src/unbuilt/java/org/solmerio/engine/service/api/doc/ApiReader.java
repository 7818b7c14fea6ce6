/*
 * Extends the Swagger JAX-RS reader so that the generated OpenAPI document follows the service
 * framework's conventions. For each resource method, parseMethod fills in default produced and
 * consumed media types from VersionRoutingHandler before delegating. It then adds an implicit
 * project path parameter, appends public-API and permission text to the description, and adds a
 * default response plus 401, 403 and 404 responses chosen from the authorization annotations.
 * processRequestBody rebuilds the request body content from the effective consumed types. After
 * every class is read, read runs postProcessOpenApi, which removes project path parameters that
 * appear more than once.
 */
package org.solmerio.engine.service.api.doc;

import com.fasterxml.jackson.annotation.JsonView;
import com.fasterxml.jackson.databind.introspect.AnnotatedMethod;
import com.melnevo.core.migration.EMelnevoVersion;

import io.swagger.v3.core.converter.AnnotatedType;
import io.swagger.v3.core.converter.ModelConverters;
import io.swagger.v3.core.converter.ResolvedSchema;
import io.swagger.v3.core.util.AnnotationsUtils;
import io.swagger.v3.core.util.PathUtils;
import io.swagger.v3.core.util.ReflectionUtils;
import io.swagger.v3.jaxrs2.Reader;
import io.swagger.v3.jaxrs2.util.ReaderUtils;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.models.ExternalDocumentation;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.media.BooleanSchema;
import io.swagger.v3.oas.models.media.Content;
import io.swagger.v3.oas.models.media.Encoding;
import io.swagger.v3.oas.models.media.IntegerSchema;
import io.swagger.v3.oas.models.media.MediaType;
import io.swagger.v3.oas.models.media.NumberSchema;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.media.StringSchema;
import io.swagger.v3.oas.models.parameters.Parameter;
import io.swagger.v3.oas.models.parameters.RequestBody;
import io.swagger.v3.oas.models.responses.ApiResponses;
import io.swagger.v3.oas.models.security.SecurityRequirement;
import io.swagger.v3.oas.models.servers.Server;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import com.melnevo.service.framework.authentication.RequiresNoLogin;
import com.melnevo.service.framework.authorization.RequiresBasicPermission;
import com.melnevo.service.framework.authorization.RequiresComplexPermission;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.authorization.RequiresUserPermission;
import com.melnevo.service.framework.util.ServiceAnnotationUtils;
import com.melnevo.service.framework.versioning.PublicApi;
import com.melnevo.service.framework.impl.versioning.VersionRoutingHandler;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** {@link Reader} for creating an {@link OpenAPI}. */
public class ApiReader extends Reader {

	/** Primitive classes, e.g., String and Integer, that do not configure a content type. */
	private static final Set<Class<?>> PRIMITIVE_SCHEMA_CLASSES = new HashSet<>(
			Arrays.asList(StringSchema.class, IntegerSchema.class, NumberSchema.class, BooleanSchema.class));

	/** The type of a URL path parameter in the swagger specification. */
	private static final String PATH_PARAM_TYPE = "path";

	/** {@inheritDoc} */
	@Override
	public OpenAPI read(Set<Class<?>> classes) {
		// The base reader builds every path and operation first, so the post-processing below sees
		// the final parameter lists of all operations.
		OpenAPI openAPI = super.read(classes);
		// This step must run after the full read, because the duplicates it removes come from both
		// the base reader and appendImplicitProjectPathParam.
		postProcessOpenApi(openAPI);
		return openAPI;
	}

	@Override
	protected boolean isOperationHidden(Method method) {
		// Anything the base reader already hides, such as operations marked hidden by Swagger
		// annotations, stays hidden.
		if (super.isOperationHidden(method)) {
			return true;
		}
		// Web UI services never appear in the generated document.
		if (ServiceAnnotationUtils.getServiceType(method) == EServiceType.WEB_UI) {
			return true;
		}
		PublicApi publicApiAnnotation = ServiceAnnotationUtils.getMethodOrClassAnnotation(PublicApi.class, method);
		// Methods without a PublicApi annotation on the method or its class are shown.
		if (publicApiAnnotation == null) {
			return false;
		}
		// An annotated operation is shown only when its deprecatedSince equals VERSION_1_0_0; any
		// other value hides it.
		return publicApiAnnotation.deprecatedSince() != EMelnevoVersion.VERSION_1_0_0;
	}

	/**
	 * The annotatedMethod argument is not forwarded, because the base overload called below takes
	 * no such parameter.
	 */
	public Operation parseMethod(Method method, List<Parameter> globalParameters, Produces methodProduces,
								 Produces classProduces, Consumes methodConsumes, Consumes classConsumes, List<SecurityRequirement> classSecurityRequirements, Optional<ExternalDocumentation> classExternalDocs,
								 Set<String> classTags, List<Server> classServers, boolean isSubResource, RequestBody parentRequestBody,
								 ApiResponses parentResponses, JsonView jsonViewAnnotation, ApiResponse[] classResponses,
								 AnnotatedMethod annotatedMethod) {
		// Without an explicit @Produces, the media types the version routing uses by default for
		// this method are wrapped in a synthetic annotation, so the base reader documents the same
		// types.
		if (methodProduces == null) {
			methodProduces = buildProduces(VersionRoutingHandler.getDefaultProducedMediaTypes(method));
		}
		// The consumed types get the same treatment, so request bodies of methods without
		// @Consumes still get a media type.
		if (methodConsumes == null) {
			methodConsumes = buildConsumes(VersionRoutingHandler.getDefaultConsumedMediaTypes(method));
		}

		Operation operation = super.parseMethod(method, globalParameters, methodProduces, classProduces,
				methodConsumes, classConsumes, classSecurityRequirements,
				classExternalDocs, classTags, classServers, isSubResource, parentRequestBody, parentResponses,
				jsonViewAnnotation, classResponses);

		// This may add a second project parameter when the base reader already declared one;
		// postProcessOpenApi later keeps only the first.
		appendImplicitProjectPathParam(method, operation, isSubResource);

		// The public-API text is appended before the permission text, so the description reads:
		// original text, then the since/deprecation sentence, then one line per permission
		// annotation.
		enhanceWithPublicApiInformation(operation, method);
		operation.setDescription(
				StringUtils.emptyIfNull(operation.getDescription()) + getPermissionDescription(method));

		// methodProduces here may be the synthetic default built above, so the default response
		// uses the same media types as the operation.
		appendApiResponses(operation.getResponses(), method, classProduces, methodProduces);
		return operation;
	}

	/** Endpoints that can handle project ids require the {@link ProjectConfigurationUtils#PROJECT_ID_REGEX} but in some cases it might be missing. */
	private static void appendImplicitProjectPathParam(Method method, Operation operation, boolean isSubResource) {
		// The class and method @Path values are combined the same way the base reader does, so the
		// result matches the documented path.
		Path apiPath = ReflectionUtils.getAnnotation(method.getDeclaringClass(), Path.class);
		Path methodPath = ReflectionUtils.getAnnotation(method, Path.class);
		String operationPath = ReaderUtils.getPath(apiPath, methodPath, "", isSubResource);
		Map<String, String> regexMap = new LinkedHashMap<>();
		// parsePath strips regular expressions from path variables into regexMap, so a segment
		// like {project:some-regex} becomes {project} and the contains check below can match it.
		operationPath = PathUtils.parsePath(operationPath, regexMap);
		if (operationPath != null && operationPath.contains("{project}")) {
			Parameter parameter = new Parameter();
			parameter.setIn(PATH_PARAM_TYPE);
			parameter.name("project");
			parameter.description("The project alias or id.");
			// The schema pattern is taken from ProjectConfigurationUtils.PROJECT_ID_REGEX, which
			// limits the values the document allows for the parameter.
			parameter.setSchema(new StringSchema().pattern(ProjectConfigurationUtils.PROJECT_ID_REGEX.pattern()));
			operation.addParametersItem(parameter);
		}
	}

	/**
	 * Appends post-processing logic to the api creation. This ensures that the complete api
	 * information can be used for post-processing.
	 */
	protected void postProcessOpenApi(OpenAPI openAPI) {
		// Every operation of every path is visited, whatever its HTTP method.
		for (PathItem endpointDefinition : openAPI.getPaths().values()) {
			for (Operation operation : endpointDefinition.readOperations()) {
				// Operations without parameters cannot hold duplicates.
				if (operation.getParameters() == null) {
					continue;
				}
				// Matches by location and name only, so a project parameter added by the base
				// reader and the implicit one from appendImplicitProjectPathParam are both caught.
				List<Parameter> projectPathParams = CollectionUtils.filter(operation.getParameters(),
						param -> PATH_PARAM_TYPE.equals(param.getIn()) && "project".equals(param.getName()));

				// With three matches, for example, the second and third are removed through
				// removeAll on the sublist after the first.
				if (projectPathParams.size() >= 2) {
					// only keep the first occurrence
					operation.getParameters().removeAll(projectPathParams.subList(1, projectPathParams.size()));
				}
			}
		}
	}

	/**
	 * Corrects the media type of consumers with a primitive request body. If a primitive is specified, no
	 * media type is specified, a <code>text/plain</code> consumer with the corresponding primitive type is
	 * created. We fix our api manually to maintain our semantics, where primitive types only have a primitive
	 * consumer.
	 */
	@Override
	protected void processRequestBody(Parameter requestBodyParameter, Operation operation,
									  Consumes methodConsumes, Consumes classConsumes, List<Parameter> operationParameters,
									  Annotation[] paramAnnotations, Type type, JsonView jsonViewAnnotation,
									  Map<String, Encoding> encoding) {
		// The effective media types are resolved from the unmodified annotations before
		// delegating, because the content built by the base reader is discarded below.
		Consumes consumesOrDefault = buildConsumes(
				getConsumedMediaTypesOrDefault(requestBodyParameter, methodConsumes, classConsumes));

		super.processRequestBody(requestBodyParameter, operation, methodConsumes, classConsumes, operationParameters,
				paramAnnotations, type, jsonViewAnnotation, encoding);

		// Only a method that has a body parameter gets a rebuilt body; if the base reader created
		// no request body, an empty one is created so that content can be written.
		if (requestBodyParameter != null) {
			if (operation.getRequestBody() == null) {
				operation.requestBody(new RequestBody().content(new Content()));
			}
			Content content = operation.getRequestBody().getContent();
			// Clearing removes whatever media types the base reader derived, so only the resolved
			// consumed types remain.
			content.clear();

			Schema schema = requestBodyParameter.getSchema();
			MediaType mediaType = new MediaType().schema(schema);
			// The same array is passed as class and method values, so one media type entry per
			// consumed type is added, each sharing the body parameter's schema.
			AnnotationsUtils.applyTypes(consumesOrDefault.value(), consumesOrDefault.value(), content, mediaType);
		}

	}

	private static List<jakarta.ws.rs.core.MediaType> getConsumedMediaTypesOrDefault(Parameter requestBodyParameter,
																					 Consumes methodConsumes, Consumes classConsumes) {
		Optional<String[]> mediaTypes = Stream.of(methodConsumes, classConsumes).filter(Objects::nonNull).findFirst()
				.map(Consumes::value);
		if (mediaTypes.isPresent()) {
			return CollectionUtils.map(mediaTypes.get(), jakarta.ws.rs.core.MediaType::valueOf);
		}

		// For example, a String body with no @Consumes resolves to a StringSchema, so it gets the
		// primitive default media types instead of the general defaults.
		if (PRIMITIVE_SCHEMA_CLASSES.contains(requestBodyParameter.getSchema().getClass())) {
			return VersionRoutingHandler.DEFAULT_PRIMITIVE_CONSUMED_MEDIA_TYPES;
		}
		return VersionRoutingHandler.DEFAULT_CONSUMED_MEDIA_TYPES;
	}

	/**
	 * The checks run in order and stop early: RequiresNoLogin adds only the default response, and
	 * RequiresNoPermission adds the default response and 401 but no 403 or 404.
	 */
	private static void appendApiResponses(ApiResponses responses, Method method, Produces classProduces,
										   Produces methodProduces) {
		appendDefaultResponse(responses, method, classProduces, methodProduces);
		if (ReflectionUtils.getAnnotation(method, RequiresNoLogin.class) != null) {
			return;
		}
		// No content is attached, so error responses document only a description.
		responses.addApiResponse("401", response("No authentication header was provided or the credentials were invalid.", null));
		if (ReflectionUtils.getAnnotation(method, RequiresNoPermission.class) != null) {
			return;
		}
		responses.addApiResponse("403", response(
				"The user is authenticated, but does not have the necessary permissions to access the endpoint.",
				null));
		// Both 404 entries use the same key, so when both project and user permission annotations
		// are present, the user description replaces the project one.
		if (ReflectionUtils.getAnnotation(method, RequiresProjectPermission.class) != null) {
			responses.addApiResponse("404", response("The project does not exist.", null));
		}
		if (ReflectionUtils.getAnnotation(method, RequiresUserPermission.class) != null) {
			responses.addApiResponse("404", response("The user does not exist.", null));
		}
	}

	/**
	 * Adds a default response containing the schema of the method's return type, unless a default response
	 * already exists or the return type is ignored.
	 */
	private static void appendDefaultResponse(ApiResponses responses, Method method, Produces classProduces,
											  Produces methodProduces) {
		Type returnType = method.getGenericReturnType();
		// An existing default response, for example one declared through annotations, is kept as
		// it is.
		if (responses.getDefault() != null || isIgnoredClass(method.getReturnType().getName())) {
			return;
		}

		Content content = new Content();
		Schema returnTypeSchema = new Schema();
		// resolveAsRef(true) makes a model return type appear as a reference to a component schema
		// instead of an inline schema.
		ResolvedSchema resolvedSchema = ModelConverters.getInstance()
				.resolveAsResolvedSchema(new AnnotatedType(returnType).resolveAsRef(true));
		// If the converter resolves nothing, the response keeps an empty schema rather than none.
		if (resolvedSchema.schema != null) {
			returnTypeSchema = resolvedSchema.schema;
		}

		MediaType mediaType = new MediaType().schema(returnTypeSchema);

		String[] classProducesAnnotationValue = getProducesAnnotationValue(classProduces);
		String[] methodProducesAnnotationValue = getProducesAnnotationValue(methodProduces);
		// A null @Produces contributes an empty array, so applyTypes relies only on the other
		// value.
		AnnotationsUtils.applyTypes(classProducesAnnotationValue, methodProducesAnnotationValue, content, mediaType);
		responses._default(new io.swagger.v3.oas.models.responses.ApiResponse().description("default response").content(content));
	}

	private static String[] getProducesAnnotationValue(Produces produces) {
		String[] producesAnnotationValue = new String[0];
		if (produces != null) {
			producesAnnotationValue = produces.value();
		}
		return producesAnnotationValue;
	}

	/**
	 * An empty name counts as ignored, so no default response is generated for it.
	 */
	private static boolean isIgnoredClass(String rawClassName) {
		if (StringUtils.isEmpty(rawClassName)) {
			return true;
		}
		// Class.getName of an array type starts with "[", so array return types are skipped.
		boolean ignore = rawClassName.startsWith("[");
		// Raw JAX-RS types, such as a response wrapper, carry no model to describe.
		ignore = ignore || rawClassName.startsWith("jakarta.ws.rs.");
		// The name of the primitive void type is "void", so methods without a return value get no
		// default response.
		ignore = ignore || rawClassName.equalsIgnoreCase("void");
		ignore = ignore || ModelConverters.getInstance().isRegisteredAsSkippedClass(rawClassName);
		return ignore;
	}

	private static io.swagger.v3.oas.models.responses.ApiResponse response(String description, Content content) {
		io.swagger.v3.oas.models.responses.ApiResponse apiResponse = new io.swagger.v3.oas.models.responses.ApiResponse();
		// A null content leaves the response without any content entry.
		if (content != null) {
			apiResponse.setContent(content);
		}
		apiResponse.setDescription(description);
		return apiResponse;
	}

	private Produces buildProduces(List<jakarta.ws.rs.core.MediaType> mediaTypes) {
		return new Produces() {
			@Override
			public Class<? extends Annotation> annotationType() {
				return Produces.class;
			}

			@Override
			public String[] value() {
				return mediaTypes.stream().map(jakarta.ws.rs.core.MediaType::toString).toArray(String[]::new);
			}
		};
	}

	private Consumes buildConsumes(List<jakarta.ws.rs.core.MediaType> mediaTypes) {
		return new Consumes() {
			@Override
			public Class<? extends Annotation> annotationType() {
				return Consumes.class;
			}

			@Override
			public String[] value() {
				return mediaTypes.stream().map(jakarta.ws.rs.core.MediaType::toString).toArray(String[]::new);
			}
		};
	}

	/** Adds the {@link PublicApi} description and deprecation to the {@link Operation}. */
	private static void enhanceWithPublicApiInformation(Operation operation, Method method) {
		// The annotation may be found on the method or on its class.
		PublicApi publicApi = ServiceAnnotationUtils.getMethodOrClassAnnotation(PublicApi.class, method);
		if (publicApi == null) {
			return;
		}
		// The deprecated flag follows ServiceAnnotationUtils.isDeprecated, which also decides
		// whether getPublicApiDescription mentions deprecation, so the flag and the text agree.
		operation.setDeprecated(ServiceAnnotationUtils.isDeprecated(publicApi));
		operation.setDescription(
				StringUtils.emptyIfNull(operation.getDescription()) + getPublicApiDescription(publicApi));
	}

	/**
	 * @param method to generate the permission description from
	 * @return the permission description infos of the service, that is, the authorization annotations retrieved from the method
	 */
	private static String getPermissionDescription(Method method) {
		// Each permission annotation present adds its own line, each starting with a newline; with
		// none present the result is empty. For example, a project permission with two permissions
		// yields "The API requires the user to have A, B permissions on the project."
		String description = getDescription(method, RequiresProjectPermission.class,
				annotation -> "\nThe API requires the user to have " + Arrays.stream(annotation.value())
						.map(p -> p.readableName)
						.collect(Collectors.joining(", ")) + " permissions on the project.");
		description += getDescription(method, RequiresGlobalPermission.class,
				annotation -> "\nThe API requires the user to have " + Arrays.stream(annotation.value())
						.map(p -> p.readableName).collect(Collectors.joining(", ")) + " permissions.");
		// The user permission sentence names the path parameter that identifies the entity.
		description += getDescription(method, RequiresUserPermission.class,
				annotation -> "\nThe API requires the user to have " + Arrays.stream(annotation.value())
						.map(p -> p.readableName)
						.collect(Collectors.joining(", ")) + " permissions on the " + annotation
						.entityPathParameter() + ".");
		// Basic permissions also name the readable scope before the entity path parameter.
		description += getDescription(method, RequiresBasicPermission.class,
				annotation -> "\nThe API requires the user to have " + Arrays.stream(annotation.permissions())
						.map(p -> p.readableName)
						.collect(Collectors.joining(", ")) + " permissions on the " + annotation.scope().readableName
						+ " "
						+ annotation.entityPathParameter() + ".");
		// Complex, no-permission and no-login annotations supply their own description text.
		description += getDescription(method, RequiresComplexPermission.class,
				annotation -> "\n" + annotation.value().getDescription());
		description += getDescription(method, RequiresNoPermission.class,
				annotation -> "\n" + annotation.description());
		description += getDescription(method, RequiresNoLogin.class, annotation -> "\n" + annotation.description());
		return description;
	}

	/**
	 * @return the additional description added by a specific service annotation that can be further specified by
	 * user customized methods
	 */
	private static <A extends Annotation> String getDescription(Method method, Class<A> annotationClass,
																Function<A, String> descriptionProvider) {
		// Returns an empty string when the annotation is absent, so the results can be
		// concatenated unconditionally.
		A permissionAnnotation = ReflectionUtils.getAnnotation(method, annotationClass);
		if (permissionAnnotation == null) {
			return "";
		}
		return descriptionProvider.apply(permissionAnnotation);
	}

	private static String getPublicApiDescription(PublicApi annotation) {
		// The since version is always stated; the deprecation clause is added only when the
		// annotation counts as deprecated, and a single period closes both forms.
		String description = "\nThis service is public API since Melnevo " + annotation.since();
		if (ServiceAnnotationUtils.isDeprecated(annotation)) {
			description +=
					" and has been marked deprecated starting with Melnevo " + annotation.deprecatedSince();
		}
		return description + ".";
	}
}
