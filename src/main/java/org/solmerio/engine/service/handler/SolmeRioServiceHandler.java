package org.solmerio.engine.service.handler;

import com.melnevo.core.rest.EHttpMethod;
import com.melnevo.index.utils.EMimeType;
import com.melnevo.service.framework.IMelnevoServiceInfo;
import com.melnevo.service.framework.authentication.RequiresNoLogin;

import io.swagger.v3.oas.annotations.Hidden;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Request;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriInfo;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.ServiceRegistry;
import org.solmerio.engine.service.base.ASolmeRioAnonymousService;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.core.ISolmeRioService;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.PreconditionFailedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Serves the services of the older service framework ({@link ISolmeRioService}, listed by the
 * {@link ServiceRegistry}): global services under {@code [service-id][target]}, project services under
 * {@code p/[project-id]/[service-id][target]}. Only requests that no other resource takes reach it. The service whose
 * id is the longest prefix of the path answers; the rest of the path (without a leading slash) is the target of its
 * {@link HttpQuery}. A login is needed unless the service is marked {@link ASolmeRioAnonymousService}
 * ({@link SolmeRioServiceAuthenticationFeature}); the services check the permissions themselves. Paths below
 * {@code api/} belong to the REST API and are left to it.
 */
@Path("")
@Hidden
public class SolmeRioServiceHandler {

	/** Information and storage access for the current request. */
	@Context
	private IMelnevoServiceInfo serviceInfo;

	/** Creates the service instances with their request context injected. */
	@Context
	private ResourceContext resourceContext;

	/** The request. */
	@Context
	private Request request;

	/** The URI of the request. */
	@Context
	private UriInfo uriInfo;

	/** The headers of the request. */
	@Context
	private HttpHeaders headers;

	/** Serves a GET request to a project service. */
	@GET
	@Path("p/{project}/{path: .+}")
	@RequiresNoLogin
	public Response getProjectService(@PathParam("path") String path) throws StorageException {
		return dispatch(ServiceRegistry.getInstance().getProjectServices(), path, null);
	}

	/** Serves a POST request to a project service. */
	@POST
	@Path("p/{project}/{path: .+}")
	@RequiresNoLogin
	public Response postProjectService(@PathParam("path") String path, String content) throws StorageException {
		return dispatch(ServiceRegistry.getInstance().getProjectServices(), path, content);
	}

	/** Serves a PUT request to a project service. */
	@PUT
	@Path("p/{project}/{path: .+}")
	@RequiresNoLogin
	public Response putProjectService(@PathParam("path") String path, String content) throws StorageException {
		return dispatch(ServiceRegistry.getInstance().getProjectServices(), path, content);
	}

	/** Serves a DELETE request to a project service. */
	@DELETE
	@Path("p/{project}/{path: .+}")
	@RequiresNoLogin
	public Response deleteProjectService(@PathParam("path") String path) throws StorageException {
		return dispatch(ServiceRegistry.getInstance().getProjectServices(), path, null);
	}

	/** Serves a GET request to a global service. */
	@GET
	@Path("{path: (?!api/).+}")
	@RequiresNoLogin
	public Response getGlobalService(@PathParam("path") String path) throws StorageException {
		return dispatch(ServiceRegistry.getInstance().getGlobalServices(), path, null);
	}

	/** Serves a POST request to a global service. */
	@POST
	@Path("{path: (?!api/).+}")
	@RequiresNoLogin
	public Response postGlobalService(@PathParam("path") String path, String content) throws StorageException {
		return dispatch(ServiceRegistry.getInstance().getGlobalServices(), path, content);
	}

	/** Serves a POST request with a multi-part form (e.g. uploaded files) to a global service. */
	@POST
	@Path("{path: (?!api/).+}")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@RequiresNoLogin
	public Response postGlobalServiceForm(@PathParam("path") String path, FormDataMultiPart form)
			throws StorageException {
		Map<String, List<LazyMultiPartContent>> parts = new HashMap<>();
		form.getFields().forEach((name, fields) -> parts.put(name, CollectionUtils.map(fields,
				field -> new LazyMultiPartContent(() -> field.getValueAs(InputStream.class)))));
		return dispatch(ServiceRegistry.getInstance().getGlobalServices(), path, null, parts);
	}

	/** Serves a PUT request to a global service. */
	@PUT
	@Path("{path: (?!api/).+}")
	@RequiresNoLogin
	public Response putGlobalService(@PathParam("path") String path, String content) throws StorageException {
		return dispatch(ServiceRegistry.getInstance().getGlobalServices(), path, content);
	}

	/** Serves a DELETE request to a global service. */
	@DELETE
	@Path("{path: (?!api/).+}")
	@RequiresNoLogin
	public Response deleteGlobalService(@PathParam("path") String path) throws StorageException {
		return dispatch(ServiceRegistry.getInstance().getGlobalServices(), path, null);
	}

	/** Returns the service that answers a request to the given URI, {@code null} if none does. */
	static @Nullable Class<? extends ISolmeRioService> getService(UriInfo uriInfo) {
		ServiceRegistry registry = ServiceRegistry.getInstance();
		PairList<String, Class<? extends ISolmeRioService>> services = uriInfo.getPathParameters()
				.containsKey("project") ? registry.getProjectServices() : registry.getGlobalServices();
		int match = findService(services, uriInfo.getPathParameters().getFirst("path"));
		return match < 0 ? null : services.getSecond(match);
	}

	/** Returns the index of the service whose id is the longest prefix of the path, -1 if there is none. */
	private static int findService(PairList<String, Class<? extends ISolmeRioService>> services, String path) {
		int match = -1;
		for (int i = 0; i < services.size(); i++) {
			String id = services.getFirst(i);
			if (path.startsWith(id) && (match < 0 || id.length() > services.getFirst(match).length())) {
				match = i;
			}
		}
		return match;
	}

	/** Lets the service whose id is the longest prefix of the path answer the request. */
	private Response dispatch(PairList<String, Class<? extends ISolmeRioService>> services, String path,
			@Nullable String content) throws StorageException {
		return dispatch(services, path, content, Map.of());
	}

	/** Lets the service whose id is the longest prefix of the path answer the request with the given form parts. */
	private Response dispatch(PairList<String, Class<? extends ISolmeRioService>> services, String path,
			@Nullable String content, Map<String, List<LazyMultiPartContent>> parts) throws StorageException {
		int match = findService(services, path);
		if (match < 0) {
			throw new WebApplicationException("No service at " + path, Response.Status.NOT_FOUND);
		}
		ISolmeRioService service = resourceContext.getResource(services.getSecond(match));
		service.init(serviceInfo);
		String target = StringUtils.stripPrefix(path.substring(services.getFirst(match).length()), "/");
		Map<String, String[]> parameters = new HashMap<>();
		uriInfo.getQueryParameters().forEach((name, values) -> parameters.put(name, values.toArray(String[]::new)));
		List<EMimeType> acceptedTypes = new ArrayList<>();
		for (MediaType accepted : headers.getAcceptableMediaTypes()) {
			EMimeType type = toMimeType(accepted);
			if (type != null) {
				acceptedTypes.add(type);
			}
		}
		HttpQuery query = new HttpQuery(EHttpMethod.valueOf(request.getMethod()), target, parameters,
				Objects.requireNonNullElse(content, ""), toMimeType(headers.getMediaType()), acceptedTypes, parts);
		HttpResult result;
		try {
			result = service.process(query);
		} catch (ServiceException e) {
			throw new WebApplicationException(e.getMessage(), e, getStatus(e));
		}
		Response.ResponseBuilder response = Response.status(result.getStatusCode())
				.type(result.getMimeType().getType()).entity(result.getContent());
		result.getHeaders().forEach(response::header);
		return response.build();
	}

	/** Returns the MIME type of the given media type (without its parameters), {@code null} if there is none. */
	private static @Nullable EMimeType toMimeType(@Nullable MediaType mediaType) {
		if (mediaType == null) {
			return null;
		}
		for (EMimeType type : EMimeType.values()) {
			if (type.getType().equalsIgnoreCase(mediaType.getType() + "/" + mediaType.getSubtype())) {
				return type;
			}
		}
		return null;
	}

	/** Returns the HTTP status that answers a request that failed with the given exception. */
	public static Response.Status getStatus(ServiceException e) {
		return switch (e) {
			case BadRequestException badRequest -> Response.Status.BAD_REQUEST;
			case MethodNotSupportedException notSupported -> Response.Status.METHOD_NOT_ALLOWED;
			case ServiceNotFoundException notFound -> Response.Status.NOT_FOUND;
			case PreconditionFailedException failed -> Response.Status.PRECONDITION_FAILED;
			case UnauthorizedException unauthorized -> Response.Status.FORBIDDEN;
			default -> Response.Status.INTERNAL_SERVER_ERROR;
		};
	}
}
