/*
 * Exposes the cross-project critical event log endpoints declared by GlobalLogServiceApi, drawing
 * on two kinds of index: service logs and worker logs. The static helpers open all critical event
 * service indexes and all worker indexes through LogServiceUtils. openEventLogIndexes concatenates
 * both into one LogIndexesWrapper, which listing, download and deletion pass to the matching
 * LogServiceUtils call. Detail lookup uses only the service indexes, while frequencies are
 * computed separately per kind and then merged pairwise. Each request opens the indexes anew from
 * the current index layer, and no state is kept between calls.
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

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.IndexLayer;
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
 * Implements the API for retrieving log entries related to critical events, across all projects. It will combine service logs and
 * {@link DetailedWorkerLog}s.
 */
@Path("api/logs/critical-events")
public class CriticalEventsGlobalLogService extends ApiBase implements GlobalLogServiceApi<ShortLogEntryBase, DetailedServiceLog> {

	/**
	 * Package-visible because the per-project critical event service builds its downloads with the
	 * same file name.
	 */
	static final String CRITICAL_EVENT_LOG_FILENAME = "CriticalEventMelnevoLogExport";

	@Override
	@Operation(summary = "Get all critical event logs", description = "Returns a list of all critical event short logs.", tags = { "Logging" }, operationId = "getGlobalCriticalEventLogs")
	public ShortLogResponse<ShortLogEntryBase> getAllShortLogs(LogFilteringParameters logFilteringParameters) throws StorageException {
		// Listing reads the combined service and worker indexes, so both kinds of critical event
		// entries appear in one response.
		return LogServiceUtils.getShortLogs(logFilteringParameters, openEventLogIndexes(getIndexLayer()));
	}

	@Override
	@Operation(summary = "Get critical event detail log", description = "Returns the detailed critical event log entry for the given timestamp.", tags = { "Logging" }, operationId = "getGlobalCriticalEventLog")
	public DetailedServiceLog getDetailedLog(long timestamp) throws StorageException {
		// Only the service log indexes are searched, matching the DetailedServiceLog return type;
		// worker indexes are not part of this lookup.
		return LogServiceUtils.getDetailedLogEntry(openEventServiceLogIndexes(getIndexLayer()), timestamp);
	}

	@Override
	@Operation(summary = "Get critical event log frequencies", description = "Returns the frequencies of the various critical event log types (i.e. INFO/WARN/ERROR).", tags = { "Logging" }, operationId = "getGlobalCriticalEventLogFrequencies")
	public List<ProjectLogLevelFrequencies> getLogFrequencies() throws StorageException {
		// Frequencies are computed separately for the service and the worker indexes, giving two
		// lists that the loop below pairs by position.
		List<ProjectLogLevelFrequencies> serviceLogFrequencies = LogServiceUtils.obtainFrequencies(openEventServiceLogIndexes(getIndexLayer()));
		List<ProjectLogLevelFrequencies> workerLogFrequencies = LogServiceUtils.obtainFrequencies(openEventWorkerLogIndexes(getIndexLayer()));
		List<ProjectLogLevelFrequencies> result = new ArrayList<>();
		// Merging pairs entries by index, so both lists must have the same length and project
		// order. If the worker list is shorter than the service list, get(i) throws
		// IndexOutOfBoundsException, and worker entries past the service list's length are not
		// visited.
		for (int i = 0; i < serviceLogFrequencies.size(); i++) {
			result.add(ProjectLogLevelFrequencies.merge(serviceLogFrequencies.get(i), workerLogFrequencies.get(i)));
		}
		return result;
	}

	@Override
	@Operation(summary = "Download critical event logs", description = "Returns a file download of all critical event logs.", tags = { "Logging" }, operationId = "downloadGlobalCriticalEventLogs")
	public Response downloadLog(@BeanParam LogFilteringParameters logFilteringParameters, int maxChars) throws StorageException {
		return LogServiceUtils.createLogDownload(CRITICAL_EVENT_LOG_FILENAME, logFilteringParameters, maxChars, openEventLogIndexes(getIndexLayer()));
	}

	@Override
	@Operation(summary = "Delete critical event logs", description = "Deletes all log entries that match the applied filters.", tags = { "Logging" }, operationId = "deleteGlobalCriticalEventLogs")
	public void deleteLogEntries(LogFilteringParameters logFilteringParameters) throws StorageException {
		LogServiceUtils.deleteLogEntries(logFilteringParameters, openEventLogIndexes(getIndexLayer()));
		// The audit entry is written only after the deletion returns; a StorageException from the
		// deletion skips it.
		AuditLogs.globalLogDeletion("critical event logs");
	}

	private static LogIndexesWrapper<ShortCriticalEventLog, DetailedServiceLog> openEventServiceLogIndexes(IndexLayer indexLayer)
			throws StorageException {
		// Each wrapper is built from a PairList mapping project ID to index, so the two kinds can
		// later be concatenated pair by pair.
		return new LogIndexesWrapper<>(LogServiceUtils.getAllCriticalEventLogIndexes(indexLayer));
	}

	private static LogIndexesWrapper<CriticalEventShortWorkerLog, DetailedWorkerLog> openEventWorkerLogIndexes(IndexLayer indexLayer)
			throws StorageException {
		PairList<PublicProjectId, LogIndexBase<CriticalEventShortWorkerLog, DetailedWorkerLog>> allWorkerLogIndexes = LogServiceUtils.getAllCriticalWorkerLogIndexes(
				indexLayer);
		return new LogIndexesWrapper<>(allWorkerLogIndexes);
	}

	/**
	 * Returns an instance of {@link LogIndexesWrapper} that will return log indexes from all projects for critical events logs, including {@link DetailedServiceLog}s and {@link DetailedWorkerLog}s.
	 */
	public static <SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends DetailedLogEntryBase> LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> openEventLogIndexes(
			IndexLayer indexLayer) throws StorageException {

		// These unchecked casts compile because generics are erased, and they hold only as long as
		// callers handle entries through the ShortLogEntryBase and DetailedLogEntryBase bounds.
		LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> serviceLogIndexes = (LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>) openEventServiceLogIndexes(
				indexLayer);
		LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> workerLogIndexes = (LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>) openEventWorkerLogIndexes(
				indexLayer);

		PairList<PublicProjectId, LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>> allProjectsAndIndexes = serviceLogIndexes.getAllProjectsAndIndexes();
		// Worker pairs are appended after the service pairs, so a project with both kinds of log
		// appears twice in the combined list, with its service entry first.
		allProjectsAndIndexes.addAll(workerLogIndexes.getAllProjectsAndIndexes());

		return new LogIndexesWrapper<>(allProjectsAndIndexes);
	}
}
