/*
 * Serves an OpenAPI definition of the JAX-RS application as JSON or YAML, chosen by the path
 * suffix. Each request builds a fresh OpenApiContext from the injected servlet config and
 * Application. That context uses a reader that either keeps every non-hidden operation or only
 * public ones. The model it reads is then given a title, version, basic-auth security and a server
 * URL before being serialized. A static initializer reconfigures swagger's shared Json mapper at
 * class load, so private fields (minus one leading underscore) become properties.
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

import jakarta.servlet.ServletConfig;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Application;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Collections;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.ui.documentation.CustomModelConverter;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Provides descriptions of all currently available services in the OpenAPI 3
 * (formerly known as Swagger) specification.
 */
@Path("openapi.{type:json|yaml}")
public class OpenApiService extends ApiBase {

	static {
		// Runs once when the class loads and changes the static mapper returned by Json.mapper(),
		// so every use of that mapper in the process sees the new settings, not just this service.
		allowPrivateBeanParamFields();
	}

	/** The servlet configuration. Automatically injected. */
	@Context
	private ServletConfig config;

	/** The {@link Application} object. Automatically injected. */
	@Context
	private Application app;

	/** Loads the documentation for the whole REST interface in JSON or YAML format. */
	@GET
	@Produces({ MediaType.APPLICATION_JSON, "application/yaml" })
	@Operation(summary = "Get OpenAPI definition", description = "Returns an OpenAPI (formerly known as Swagger) definition for all available services.", tags = {
			"API" })
	@RequiresNoPermission
	public Response getOpenApi(@PathParam("type") String type,
			@Parameter(description = "Whether to include non-public API services.") @QueryParam("includeInternal") @DefaultValue("false") boolean includeInternal)
			throws Exception {
		// Each call builds and initializes a new context before reading. A null model means
		// nothing could be produced, which is reported as 404.
		OpenAPI openApi = getOpenApiContext(includeInternal).read();
		if (openApi == null) {
			throw new NotFoundException();
		}

		String version = EMelnevoVersion.CURRENT_VERSION.toString();
		// The full version is shown unless the toggle is on and the caller may not view system
		// status; only then is the patch part hidden.
		if (EFeatureToggle.DISABLE_VERSION_DISPLAY.isEnabled() && !getPermissions().mayViewSystemStatus()) {
			version = EMelnevoVersion.CURRENT_VERSION.toStringHiddenPatch();
		}

		// Replaces whatever Info the reader produced.
		openApi.info(new Info().title("Melnevo REST API")
				.version(version));

		SecurityScheme basicAuthSecurityScheme = new SecurityScheme();
		basicAuthSecurityScheme.setType(SecurityScheme.Type.HTTP);
		basicAuthSecurityScheme.setScheme("basic");
		basicAuthSecurityScheme.setDescription("Basic authentication with username and access token");
		// Registered under the same name that the requirement below refers to; the two strings
		// must stay equal.
		openApi.getComponents()
				.addSecuritySchemes("basicAuth", basicAuthSecurityScheme);

		SecurityRequirement securityRequirement = new SecurityRequirement();
		securityRequirement.addList("basicAuth");
		// Setting top-level security applies basic auth to every operation, replacing any previous
		// top-level list.
		openApi.security(Collections.singletonList(securityRequirement));

		// A server is added only when the reader set none, so servers already present in the model
		// win.
		if (openApi.getServers() == null) {
			// Use the configured base URL as server, falling back to the URL prefix
			openApi.addServersItem(getServerConfiguration());
		}

		// The path template admits only "json" or "yaml", matched case-insensitively here. Any
		// other value, including empty, falls through to JSON. YAML is returned as a string
		// entity, while JSON is returned as bytes.
		if (!StringUtils.isEmpty(type) && type.trim()
				.equalsIgnoreCase("yaml")) {
			return Response.ok()
					.entity(Yaml.pretty(openApi))
					.type("application/yaml")
					.build();
		} else {
			return Response.ok(StringUtils.stringToBytes(Json.pretty(openApi)))
					.type(MediaType.APPLICATION_JSON_TYPE)
					.build();
		}
	}

	/**
	 * Reads the base URL option from global storage, which may throw StorageException.
	 */
	private Server getServerConfiguration() throws StorageException {
		// The configured base URL takes precedence. Without one, the URL prefix is used and made
		// absolute, e.g. "melnevo" becomes "/melnevo".
		if (BaseUrlOption.getBaseUrl(super.getGlobalStorageSystem()) != null) {
			return new Server().url(BaseUrlOption.getBaseUrl(super.getGlobalStorageSystem()));
		} else {
			String urlPrefix = serviceInfo.getServerConfiguration()
					.getUrlPrefix();
			return new Server().url(StringUtils.ensureStartsWith(urlPrefix, "/"));
		}
	}

	private OpenApiContext getOpenApiContext(boolean includeInternal) throws OpenApiConfigurationException {
		SwaggerConfiguration apiConfiguration = new SwaggerConfiguration();
		apiConfiguration.setPrettyPrint(true);

		JaxrsOpenApiContextBuilder<?> contextBuilder = new JaxrsOpenApiContextBuilder<>();
		// The flag is appended to the servlet's context id, e.g. "ctx" becomes "ctxtrue" or
		// "ctxfalse", so the public and internal variants get distinct ids.
		contextBuilder.setCtxId(ServletConfigContextUtils.getContextIdFromServletConfig(config) + includeInternal);
		contextBuilder.setServletConfig(config);
		contextBuilder.setApplication(app);
		contextBuilder.setOpenApiConfiguration(apiConfiguration);

		// Built without initializing so the reader and model converters can be set first. The
		// init() call afterwards applies them; reversing the order would initialize with defaults.
		OpenApiContext context = contextBuilder.buildContext(false);
		context.setOpenApiReader(getReader(includeInternal));
		context.setModelConverters(Collections.singleton(new CustomModelConverter()));
		context.init();
		return context;
	}

	/**
	 * true yields the plain ApiReader; false yields PublicApiReader, which also filters to public
	 * operations and adds version prefixes.
	 */
	private static ApiReader getReader(boolean includeInternal) {
		if (includeInternal) {
			return new ApiReader();
		} else {
			return new PublicApiReader();
		}
	}

	/**
	 * Allows using private fields for "BeanParam" parameters. This is done by allowing any field to be used as a
	 * property and additionally stripping leading underscores from field names.
	 */
	private static void allowPrivateBeanParamFields() {
		// All accessors are first hidden, then fields of any visibility are exposed. The result is
		// that properties come only from fields, named by the strategy below.
		Json.mapper()
				.setPropertyNamingStrategy(new NoUnderscoreNamingStrategy())
				.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
				.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
	}

	/**
	 * Maps a field name to a property name by dropping one leading underscore: "_name" becomes
	 * "name", "__x" becomes "_x", and "name" stays unchanged.
	 */
	private static class NoUnderscoreNamingStrategy extends PropertyNamingStrategies.NamingBase {

		private static final long serialVersionUID = 1L;

		@Override
		public String translate(String input) {
			String result = input;
			if (input.startsWith("_")) {
				result = result.substring(1);
			}
			return result;
		}

	}

}
