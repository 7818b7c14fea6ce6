/*
 * Serves the cross-project worker log endpoints, passing each request's filters, timestamp or
 * character limit to LogServiceUtils. Those values travel with a wrapper over every worker log
 * index. openWorkerLogIndexes rebuilds that wrapper on each call and also looks up digest indexes
 * for the projects the worker log indexes belong to. A deletion is followed by a global audit
 * entry, and the download filename constant is shared with the per-project worker log endpoints.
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

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.DetailedWorkerLog;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;

/**
 * The REST service for accessing general worker logs
 */
@Path("api/logs/worker")
public class WorkerLogGlobalLogService extends ApiBase
		implements GlobalLogServiceApi<ShortWorkerLog, DetailedWorkerLog> {

	/** The prefix of the worker log file */
	/* package */ static final String WORKER_LOG_FILENAME = "MelnevoWorkerLogExport";

	/** {@inheritDoc} */
	@Operation(operationId = "getGlobalWorkerLogs", summary = "Get all worker logs", description = "Returns a list of all worker short logs.", tags = { "Logging" })
	@Override
	public ShortLogResponse<ShortWorkerLog> getAllShortLogs(LogFilteringParameters logFilteringParameters)
			throws StorageException {
		// The filters run over the combined worker log indexes of all projects, with their digest
		// indexes alongside.
		return LogServiceUtils.getShortLogs(logFilteringParameters,
				openWorkerLogIndexes(getIndexLayer()));
	}

	/** {@inheritDoc} */
	@Operation(operationId = "getGlobalWorkerLog", summary = "Get worker detail log", description = "Returns the detailed worker log entry for the given timestamp.", tags = { "Logging" })
	@Override
	public DetailedWorkerLog getDetailedLog(long timestamp) throws StorageException {
		// The timestamp is searched across every wrapped worker log index rather than one
		// project's.
		return LogServiceUtils.getDetailedLogEntry(openWorkerLogIndexes(getIndexLayer()), timestamp);
	}

	/** {@inheritDoc} */
	@Operation(operationId = "getGlobalWorkerLogFrequencies", summary = "Get worker log frequencies", description = "Returns the frequencies of the various worker log types (i.e. INFO/WARN/ERROR).", tags = { "Logging" })
	@Override
	public List<ProjectLogLevelFrequencies> getLogFrequencies() throws StorageException {
		return LogServiceUtils.obtainFrequencies(openWorkerLogIndexes(getIndexLayer()));
	}

	/** {@inheritDoc} */
	@Operation(operationId = "downloadGlobalWorkerLogs", summary = "Download worker logs", description = "Returns a file download of all worker logs.", tags = { "Logging" })
	@Override
	public Response downloadLog(@BeanParam LogFilteringParameters logFilteringParameters, int maxChars) throws StorageException {
		// WORKER_LOG_FILENAME is the prefix; maxChars is 0 when omitted from the query.
		return LogServiceUtils.createLogDownload(WORKER_LOG_FILENAME, logFilteringParameters, maxChars,
				openWorkerLogIndexes(getIndexLayer()));
	}

	/** {@inheritDoc} */
	@Operation(operationId = "deleteGlobalWorkerLogs", summary = "Delete worker logs", description = "Deletes all log entries that match the applied filters.", tags = { "Logging" })
	@Override
	public void deleteLogEntries(LogFilteringParameters logFilteringParameters) throws StorageException {
		// If this throws a StorageException, the audit call below is skipped.
		LogServiceUtils.deleteLogEntries(logFilteringParameters, openWorkerLogIndexes(getIndexLayer()));
		AuditLogs.globalLogDeletion("worker logs");
	}

	/** Opens all indexes for the worker logs */
	public static LogIndexesWrapper<ShortWorkerLog, DetailedWorkerLog> openWorkerLogIndexes(
			IndexLayer indexLayer) throws StorageException {
		// Public and static so it can be reused with just an IndexLayer; the first list of the
		// returned pairs holds the projects that the digest lookup needs.
		var allWorkerLogIndexes = LogServiceUtils.getAllWorkerLogIndexes(indexLayer);
		// Digest indexes are fetched only for the projects in that first list, so they line up
		// with the log indexes already opened.
		var digestIndexes = LogServiceUtils.getDigestIndexesForProjects(indexLayer,
				allWorkerLogIndexes.extractFirstList());
		// Both log and digest indexes are wrapped, unlike the service log variant, which wraps log
		// indexes alone.
		return new LogIndexesWrapper<>(allWorkerLogIndexes, digestIndexes);
	}

}
