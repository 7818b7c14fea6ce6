/*
 * Serves the REST API's OpenAPI description as JSON or YAML, chosen by the extension in the
 * request path. getOpenApi reads the description stream and parses it with the YAML mapper into a
 * tree it can change. It adds a servers entry when the tree has none, then writes the tree with
 * the pretty-printing JSON writer or back through the YAML mapper. The static mapper and writer
 * are shared by all requests.
 */
package com.melnevo.ui.documentation;

import com.melnevo.core.rest.MoreMediaTypes;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.InputStream;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.string.StringUtils;

import tools.jackson.core.util.DefaultPrettyPrinter;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.ObjectWriter;
import tools.jackson.databind.node.ObjectNode;
import tools.jackson.dataformat.yaml.YAMLMapper;

/**
 * Serves the OpenAPI specifications of Melnevo's REST API
 */
@Path("openapi.{type:json|yaml}")
public class OpenApiService extends ApiBase {

	/**
	 * Top-level key that injectDefaultServer checks for and fills.
	 */
	private static final String SERVERS_PROPERTY = "servers";

	/**
	 * Used both to parse the stored description and to write YAML responses, so reading and
	 * writing go through the factory from OpenApiYamlFormat.createYamlFactory.
	 */
	private static final ObjectMapper YAML_MAPPER = YAMLMapper.builder(OpenApiYamlFormat.createYamlFactory()).build();
	private static final ObjectWriter JSON_WRITER = JsonUtils.getJsonMapper().writer()
			.with(new DefaultPrettyPrinter());

	/** Gets the swagger specification */
	@GET
	@Produces({
			"application/json",
			"application/yaml"
	})
	@Operation(summary = "Get OpenAPI definition", description = "Returns an OpenAPI (formerly known as Swagger) definition for all available services.", tags = "API", responses = {
			@ApiResponse(description = "The OpenAPI specification", content = @Content(schema = @Schema(implementation = Object.class))) })
	@ApiResponse(content = @Content(schema = @Schema(implementation = Object.class)), description = "default response")
	@RequiresNoPermission
	public Response getOpenApi(
			@PathParam("type") String type,
			@Parameter(description = "Whether to include non-public API services.") @QueryParam("include-internal") boolean includeInternal)
			throws Exception {

		// The description of the served services; with include-internal, it also holds the non-public ones.
		InputStream openapiAsStream = OpenApiDescriptions.read(includeInternal);

		// The cast needs the document's root to be a mapping, because injectDefaultServer adds
		// keys to an ObjectNode.
		ObjectNode openApi = (ObjectNode) YAML_MAPPER.readTree(openapiAsStream);

		injectDefaultServer(openApi);

		// Any value other than "yaml" gives JSON; case and surrounding spaces are ignored, so "
		// YAML" still gives YAML.
		if (StringUtils.isEmpty(type) || !type.trim().equalsIgnoreCase("yaml")) {
			return Response.ok(JSON_WRITER.writeValueAsBytes(openApi)).type(MediaType.APPLICATION_JSON_TYPE).build();
		} else {
			return Response.ok().entity(YAML_MAPPER.writeValueAsString(openApi))
					.type(MoreMediaTypes.APPLICATION_YAML_TYPE).build();
		}
	}

	/** Sets the correct server url in the OpenAPI (swagger) specification */
	private void injectDefaultServer(ObjectNode openApi) {
		// An existing servers entry is kept as it is; otherwise a single server is added whose url
		// is the current request's base URI.
		if (openApi.has(SERVERS_PROPERTY)) {
			// already present
			return;
		}

		// configure default location as specified in the documentation
		openApi.putArray(SERVERS_PROPERTY).addObject().put("url", serviceInfo.getRequestBaseUri().toString());
	}
}
