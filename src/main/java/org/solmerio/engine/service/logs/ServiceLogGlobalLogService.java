/*
 * Serves the cross-project service log endpoints. Each request's filters, timestamp or character
 * limit goes to LogServiceUtils together with a LogIndexesWrapper built over every service log
 * index the index layer yields. Each handler reopens those indexes through openServiceLogIndexes,
 * so no index or result is kept in a field between requests. A deletion is followed by a global
 * audit entry, and the download filename constant is shared with the per-project service log
 * endpoints in the same package.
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
import org.solmerio.engine.index.core.DetailedServiceLog;
import org.solmerio.engine.index.shared.ShortServiceLog;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;

/**
 * The REST service for accessing general service logs
 */
@Path("api/logs/service")
public class ServiceLogGlobalLogService extends ApiBase
		implements GlobalLogServiceApi<ShortServiceLog, DetailedServiceLog> {

	/** The prefix of the service log file */
	/* package */ static final String SERVICE_LOG_FILENAME = "MelnevoServiceLogExport";

	/** {@inheritDoc} */
	@Operation(operationId = "getGlobalServiceLogs", summary = "Get all service logs", description = "Returns a list of all service short logs.", tags = { "Logging" })
	@Override
	public ShortLogResponse<ShortServiceLog> getAllShortLogs(LogFilteringParameters logFilteringParameters)
			throws StorageException {
		// The filters are applied across the combined set of service log indexes, not a single
		// project's index.
		return LogServiceUtils.getShortLogs(logFilteringParameters,
				openServiceLogIndexes(getIndexLayer()));
	}

	/** {@inheritDoc} */
	@Operation(operationId = "getGlobalServiceLog", summary = "Get service detail log", description = "Returns the detailed service log entry for the given timestamp.", tags = { "Logging" })
	@Override
	public DetailedServiceLog getDetailedLog(long timestamp) throws StorageException {
		// The timestamp is the only key and is looked up across all the wrapped service log
		// indexes at once.
		return LogServiceUtils.getDetailedLogEntry(openServiceLogIndexes(getIndexLayer()), timestamp);
	}

	/** {@inheritDoc} */
	@Operation(operationId = "getGlobalServiceLogFrequencies", summary = "Get service log frequencies", description = "Returns the frequencies of the various service log types (i.e. INFO/WARN/ERROR).", tags = { "Logging" })
	@Override
	public List<ProjectLogLevelFrequencies> getLogFrequencies() throws StorageException {
		return LogServiceUtils.obtainFrequencies(openServiceLogIndexes(getIndexLayer()));
	}

	/** {@inheritDoc} */
	@Operation(operationId = "downloadGlobalServiceLogs", summary = "Download service logs", description = "Returns a file download of all service logs.", tags = { "Logging" })
	@Override
	public Response downloadLog(@BeanParam LogFilteringParameters logFilteringParameters, int maxChars)
			throws StorageException {
		// SERVICE_LOG_FILENAME is the file name prefix; maxChars arrives as 0 when the query omits
		// it, and its handling is left to LogServiceUtils.
		return LogServiceUtils.createLogDownload(SERVICE_LOG_FILENAME, logFilteringParameters, maxChars,
				openServiceLogIndexes(getIndexLayer()));
	}

	/** {@inheritDoc} */
	@Operation(operationId = "deleteGlobalServiceLogs", summary = "Delete service logs", description = "Deletes all log entries that match the applied filters.", tags = { "Logging" })
	@Override
	public void deleteLogEntries(LogFilteringParameters logFilteringParameters) throws StorageException {
		// The audit call below runs only after this returns normally; a StorageException thrown
		// here skips it, so a failed deletion writes no audit entry.
		LogServiceUtils.deleteLogEntries(logFilteringParameters, openServiceLogIndexes(getIndexLayer()));
		AuditLogs.globalLogDeletion("service logs");
	}

	/** Opens all indexes for the service logs */
	public static LogIndexesWrapper<ShortServiceLog, DetailedServiceLog> openServiceLogIndexes(
			IndexLayer indexLayer) throws StorageException {
		// Public and static so a caller holding only an IndexLayer can open the same set without
		// an instance of this service.
		var allServiceLogIndexes = LogServiceUtils.getAllServiceLogIndexes(indexLayer);
		// Only log indexes are wrapped here; unlike the worker log variant, no digest indexes are
		// looked up.
		return new LogIndexesWrapper<>(allServiceLogIndexes);
	}

}
