package com.melnevo.service.framework.impl.logging;

import com.melnevo.core.log.AuditLogs;
import com.melnevo.core.rest.EHttpMethod;
import com.melnevo.core.runtime.impl.worker.RecordingLoggerWrapper;
import com.melnevo.core.user.User;
import com.melnevo.service.framework.IStaticServiceContext;
import com.melnevo.service.framework.impl.authentication.AuthenticationFilter;
import com.melnevo.service.framework.impl.factory.RequestInfoFactory;
import com.melnevo.service.framework.impl.factory.ServiceLoggerFactory;
import com.melnevo.service.framework.logging.IRequestInfo;
import com.melnevo.service.framework.logging.ServiceLoggingUtils;

import jakarta.annotation.Priority;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Priorities;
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
 * of the request to the REST API request log. The user is known only after the authentication, so its name is put
 * into the thread context by the {@link UserThreadContextFilter}.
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

	/**
	 * Puts the name of the authenticated user of a request into the log4j thread context field
	 * {@link AuditLogs#THREAD_CONTEXT_USERNAME_FIELD} (pseudonymized unless the server configuration includes the
	 * users in the logs), right after the authentication. Requests without a user leave the field unset.
	 */
	@Provider
	@Priority(Priorities.AUTHENTICATION + 1)
	public static class UserThreadContextFilter implements ContainerRequestFilter {

		/** The static service context, which holds the server configuration and the meta index. */
		@Context
		private IStaticServiceContext staticServiceContext;

		@Override
		public void filter(ContainerRequestContext requestContext) {
			User user = AuthenticationFilter.getUser(requestContext);
			if (user != null) {
				ThreadContext.put(AuditLogs.THREAD_CONTEXT_USERNAME_FIELD, ServiceLoggingUtils.determineLoggedUserName(
						staticServiceContext.getServerConfiguration().isServiceLogIncludeUsers(), user.getUsername(),
						staticServiceContext.getMetaIndex()));
			}
		}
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
