package com.melnevo.service.framework.impl.error;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.melnevo.core.utils.HttpRequestUtils;
import com.melnevo.service.framework.authentication.Badge;
import com.melnevo.service.framework.badge.info.InfoBadgeCreator;
import com.melnevo.service.framework.logging.IRequestInfo;
import com.melnevo.service.framework.logging.UncriticalStatusCode;
import com.melnevo.service.framework.util.ServiceAnnotationUtils;

import jakarta.inject.Provider;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.logging.ELogLevel;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.io.EofException;

/**
 * Base class for exception converters. Provides functionality for logging and output building.
 * The log level can be configured per status code with the {@link UncriticalStatusCode} annotation.
 */
public abstract class ExceptionMapperBase<T extends Throwable> implements ExceptionMapper<T> {

	/** The {@link Logger} to use. */
	protected static final Logger LOGGER = LogManager.getLogger();

	/**
	 * List of HTTP families that are to be treated as errors. Exceptions with other statuses (e.g. redirects)
	 * are not logged.
	 */
	public static final ImmutableSet<Response.Status.Family> ERROR_STATUS_FAMILIES = Sets.immutableEnumSet(
			Response.Status.Family.CLIENT_ERROR, Response.Status.Family.SERVER_ERROR);

	/**
	 * Media type parameter that marks a plain text body as an error page;
	 * GenericExceptionMessageBodyReader checks for it when reading responses.
	 */
	public static final String EXCEPTIONAL_PARAMETER = "exceptional";
	private static final MediaType TEXT_PLAIN_EXCEPTION_TYPE =
			new MediaType(MediaType.TEXT_PLAIN_TYPE.getType(), MediaType.TEXT_PLAIN_TYPE.getSubtype(), Map.ofEntries(
					Map.entry(EXCEPTIONAL_PARAMETER, "true")
			));


	@Context
	protected Provider<ContainerRequestContext> requestProvider;

	@Context
	protected Provider<ResourceInfo> resourceInfoProvider;

	@Context
	protected Provider<IRequestInfo> requestInfoProvider;

	/**
	 * Creates a new {@link Response} objects with the given {@link Response.StatusType code} and {@link Exception}.
	 */
	protected Response buildResponse(Response.Status httpStatusCode, T e) {
		// Resolved per call, because the mapper instance outlives a single request.
		ContainerRequestContext requestContext = requestProvider.get();
		Method resourceMethod = resourceInfoProvider.get().getResourceMethod();
		return buildResponse(requestContext, resourceMethod, httpStatusCode, e);
	}

	/**
	 * Order matters: an HTML 404 page wins over a badge, and a badge wins over the plain text
	 * error page.
	 */
	public static <T extends Throwable> Response buildResponse(ContainerRequestContext requestContext, Method resourceMethod, Response.Status httpStatusCode, T e) {
		Response.ResponseBuilder errorResponse = Response.status(httpStatusCode);
		Optional<Badge> badge = Optional.empty();
		// The resource method is null when no resource matched, and then no badge applies.
		if (resourceMethod != null) {
			badge = ServiceAnnotationUtils.getMethodAnnotation(Badge.class, resourceMethod);
		}
		// For 404 errors on HTML requests, send an HTML error page
		if (httpStatusCode == Response.Status.NOT_FOUND && HttpRequestUtils.isHtmlRequest(requestContext)) {
			errorResponse.type(MediaType.TEXT_HTML_TYPE)
					.entity(HttpRequestUtils.getHttp404ErrorPageHtml(requestContext));
		} else if (badge.isPresent()) {
			// Endpoints annotated with Badge return an SVG image with the error status, so the
			// caller still gets an image.
			return buildBadgeResponse(httpStatusCode, e);
		} else {
			errorResponse.type(TEXT_PLAIN_EXCEPTION_TYPE)
					.entity(HttpRequestUtils.getHttpExceptionPage(requestContext, httpStatusCode, e));
		}
		return errorResponse.build();
	}

	private static <T extends Throwable> Response buildBadgeResponse(
			Response.Status httpStatusCode, T e) {
		byte[] badge;
		if (httpStatusCode == Response.Status.UNAUTHORIZED) {
			badge = InfoBadgeCreator.createUnauthorizedBadge();
		} else if (httpStatusCode == Response.Status.FORBIDDEN) {
			badge = InfoBadgeCreator.createInsufficientRightsBadge();
		} else if (HttpRequestUtils.shouldHideServerErrorDetails(httpStatusCode)) {
			badge = InfoBadgeCreator.createErrorBadgeWithMessage(
					httpStatusCode.getStatusCode() + " " + httpStatusCode.getReasonPhrase());
		} else {
			badge = InfoBadgeCreator.createErrorBadgeWithMessage(e.getMessage());
		}
		return Response.status(httpStatusCode).type("image/svg+xml").entity(badge).build();
	}

	/**
	 * Logs a given {@link Exception}.
	 */
	protected void logException(Exception e, Response.Status status) {
		// Skipped for HEAD 404s, for client disconnects and for non-error statuses such as
		// redirects.
		if (shouldSkipLoggingException(e, status)) {
			return;
		}
		List<UncriticalStatusCode> uncriticalStatusCodes =
				ServiceAnnotationUtils.getMethodAnnotations(resourceInfoProvider.get(), UncriticalStatusCode.class);
		// The first UncriticalStatusCode on the resource method matching this status sets the
		// level; otherwise ERROR is used.
		ELogLevel logLevel = uncriticalStatusCodes.stream().filter(uncriticalStatusCode -> uncriticalStatusCode.value() == status)
				.findFirst().map(UncriticalStatusCode::logLevel).orElse(ELogLevel.ERROR);
		LOGGER.log(logLevel.getLog4JLevel(), getLogMessage(status, e), e);
	}

	/**
	 * Checks if the exception e should be logged.
	 * Based on the status of the exception.
	 *
	 * @param e      The exception to check.
	 * @param status The status of an exception e.
	 * @return True if logging should be skipped, false if the exception should be logged.
	 */
	private boolean shouldSkipLoggingException(Exception e, Response.Status status) {
		if (getRequestHttpMethod() == HttpMethod.HEAD && status == Response.Status.NOT_FOUND){
			return true;
		}
		if (e instanceof EofException) {
			return true;
		}
		return !ERROR_STATUS_FAMILIES.contains(status.getFamily());
	}

	private HttpMethod getRequestHttpMethod() {
		return HttpMethod.fromString(requestInfoProvider.get().httpMethod().name());
	}
	private static String getLogMessage(Response.Status status, Exception e) {
		return "Status " + status.getStatusCode() + " " + status.getReasonPhrase() + ": " + e.getMessage();
	}

}
