package com.melnevo.service.framework.impl.logging;

import com.melnevo.service.framework.IStaticServiceContext;
import com.melnevo.service.framework.logging.ICriticalEventLogger;

import jakarta.ws.rs.container.ContainerRequestContext;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Collects the critical events of a request in the request context. The {@link ServiceLoggingResponseFilter} writes
 * them to the critical event log once the request has succeeded.
 */
public class CriticalEventLogger implements ICriticalEventLogger {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The request property under which the critical events are collected. */
	private static final String CRITICAL_EVENTS_PROPERTY = CriticalEventLogger.class.getName();

	/** The context of the current request. */
	private final ContainerRequestContext requestContext;

	/** Used to resolve the project of an event. */
	private final IStaticServiceContext staticServiceContext;

	/** Constructor. */
	public CriticalEventLogger(ContainerRequestContext requestContext, IStaticServiceContext staticServiceContext) {
		this.requestContext = requestContext;
		this.staticServiceContext = staticServiceContext;
	}

	@Override
	public void logCriticalEventMessage(IProjectId projectId, String message, @Nullable UUID rollbackId) {
		getOrCreateEvents(requestContext).add(new CriticalEvent(message, resolve(projectId), rollbackId));
	}

	/** Returns the internal id of the given project, or {@code null} if it cannot be resolved. */
	private @Nullable InternalProjectId resolve(IProjectId projectId) {
		if (projectId instanceof InternalProjectId internalId) {
			return internalId;
		}
		try {
			return staticServiceContext.getProjectIndex().tryResolveProject(projectId).map(ProjectInfo::getInternalId)
					.orElse(null);
		} catch (StorageException e) {
			LOGGER.error("Could not resolve project " + projectId + " of critical event: " + e.getMessage(), e);
			return null;
		}
	}

	/** Returns the critical events collected for the given request. */
	public static List<CriticalEvent> getCriticalEvents(ContainerRequestContext requestContext) {
		return List.copyOf(getOrCreateEvents(requestContext));
	}

	@SuppressWarnings("unchecked")
	private static List<CriticalEvent> getOrCreateEvents(ContainerRequestContext requestContext) {
		List<CriticalEvent> events = (List<CriticalEvent>) requestContext.getProperty(CRITICAL_EVENTS_PROPERTY);
		if (events == null) {
			events = new ArrayList<>();
			requestContext.setProperty(CRITICAL_EVENTS_PROPERTY, events);
		}
		return events;
	}

	/**
	 * A critical event of a request.
	 *
	 * @param message    the description of the event
	 * @param projectId  the project the event concerns, {@code null} if unknown
	 * @param rollbackId the id of the rollback triggered by the event, if any
	 */
	public record CriticalEvent(String message, @Nullable InternalProjectId projectId, @Nullable UUID rollbackId) {
	}
}
