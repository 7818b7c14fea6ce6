package com.melnevo.service.framework.impl.logging;

import com.melnevo.core.rest.EHttpMethod;
import com.melnevo.core.runtime.impl.worker.RecordingLoggerWrapper;
import com.melnevo.core.user.User;
import com.melnevo.service.framework.impl.authentication.AuthenticationFilter;
import com.melnevo.service.framework.impl.factory.RequestInfoFactory;
import com.melnevo.service.framework.impl.factory.ServiceLoggerFactory;
import com.melnevo.service.framework.logging.IRequestInfo;

import jakarta.annotation.Priority;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.PreMatching;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.ext.Provider;

import java.net.URI;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.MarkerManager;
import org.apache.logging.log4j.ThreadContext;
import org.jspecify.annotations.Nullable;

/**
 * Starts the logging of a request: attaches the {@link IRequestInfo} and the recording logger of the request (written
 * to the service log by the {@link ServiceLoggingResponseFilter}), fills the log4j thread context and logs the start
 * of the request to the REST API request log.
 */
@Provider
@PreMatching
@Priority(1)
public class ServiceLoggingRequestFilter implements ContainerRequestFilter {

	/** Logger for the start and the end of every REST API request. */
	public static final Logger REST_API_REQUEST_LOGGER = LogManager.getLogger("com.melnevo.rest-api-requests");

	/** Marker for the log entry of the start of a request. */
	private static final Marker REST_API_REQUEST_START_MARKER = MarkerManager.getMarker("RequestStart");

	/** The servlet request, which knows the address of the client. */
	@Context
	private HttpServletRequest servletRequest;

	@Override
	public void filter(ContainerRequestContext requestContext) {
		RequestInfo requestInfo = new RequestInfo(requestContext, UUID.randomUUID().toString(),
				servletRequest == null ? null : servletRequest.getRemoteAddr(), System.nanoTime());
		RequestInfoFactory.attachTo(requestContext, requestInfo);
		ServiceLoggerFactory.attachTo(requestContext, new RecordingLoggerWrapper());

		ThreadContext.put("requestUUID", requestInfo.requestId());
		if (requestInfo.ipAddress() != null) {
			ThreadContext.put("ip", requestInfo.ipAddress());
		}
		REST_API_REQUEST_LOGGER.info(REST_API_REQUEST_START_MARKER,
				"Request=\"{} {}\", Request-ID=\"{}\", IP=\"{}\", User-Agent=\"{}\"", requestInfo::httpMethod,
				requestInfo::requestUri, requestInfo::requestId, requestInfo::ipAddress, requestInfo::userAgent);
	}

	/** The {@link IRequestInfo} of a request; the user is known once the request has been authenticated. */
	private record RequestInfo(ContainerRequestContext requestContext, String requestId,
			@Nullable String ipAddress, long startNanos) implements IRequestInfo {

		@Override
		public @Nullable EHttpMethod httpMethod() {
			try {
				return EHttpMethod.valueOf(requestContext.getMethod());
			} catch (IllegalArgumentException e) {
				return null;
			}
		}

		@Override
		public URI requestUri() {
			return requestContext.getUriInfo().getRequestUri();
		}

		@Override
		public @Nullable String username() {
			User user = AuthenticationFilter.getUser(requestContext);
			if (user == null) {
				return null;
			}
			return user.getUsername();
		}

		@Override
		public @Nullable String userAgent() {
			return requestContext.getHeaderString(HttpHeaders.USER_AGENT);
		}

		@Override
		public long timeSinceRequestStartInNanoseconds() {
			return System.nanoTime() - startNanos;
		}
	}
}
