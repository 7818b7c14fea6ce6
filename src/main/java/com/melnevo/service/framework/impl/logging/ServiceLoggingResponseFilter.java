package com.melnevo.service.framework.impl.logging;

import com.melnevo.core.runtime.impl.worker.IRecordingLoggerWrapper;
import org.solmerio.engine.index.core.DetailedServiceLog;
import org.solmerio.engine.index.shared.ShortCriticalEventLog;
import org.solmerio.engine.index.shared.ShortServiceLog;
import com.melnevo.core.utils.HttpRequestUtils;
import com.melnevo.service.framework.IStaticServiceContext;
import com.melnevo.service.framework.impl.error.ExceptionMapperBase;
import com.melnevo.service.framework.impl.logging.CriticalEventLogger.CriticalEvent;
import com.melnevo.service.framework.logging.IRequestInfo;

import jakarta.annotation.Priority;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.MarkerManager;
import org.apache.logging.log4j.ThreadContext;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DateTimeUtils;

/**
 * Logs a post request summary via log4j and writes the service logs.
 */
@Provider
@Priority(2)
public class ServiceLoggingResponseFilter implements ContainerResponseFilter {

	private static final Logger LOGGER = LogManager.getLogger();

	/** How many seconds a request can take to become categorized as long-running. */
	private static final long LONG_REQUEST_WARNING_THRESHOLD_IN_SECONDS = Long
			.getLong("com.melnevo.long-request-warning-threshold-in-seconds", 60);

	/** Marker used for the REST API logs to signal something happened related to a request. */
	private static final Marker REST_API_REQUEST_END_MARKER = MarkerManager.getMarker("RequestEnd");

	/** The static service context. */
	@Context
	private IStaticServiceContext staticServiceContext;

	/** The resource info allows accessing the currently executed method of the request. */
	@Context
	private ResourceInfo resourceInfo;

	/** The logger wrapper. */
	@Context
	private IRecordingLoggerWrapper logger;

	/** The request info. */
	@Context
	private IRequestInfo requestInfo;

	@Override
	public void filter(ContainerRequestContext requestContext, ContainerResponseContext response) {
		String target = requestContext.getUriInfo().getPath();
		List<CriticalEvent> criticalEvents = getCriticalEvents(requestContext, response);

		// Nanoseconds are truncated to whole milliseconds by integer division, e.g. 2,499,999 ns
		// becomes 2 ms.
		long requestTimeInMilliseconds = requestInfo.timeSinceRequestStartInNanoseconds() / 1_000_000;

		// The service log is written before the response log and before the thread context is
		// cleared, so entries logged while storing it still carry the request's context values.
		writeServiceLog(target, requestContext, logger, criticalEvents, staticServiceContext, requestInfo,
				requestTimeInMilliseconds);
		writeResponseLog(response, requestInfo, requestTimeInMilliseconds);
		// Request threads are reused, so the request-scoped context keys must be removed here or
		// the next request on this thread would log stale values.
		clearThreadContext();
	}

	private static void writeResponseLog(ContainerResponseContext response, IRequestInfo requestInfo,
			long requestTimeInMilliseconds) {
		String message;
		Level logLevel;

		// Error status families take precedence: a slow failed request is logged as ERROR, not as
		// the long-running WARN.
		if (ExceptionMapperBase.ERROR_STATUS_FAMILIES.contains(response.getStatusInfo().getFamily())) {
			message = "Failed response. See Melnevo service log for more details.";
			logLevel = Level.ERROR;
		} else if (requestTimeInMilliseconds > LONG_REQUEST_WARNING_THRESHOLD_IN_SECONDS * 1000) {
			message = "Successful response took more than " + LONG_REQUEST_WARNING_THRESHOLD_IN_SECONDS + " seconds.";
			logLevel = Level.WARN;
		} else {
			message = "Successful response.";
			logLevel = Level.INFO;
		}
		// Suppliers defer reading request details until log4j decides the level is enabled.
		ServiceLoggingRequestFilter.REST_API_REQUEST_LOGGER.log(logLevel, REST_API_REQUEST_END_MARKER,
				"Response=\"{} {}\", Status=\"{}\", Request-ID=\"{}\", User=\"{}\", IP=\"{}\", User-Agent=\"{}\", Request-Time=\"{}ms\": {}",
				requestInfo::httpMethod,
				requestInfo::requestUri,
				response::getStatus,
				requestInfo::requestId,
				requestInfo::username,
				requestInfo::ipAddress,
				requestInfo::userAgent,
				() -> requestTimeInMilliseconds,
				() -> message);
	}

	/**
	 * Tries to determine an {@link InternalProjectId} from the given {@link ContainerRequestContext}. The lookup is
	 * done via the {@link #staticServiceContext}. If this fails, {@code null} is returned.
	 */
	private static InternalProjectId determineInternalProjectId(
			ContainerRequestContext requestContext, IStaticServiceContext staticServiceContext) {
		try {
			IProjectId projectId = ServiceLogHandlerUtils.determineProject(requestContext);
			if (projectId == null) {
				return null;
			}
			Optional<ProjectInfo> project = staticServiceContext.getProjectIndex().tryResolveProject(projectId);
			// Projects that are being deleted or reanalyzed are treated like unknown ones, so no
			// project-specific log is written for them.
			if (!project.isPresent() || project.get().isDeletingOrReanalyzing()) {
				return null;
			}
			return project.get().getInternalId();
		} catch (NotFoundException | StorageException e) {
			LOGGER.error("Error determining internal project ID from target " + requestContext.getUriInfo()
					.getRequestUri() + ": " + e.getMessage(), e);
			return null;
		}
	}

	/** Writes the service log. */
	private static void writeServiceLog(String target, ContainerRequestContext requestContext,
			IRecordingLoggerWrapper logger, List<CriticalEvent> criticalEvents,
			IStaticServiceContext staticServiceContext, IRequestInfo requestInfo,
			long requestTimeInMilliseconds) {
		// Counts are taken before the project lookup, which can itself log through LOGGER but not
		// through this request's recording wrapper.
		int warningCount = logger.getMessageCount(ELogLevel.WARN);
		int errorCount = logger.getMessageCount(ELogLevel.ERROR);
		int fatalCount = logger.getMessageCount(ELogLevel.FATAL);
		long now = DateTimeUtils.millisNow();

		InternalProjectId projectId = determineInternalProjectId(requestContext, staticServiceContext);

		ServiceLogHandlerUtils.writeInteractionLog(
				projectId,
				now,
				target,
				logger.getLog4jMessages(),
				staticServiceContext.getIndexLayer());

		String parameters = HttpRequestUtils.createParameterString(requestContext);
		// The HTTP method may be absent, in which case null is stored in the logs.
		String httpMethod = requestInfo.httpMethod() != null ? requestInfo.httpMethod().name() : null;

		// The log indexes of this tree keep the timestamp based entries of org.solmerio.engine.index: fatal
		// messages count as errors, and the project is stored by its internal ID.
		String projectName = projectId == null ? null : projectId.toString();
		ShortServiceLog shortServiceLog = new ShortServiceLog(now, target, httpMethod, requestInfo.username(),
				parameters, errorCount + fatalCount, warningCount, projectName);

		DetailedServiceLog detailedServiceLog = null;
		// Detailed messages are only kept when at least one warning, error or fatal entry was
		// recorded, keeping the log small for normal requests.
		if (warningCount + errorCount + fatalCount > 0) {
			detailedServiceLog = new DetailedServiceLog(now, logger.getMessages());
		}

		// Each critical event is logged with the data of the request and, if present, the same
		// detailed log.
		for (CriticalEvent criticalEvent : criticalEvents) {
			InternalProjectId eventProject = criticalEvent.projectId();
			ShortCriticalEventLog shortCriticalEventLog = new ShortCriticalEventLog(now, target, httpMethod,
					requestInfo.username(), parameters, eventProject == null ? null : eventProject.toString(),
					criticalEvent.message());
			ServiceLogHandlerUtils.writeCriticalEventLog(shortCriticalEventLog, detailedServiceLog,
					staticServiceContext.getIndexLayer(), eventProject);
		}

		ServiceLogHandlerUtils.writeServiceLog(
				shortServiceLog,
				detailedServiceLog,
				staticServiceContext.getServerConfiguration().getServiceLogLevel(),
				staticServiceContext.getIndexLayer(),
				projectId);
	}

	/** Returns the critical events that have been collected during this request handling. */
	private List<CriticalEvent> getCriticalEvents(ContainerRequestContext requestContext,
			ContainerResponseContext response) {
		// Checked first because without a resolved resource no critical event can have been
		// recorded.
		if (resourceInfo.getResourceMethod() == null) {
			// If the resource method is null, we know that an exception was thrown
			// when resolving the request. Since critical events can only be added
			// when we are resolving a resource, we know that no (new) CriticalEvent
			// was added for this request.
			return Collections.emptyList();
		}

		// Events from failed requests are dropped, so only completed actions appear as critical
		// events.
		if (Response.Status.Family.familyOf(response.getStatus()) != Response.Status.Family.SUCCESSFUL) {
			// Critical events are only logged in case of a successful response.
			return Collections.emptyList();
		}

		return CriticalEventLogger.getCriticalEvents(requestContext);
	}

	private static void clearThreadContext() {
		ThreadContext.remove("requestUUID");
		ThreadContext.remove("username");
		ThreadContext.remove("ip");
	}
}
