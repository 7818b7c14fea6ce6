/*
 * Serves the REST API's OpenAPI definition as JSON or YAML, with the path suffix choosing the
 * format. Each request builds a new Swagger context, keyed by the servlet's context id plus the
 * includeInternal flag. It reads the JAX-RS application with either a full or a public-only
 * reader. It then adds a title and version, a global HTTP basic security scheme, and a server URL
 * when none is present. A static initializer reconfigures the shared Swagger Json mapper once, at
 * class load, so that it uses private fields and strips a leading underscore from their names.
 */
package org.solmerio.engine.service.api.doc;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.options.BaseUrlOption;

import io.swagger.v3.core.util.Json;
import io.swagger.v3.core.util.Yaml;
import io.swagger.v3.jaxrs2.integration.JaxrsOpenApiContextBuilder;
import io.swagger.v3.jaxrs2.integration.ServletConfigContextUtils;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.integration.OpenApiConfigurationException;
import io.swagger.v3.oas.integration.SwaggerConfiguration;
import io.swagger.v3.oas.integration.api.OpenApiContext;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.info.Info;
import io.swagger.v3.oas.models.security.SecurityRequirement;
import io.swagger.v3.oas.models.security.SecurityScheme;
import io.swagger.v3.oas.models.servers.Server;

import java.util.Collections;

import javax.servlet.ServletConfig;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authentication.RequiresNoLogin;
import com.melnevo.ui.documentation.CustomModelConverter;
import org.solmerio.lib.commons.string.StringUtils;

/** Returns an OpenAPI definition for all available services. */
@Path("openapi.{type:json|yaml}")
public class MelnevoApiResource extends ApiBase {

	static {
		// Runs at class load, before any request serializes a definition, so every later
		// Json.pretty call in the process sees the adjusted mapper.
		allowPrivateBeanParamFields();
	}

	/**
	 * Injected by JAX-RS: the servlet config supplies the context id, and the application lists
	 * the resources the reader scans.
	 */
	@Context
	private ServletConfig config;

	@Context
	private Application app;

	/** Returns an OpenAPI definition for all available services. */
	@GET
	@Produces({
			"application/json",
			"application/yaml"
	})
	@RequiresNoLogin
	@Operation(summary = "Get OpenAPI definition", description = "Returns an OpenAPI (formerly known as Swagger) definition for all available services.", tags = {
			"API" })
	public Response getOpenApi(@PathParam("type") String type,
			@Parameter(description = "Whether to include non-public API services.") @QueryParam("includeInternal") @DefaultValue("false") boolean includeInternal) throws Exception {
		// A null definition is reported to the caller as 404.
		OpenAPI openApi = getOpenApiContext(includeInternal).read();

		if (openApi == null) {
			throw new NotFoundException();
		}

		openApi.info(new Info().title("Melnevo REST API").version(EMelnevoVersion.CURRENT_VERSION.toString()));

		// Add basic authentication support
		SecurityScheme basicAuthSecurityScheme = new SecurityScheme();
		basicAuthSecurityScheme.setType(SecurityScheme.Type.HTTP);
		basicAuthSecurityScheme.setScheme("basic");
		basicAuthSecurityScheme.setDescription("Basic authentication with username and access token");
		openApi.getComponents().addSecuritySchemes("basicAuth", basicAuthSecurityScheme);

		SecurityRequirement securityRequirement = new SecurityRequirement();
		securityRequirement.addList("basicAuth");
		// Setting the requirement at the top level applies basic auth to every operation that does
		// not declare its own.
		openApi.security(Collections.singletonList(securityRequirement));

		// A server list already produced by the reader is kept; one server is added only when the
		// list is absent.
		if (openApi.getServers() == null) {
			openApi.addServersItem(getServerConfiguration());
		}

		// The path template admits only json or yaml, so anything other than a trimmed,
		// case-insensitive yaml falls back to JSON; openapi.yaml yields YAML and openapi.json
		// yields JSON.
		if (!StringUtils.isEmpty(type) && type.trim().equalsIgnoreCase("yaml")) {
			return Response.ok().entity(Yaml.pretty(openApi))
					.type("application/yaml").build();
		} else {
			return Response.ok(StringUtils.stringToBytes(Json.pretty(openApi))).type(MediaType.APPLICATION_JSON_TYPE)
					.build();
		}
	}

	private Server getServerConfiguration() throws StorageException {
		// A configured base URL takes precedence; otherwise the server's URL prefix is used as a
		// relative URL, made to start with a slash.
		if (BaseUrlOption.getBaseUrl(getGlobalStorageSystem()) != null) {
			return new Server().url(BaseUrlOption.getBaseUrl(getGlobalStorageSystem()));
		} else {
			String urlPrefix = getServiceInfo().getServerConfiguration().getUrlPrefix();
			return new Server().url(StringUtils.ensureStartsWith(urlPrefix, "/"));
		}
	}

	private OpenApiContext getOpenApiContext(boolean includeInternal) throws OpenApiConfigurationException {
		SwaggerConfiguration apiConfiguration = new SwaggerConfiguration();
		apiConfiguration.setPrettyPrint(true);

		JaxrsOpenApiContextBuilder contextBuilder = new JaxrsOpenApiContextBuilder();
		// Appending the boolean gives each flag its own id, so an id "X" becomes "Xtrue" or
		// "Xfalse" and public and internal definitions never share a context.
		contextBuilder.setCtxId(ServletConfigContextUtils.getContextIdFromServletConfig(config) + includeInternal);
		contextBuilder.setServletConfig(config);
		contextBuilder.setApplication(app);
		contextBuilder.setOpenApiConfiguration(apiConfiguration);

		// Init is deferred so that the reader and model converters set below are in place before
		// init runs.
		OpenApiContext context = contextBuilder.buildContext(false);
		context.setOpenApiReader(getReader(includeInternal));
		context.setModelConverters(Collections.singleton(new CustomModelConverter()));
		context.init();
		return context;
	}

	/** Get the appropriate reader depending on the internal API flag */
	private static ApiReader getReader(boolean includeInternal) {
		if (includeInternal) {
			return new ApiReader();
		} else {
			return new PublicApiReader();
		}
	}

	/**
	 * Fields within {@link BeanParam} objects are private. However, the
	 * default Swagger for objects does not allow for non-public getters /
	 * setters. Hence, we have to change the default settings to allow
	 * serialization and deserialization of private fields.
	 * <p>
	 * 
	 * The property naming strategy defined {{@link NoUnderscoreNamingStrategy}
	 * ensures that just the underscores are left out. Otherwise, the
	 * serialization and deserialization to retrieve and display the OpenAPI spec would
	 * not work.
	 */
	private static void allowPrivateBeanParamFields() {
		// Disabling every accessor and then allowing fields of any visibility makes the mapper
		// serialize fields only, including private ones, and ignore getters and setters.
		Json.mapper().setPropertyNamingStrategy(new NoUnderscoreNamingStrategy())
				.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
				.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
	}

	/** Ensures (de-)serialization and JAX-RS annotations to work properly */
	private static class NoUnderscoreNamingStrategy extends PropertyNamingStrategies.NamingBase {

		/** Version id. */
		private static final long serialVersionUID = 1L;

		@Override
		public String translate(String input) {
			String result = input;
			// Only one leading underscore is removed: "_name" becomes "name", "__x" becomes "_x",
			// and names without one pass through unchanged.
			if(input.startsWith("_")) {
				result = result.substring(1);
			}
			return result;
		}
	}
}
