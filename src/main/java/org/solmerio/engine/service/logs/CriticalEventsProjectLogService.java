/*
 * Exposes the critical event log endpoints for the single project named in the path, scoped to one
 * PublicProjectId. For each request, openEventLogIndexes opens that project's service log index
 * and worker log index and joins them in one LogIndexesWrapper.
 * LogServiceUtils.determineIndexForProject picks each index from a global getter and a
 * project-specific getter. Every endpoint, including detail lookup and frequencies, then passes
 * this combined wrapper to the matching LogServiceUtils call. The helpers are instance methods
 * because they read the index layer from serviceInfo.
 */
package org.solmerio.engine.service.logs;

import com.melnevo.core.logging.AuditLogs;
import com.melnevo.service.framework.logging.LogFilteringParameters;
import com.melnevo.service.framework.logging.LogIndexesWrapper;
import com.melnevo.service.framework.logging.LogServiceUtils;
import com.melnevo.service.framework.logging.ProjectLogLevelFrequencies;
import com.melnevo.service.framework.logging.ShortLogResponse;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import java.util.List;

import org.solmerio.engine.index.core.CriticalEventShortWorkerLog;
import org.solmerio.engine.index.core.DetailedLogEntryBase;
import org.solmerio.engine.index.core.DetailedServiceLog;
import org.solmerio.engine.index.core.DetailedWorkerLog;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.ShortCriticalEventLog;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Implements the API for retrieving log entries related to critical events, for a specific project. It will combine {@link DetailedWorkerLog}s and project-specific service logs.
 */
@Path("api/projects/{project}/logs/critical-events")
public class CriticalEventsProjectLogService extends ApiBase implements ProjectLogServiceApi<ShortLogEntryBase, DetailedServiceLog> {

	@Override
	@Operation(summary = "Get all critical event logs", description = "Returns a list of all critical event short logs.", tags = { "Logging" }, operationId = "getProjectCriticalEventLogs")
	public ShortLogResponse<ShortLogEntryBase> getAllShortLogs(PublicProjectId project,
			@BeanParam LogFilteringParameters logFilteringParameters) throws StorageException {
		// Listing sees service and worker entries together, since the combined wrapper holds both
		// indexes for the project.
		return LogServiceUtils.getShortLogs(logFilteringParameters, openEventLogIndexes(project));
	}

	@Override
	@Operation(summary = "Get critical event detail log", description = "Returns the detailed critical event log entry for the given timestamp.", tags = { "Logging" }, operationId = "getProjectCriticalEventLog")
	public DetailedServiceLog getDetailedLog(PublicProjectId project, long timestamp) throws StorageException {
		// Unlike the global service, which searches only service indexes, this detail lookup is
		// handed the combined wrapper, so the worker index is passed in as well.
		return LogServiceUtils.getDetailedLogEntry(openEventLogIndexes(project), timestamp);
	}

	@Override
	@Operation(summary = "Get critical event log frequencies", description = "Returns the frequencies of the various critical event log types (i.e. INFO/WARN/ERROR).", tags = { "Logging" }, operationId = "getProjectCriticalEventLogFrequencies")
	public List<ProjectLogLevelFrequencies> getLogFrequencies(PublicProjectId project) throws StorageException {
		// Frequencies come from one call over both indexes rather than being computed per kind and
		// merged. Both entries in the wrapper carry the same project key.
		return LogServiceUtils.obtainFrequencies(openEventLogIndexes(project));
	}

	@Override
	@Operation(summary = "Download critical event logs", description = "Returns a file download of all critical event logs.", tags = { "Logging" }, operationId = "downloadProjectCriticalEventLogs")
	public Response downloadLog(PublicProjectId project, LogFilteringParameters logFilteringParameters, int maxChars)
			throws StorageException {
		// Reuses the global service's export file name, so project and global downloads share one
		// base name.
		return LogServiceUtils.createLogDownload(CriticalEventsGlobalLogService.CRITICAL_EVENT_LOG_FILENAME, logFilteringParameters, maxChars,
				openEventLogIndexes(project));
	}

	@Override
	@Operation(summary = "Delete critical event logs", description = "Deletes all log entries in the specified project that match the applied filters.", tags = { "Logging" }, operationId = "deleteProjectCriticalEventLogs")
	public void deleteLogEntries(PublicProjectId project, LogFilteringParameters logFilteringParameters) throws StorageException {
		LogServiceUtils.deleteLogEntries(logFilteringParameters, openEventLogIndexes(project));
		// The audit entry records the project and is written only after the deletion returns
		// without a StorageException.
		AuditLogs.projectLogDeletion("critical event logs", project);
	}

	private LogIndexesWrapper<ShortCriticalEventLog, DetailedServiceLog> openEventServiceLogIndexes(PublicProjectId project)
			throws StorageException {
		// Wraps a one-entry PairList keyed by the requested project; determineIndexForProject
		// receives both the global and the project-specific getter and chooses the index for this
		// project.
		return new LogIndexesWrapper<>(PairList.from(project, LogServiceUtils.determineIndexForProject(project,
				serviceInfo.getIndexLayer(),
				LogServiceUtils::getGlobalCriticalEventLogIndex,
				LogServiceUtils::getProjectCriticalEventLogIndex)));
	}

	private LogIndexesWrapper<CriticalEventShortWorkerLog, DetailedWorkerLog> openEventWorkerLogIndexes(PublicProjectId project)
			throws StorageException {
		// Same shape as the service helper, but with the worker log index getters, so this wrapper
		// holds the worker index under the same project key.
		return new LogIndexesWrapper<>(PairList.from(project, LogServiceUtils.determineIndexForProject(project,
				serviceInfo.getIndexLayer(),
				LogServiceUtils::getGlobalCriticalEventWorkerLogIndex,
				LogServiceUtils::getProjectCriticalEventWorkerLogIndex)));
	}

	/**
	 * Returns an instance of {@link LogIndexesWrapper} that will return log indexes for critical events logs for the specified project, including {@link DetailedServiceLog}s and {@link DetailedWorkerLog}s for the specified project.
	 */
	private <SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends DetailedLogEntryBase> LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> openEventLogIndexes(
			PublicProjectId project) throws StorageException {

		// These unchecked casts hold only because generics are erased, so callers must handle
		// entries through the ShortLogEntryBase and DetailedLogEntryBase bounds.
		LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> serviceLogIndexes = (LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>) openEventServiceLogIndexes(
				project);
		LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> workerLogIndexes = (LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>) openEventWorkerLogIndexes(
				project);

		PairList<PublicProjectId, LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>> allProjectsAndIndexes = serviceLogIndexes.getAllProjectsAndIndexes();
		// Appends the worker pair after the service pair, giving a two-entry list in which the
		// same project appears twice, once per log kind.
		allProjectsAndIndexes.addAll(workerLogIndexes.getAllProjectsAndIndexes());

		return new LogIndexesWrapper<>(allProjectsAndIndexes);
	}
}
