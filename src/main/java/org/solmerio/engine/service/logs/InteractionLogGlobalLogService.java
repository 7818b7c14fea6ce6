/*
 * Serves the global interaction-log REST endpoints under api/logs/interaction by passing each
 * request on to LogServiceUtils. Every endpoint first calls openInteractionLogIndexes with the
 * index layer from getIndexLayer. That call gathers the interaction log indexes, keyed by public
 * project id, and wraps them so a single LogServiceUtils call can list, count, export or delete
 * across all of them. The indexes are reopened on every request and no state is kept between
 * calls. Detail lookups are refused with a BadRequestException.
 */
package org.solmerio.engine.service.logs;

import com.melnevo.core.logging.AuditLogs;
import com.melnevo.service.framework.logging.LogFilteringParameters;
import com.melnevo.service.framework.logging.LogIndexesWrapper;
import com.melnevo.service.framework.logging.LogServiceUtils;
import com.melnevo.service.framework.logging.ProjectLogLevelFrequencies;
import com.melnevo.service.framework.logging.ShortLogResponse;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import java.util.List;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.DetailedWorkerLog;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.ShortInteractionLog;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Global interaction logs service.
 */
@Path("api/logs/interaction")
public class InteractionLogGlobalLogService extends ApiBase
		implements GlobalLogServiceApi<ShortInteractionLog, DetailedWorkerLog> {

	/** The name for the downloadable log file. */
	/* package */ static final String INTERACTION_LOG_FILENAME = "MelnevoInteractionLogExport";

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Get all interaction logs", description = "Returns a list of all interaction short logs.", tags = {
			"Logging" }, operationId = "getGlobalInteractionLogs")
	public ShortLogResponse<ShortInteractionLog> getAllShortLogs(LogFilteringParameters logFilteringParameters)
			throws StorageException {
		// The filter parameters are passed through unchanged; the set of indexes searched is
		// whatever openInteractionLogIndexes gathers from the current index layer.
		return LogServiceUtils.getShortLogs(logFilteringParameters, openInteractionLogIndexes(getIndexLayer()));
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Get interaction detail log", description = "Returns the detailed interaction log entry for the given timestamp.", tags = {
			"Logging" }, operationId = "getGlobalInteractionLog")
	public DetailedWorkerLog getDetailedLog(long timestamp) throws StorageException {
		// Every call fails whatever the timestamp, and JAX-RS turns BadRequestException into an
		// HTTP 400 response, so no index is opened here.
		throw new BadRequestException("Loading detailed entries is not implemented for interaction logs.");
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Get interaction log frequencies", description = "Returns the frequencies of the various interaction log types (i.e. INFO/WARN/ERROR).", tags = {
			"Logging" }, operationId = "getGlobalInteractionLogFrequencies")
	public List<ProjectLogLevelFrequencies> getLogFrequencies() throws StorageException {
		// The counting itself happens in LogServiceUtils over every index held by the wrapper, so
		// this endpoint spans all the interaction indexes gathered for the layer.
		return LogServiceUtils.obtainFrequencies(openInteractionLogIndexes(getIndexLayer()));
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Download interaction logs", description = "Returns a file download of all interaction logs.", tags = {
			"Logging" }, operationId = "downloadGlobalInteractionLogs")
	public Response downloadLog(@BeanParam LogFilteringParameters logFilteringParameters, int maxChars)
			throws StorageException {
		// The package-level file name is also used by the project-scoped service, so exports from
		// both scopes carry the same name; maxChars goes to LogServiceUtils unchanged.
		return LogServiceUtils.createLogDownload(INTERACTION_LOG_FILENAME, logFilteringParameters, maxChars,
				openInteractionLogIndexes(getIndexLayer()));
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Delete interaction logs", description = "Deletes all log entries that match the applied filters.", tags = {
			"Logging" }, operationId = "deleteGlobalInteractionLogs")
	public void deleteLogEntries(LogFilteringParameters logFilteringParameters) throws StorageException {
		// Deletion runs before the audit call, so if it throws StorageException no audit entry is
		// written for the attempt.
		LogServiceUtils.deleteLogEntries(logFilteringParameters, openInteractionLogIndexes(getIndexLayer()));
		// The audit call gets only the log kind, not the filters, because the deletion was not
		// limited to one project.
		AuditLogs.globalLogDeletion("interaction logs");
	}

	/**
	 * Open read (and write) access to all interaction log indexes available in the
	 * given {@link IndexLayer}.
	 */
	public static LogIndexesWrapper<ShortInteractionLog, DetailedWorkerLog> openInteractionLogIndexes(
			IndexLayer indexLayer) throws StorageException {

		// Each pair links a public project id to that project's interaction log index, and the
		// wrapper built from this list lets LogServiceUtils treat many indexes as one source.
		PairList<PublicProjectId, LogIndexBase<ShortInteractionLog, DetailedWorkerLog>> allWorkerLogIndexes = LogServiceUtils
				.getAllInteractionLogIndexes(indexLayer);

		return new LogIndexesWrapper<>(allWorkerLogIndexes);
	}

}
