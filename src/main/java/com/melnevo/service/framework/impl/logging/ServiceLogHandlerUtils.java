package com.melnevo.service.framework.impl.logging;

import org.solmerio.engine.index.IndexLayer;
import com.melnevo.service.framework.logging.LogServiceUtils;

import jakarta.ws.rs.container.ContainerRequestContext;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LogEvent;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.index.core.DetailedServiceLog;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectIdBase;
import org.solmerio.engine.index.shared.ShortCriticalEventLog;
import org.solmerio.engine.index.shared.ShortInteractionLog;
import org.solmerio.engine.index.shared.ShortServiceLog;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Writes the service, critical event and interaction logs of requests. Logs of requests that concern a project go to
 * the log indexes of that project, all others to the global log indexes.
 */
public final class ServiceLogHandlerUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The name of the path parameter that holds the project of a request. */
	private static final String PROJECT_PATH_PARAMETER = "project";

	private ServiceLogHandlerUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the project addressed by the given request (its {@code project} path parameter), or {@code null} if the
	 * request does not concern a single project.
	 */
	public static @Nullable IProjectId determineProject(ContainerRequestContext requestContext) {
		String project = requestContext.getUriInfo().getPathParameters().getFirst(PROJECT_PATH_PARAMETER);
		if (project == null) {
			return null;
		}
		try {
			return ProjectIdBase.convert(project);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * Writes the given service log, if the level of its most severe entry reaches the given minimum level of the
	 * configuration.
	 */
	public static void writeServiceLog(ShortServiceLog shortLog, @Nullable DetailedServiceLog detailedLog,
			ELogLevel minimumLogLevel, IndexLayer indexLayer, @Nullable InternalProjectId projectId) {
		ELogLevel level = ELogLevel.valueOf(LogIndexBase.EIndexLogLevel.fromLogEntry(shortLog).name());
		if (!level.getLog4JLevel().isMoreSpecificThan(minimumLogLevel.getLog4JLevel())) {
			return;
		}
		try {
			if (projectId == null) {
				LogServiceUtils.getGlobalServiceLogIndex(indexLayer).insertLog(shortLog, detailedLog);
			} else {
				LogServiceUtils.getProjectServiceLogIndex(indexLayer, projectId).insertLog(shortLog, detailedLog);
			}
		} catch (StorageException e) {
			LOGGER.error("Could not write service log: " + e.getMessage(), e);
		}
	}

	/** Writes the given critical event to the critical event log. */
	public static void writeCriticalEventLog(ShortCriticalEventLog shortLog,
			@Nullable DetailedServiceLog detailedLog, IndexLayer indexLayer, @Nullable InternalProjectId projectId) {
		try {
			if (projectId == null) {
				LogServiceUtils.getGlobalCriticalEventLogIndex(indexLayer).insertLog(shortLog, detailedLog);
			} else {
				LogServiceUtils.getProjectCriticalEventLogIndex(indexLayer, projectId).insertLog(shortLog,
						detailedLog);
			}
		} catch (StorageException e) {
			LOGGER.error("Could not write critical event log: " + e.getMessage(), e);
		}
	}

	/**
	 * Writes the log events of a request that are marked as {@link LoggingUtils#INTERACTION interactions} with other
	 * systems to the interaction log.
	 */
	public static void writeInteractionLog(@Nullable InternalProjectId projectId, long timestamp, String target,
			List<LogEvent> logEvents, IndexLayer indexLayer) {
		try {
			for (LogEvent event : logEvents) {
				if (event.getMarker() == null || !event.getMarker().isInstanceOf(LoggingUtils.INTERACTION)) {
					continue;
				}
				ShortInteractionLog shortLog = new ShortInteractionLog(timestamp, target,
						event.getMessage().getFormattedMessage());
				if (projectId == null) {
					LogServiceUtils.getGlobalInteractionLogIndex(indexLayer).insertLog(shortLog, null);
				} else {
					LogServiceUtils.getProjectInteractionLogIndex(indexLayer, projectId).insertLog(shortLog, null);
				}
			}
		} catch (StorageException e) {
			LOGGER.error("Could not write interaction log: " + e.getMessage(), e);
		}
	}
}
