/*
 * Project-scoped counterpart of the global AI log service. Each endpoint opens only the given
 * project's AI log index through openAiLogIndexes and passes it to the same LogServiceUtils
 * helpers. The difference is the wrapper: a DetailFilteringLogIndexWrapper strips details from
 * detailed entries when the caller lacks VIEW permission on the project. That permission is read
 * once, when the wrapper is built for the request, and the wrapper is discarded afterwards.
 */
package com.melnevo.service.logs;

import com.melnevo.core.log.AuditLogs;
import com.melnevo.core.log.LogEntryIdentifier;
import org.solmerio.engine.index.core.LogIndexBase;
import com.melnevo.core.log.ai.DetailedAiLog;
import com.melnevo.core.log.ai.ShortAiLog;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.logging.LogFilteringParameters;
import com.melnevo.service.framework.logging.LogIndexesWrapper;
import com.melnevo.service.framework.logging.LogServiceUtils;
import com.melnevo.service.framework.logging.ProjectLogLevelFrequencies;
import com.melnevo.service.framework.logging.ShortLogResponse;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/** Endpoint for getting project logs of a single project. */
@Path("api/projects/{project}/logs/ai")
public class AiLogProjectLogService extends ApiBase implements IProjectLogServiceApi<ShortAiLog, DetailedAiLog> {

	@Override
	@Operation(summary = "Get all AI logs", description = "Returns a list of all AI short logs.", tags = "Logging", operationId = "getProjectAiLogs")
	public ShortLogResponse<ShortAiLog> getAllShortLogs(PublicProjectId project,
			LogFilteringParameters logFilteringParameters) throws StorageException {
		// Because only one project is wrapped, the short-log listing covers just that project.
		return LogServiceUtils.getShortLogs(logFilteringParameters, openAiLogIndexes(project));
	}

	@Override
	@Operation(summary = "Get AI detail log", description = "Returns the detailed AI log entry for the given timestamp.", tags = "Logging", operationId = "getProjectAiLog")
	public DetailedAiLog getDetailedLog(PublicProjectId project, LogEntryIdentifier logEntryIdentifier)
			throws StorageException {
		// Detail hiding applies to the entry returned here through the wrapper's overridden
		// getDetailedLog.
		return LogServiceUtils.getDetailedLogEntry(openAiLogIndexes(project), logEntryIdentifier);
	}

	@Override
	@Operation(summary = "Get AI log frequencies", description = "Returns the frequencies of the various AI log types (i.e. INFO/WARN/ERROR).", tags = "Logging", operationId = "getProjectAiLogFrequencies")
	public List<ProjectLogLevelFrequencies> getLogFrequencies(PublicProjectId project) throws StorageException {
		return LogServiceUtils.obtainFrequencies(openAiLogIndexes(project));
	}

	@Override
	@Operation(summary = "Download AI logs", description = "Returns a file download of all AI logs.", tags = "Logging", operationId = "downloadProjectAiLogs")
	public Response downloadLog(PublicProjectId project, LogFilteringParameters logFilteringParameters, int maxChars)
			throws StorageException {
		// The global service's file name constant is reused, so project and global exports share
		// one base name.
		return LogServiceUtils.createLogDownload(AiLogGlobalLogService.AI_LOG_FILENAME, logFilteringParameters,
				maxChars, openAiLogIndexes(project));
	}

	@Override
	@Operation(summary = "Delete AI logs", description = "Deletes all log entries in the specified project that match the applied filters.", tags = "Logging", operationId = "deleteProjectAiLogs")
	public void deleteLogEntries(PublicProjectId project, LogFilteringParameters logFilteringParameters)
			throws StorageException {
		LogServiceUtils.deleteLogEntries(logFilteringParameters, openAiLogIndexes(project));
		// The audit entry records the project, and it is written only after the deletion completes
		// without an exception.
		AuditLogs.projectLogDeletion("AI logs", project);
	}

	/**
	 * Opens the AI log index of the project. Details of the logs are hidden from users without the
	 * {@link EProjectPermission#VIEW} permission.
	 */
	private LogIndexesWrapper<ShortAiLog, DetailedAiLog> openAiLogIndexes(PublicProjectId project)
			throws StorageException {
		// Hiding is on exactly when the user lacks VIEW; a user with VIEW sees full details.
		boolean hideDetailedLogs = !getPermissions().userHasProjectPermission(EProjectPermission.VIEW);
		// determineIndexForProject is given both a global and a project AI log getter and picks
		// the index for this project. The single pair gives the wrapper the same shape as the
		// global service's multi-project list.
		return new DetailFilteringLogIndexWrapper(
				PairList.from(project,
						LogServiceUtils.determineIndexForProject(project, serviceInfo.getIndexLayer(),
								LogServiceUtils::getGlobalAiLogIndex, LogServiceUtils::getProjectAiLogIndex)),
				hideDetailedLogs);
	}

	/**
	 * Differs from the normal {@link com.melnevo.service.framework.logging.LogIndexesWrapper} in that it hides the
	 * details of detailed logs if requested.
	 */
	private static class DetailFilteringLogIndexWrapper extends LogIndexesWrapper<ShortAiLog, DetailedAiLog> {

		/**
		 * This is fixed at construction, so a wrapper keeps the permission state that held when it
		 * was opened.
		 */
		private final boolean hideDetailedLogs;

		public DetailFilteringLogIndexWrapper(
				PairList<PublicProjectId, LogIndexBase<ShortAiLog, DetailedAiLog>> logIndexes,
				boolean hideDetailedLogs) {
			// The base wrapper keeps the index pairs and serves every operation except the one
			// overridden below.
			super(logIndexes);
			this.hideDetailedLogs = hideDetailedLogs;
		}

		@Override
		public DetailedAiLog getDetailedLog(LogEntryIdentifier logEntryIdentifier) throws StorageException {

			// The entry comes from the base wrapper first, and hideDetails then alters that same
			// object in place rather than a copy made here.
			DetailedAiLog detailedLog = super.getDetailedLog(logEntryIdentifier);
			if (hideDetailedLogs) {
				detailedLog.hideDetails();
			}
			// The entry is returned whether or not details were hidden, so callers get one type
			// either way.
			return detailedLog;
		}
	}
}
