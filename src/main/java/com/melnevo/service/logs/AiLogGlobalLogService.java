/*
 * Implements the global AI log endpoints across all projects. Every operation first opens all AI
 * log indexes through LogServiceUtils.getAllAiLogIndexes and wraps them in a LogIndexesWrapper. It
 * then passes the wrapper to the matching LogServiceUtils helper for listing, single-entry lookup,
 * level frequencies, download or deletion. The indexes are reopened on every request, and no state
 * is kept between calls. The HTTP method and parameter annotations are mostly absent here, so
 * JAX-RS applies the ones declared on IGlobalLogServiceApi.
 */
package com.melnevo.service.logs;

import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.log.AuditLogs;
import com.melnevo.core.log.LogEntryIdentifier;
import org.solmerio.engine.index.core.LogIndexBase;
import com.melnevo.core.log.ai.DetailedAiLog;
import com.melnevo.core.log.ai.ShortAiLog;
import com.melnevo.service.base.ApiBase;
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

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/** Endpoint for getting logs from all projects (global logs). */
@Path("api/logs/ai")
public class AiLogGlobalLogService extends ApiBase implements IGlobalLogServiceApi<ShortAiLog, DetailedAiLog> {

	/**
	 * This is package-visible so that AiLogProjectLogService can give its downloads the same base
	 * file name.
	 */
	static final String AI_LOG_FILENAME = "MelnevoAiLogExport";

	@Override
	@Operation(summary = "Get all AI logs", description = "Returns a list of all AI short logs.", tags = "Logging", operationId = "getGlobalAiLogs")
	public ShortLogResponse<ShortAiLog> getAllShortLogs(LogFilteringParameters logFilteringParameters)
			throws StorageException {
		// The current index layer decides which indexes are opened; filtering and paging are left
		// to LogServiceUtils.getShortLogs.
		return LogServiceUtils.getShortLogs(logFilteringParameters, openAiLogIndexes(getIndexLayer()));
	}

	@Override
	@Operation(summary = "Get AI detail log", description = "Returns the detailed AI log entry for the given timestamp.", tags = "Logging", operationId = "getGlobalAiLog")
	public DetailedAiLog getDetailedLog(LogEntryIdentifier logEntryIdentifier) throws StorageException {
		// The entry is resolved across all projects' indexes through the wrapper, so the
		// identifier alone selects it.
		return LogServiceUtils.getDetailedLogEntry(openAiLogIndexes(getIndexLayer()), logEntryIdentifier);
	}

	@Override
	@Operation(summary = "Get AI log frequencies", description = "Returns the frequencies of the various AI log types (i.e. INFO/WARN/ERROR).", tags = "Logging", operationId = "getGlobalAiLogFrequencies")
	public List<ProjectLogLevelFrequencies> getLogFrequencies() throws StorageException {
		return LogServiceUtils.obtainFrequencies(openAiLogIndexes(getIndexLayer()));
	}

	@Override
	@Operation(summary = "Download AI logs", description = "Returns a file download of all AI logs.", tags = "Logging", operationId = "downloadGlobalAiLogs")
	public Response downloadLog(@BeanParam LogFilteringParameters logFilteringParameters, int maxChars)
			throws StorageException {
		// maxChars is passed through unchanged to the download helper together with the shared
		// export name.
		return LogServiceUtils.createLogDownload(AI_LOG_FILENAME, logFilteringParameters, maxChars,
				openAiLogIndexes(getIndexLayer()));
	}

	@Override
	@Operation(summary = "Delete AI logs", description = "Deletes all log entries that match the applied filters.", tags = "Logging", operationId = "deleteGlobalAiLogs")
	public void deleteLogEntries(LogFilteringParameters logFilteringParameters) throws StorageException {
		LogServiceUtils.deleteLogEntries(logFilteringParameters, openAiLogIndexes(getIndexLayer()));
		// The audit entry is written only after the deletion returns, so a StorageException thrown
		// by the deletion leaves no audit record.
		AuditLogs.globalLogDeletion("AI logs");
	}

	/**
	 * Each project id is paired with its AI log index so that results can be attributed to
	 * projects. The method is static because it depends only on the index layer it is given.
	 */
	private static LogIndexesWrapper<ShortAiLog, DetailedAiLog> openAiLogIndexes(IndexLayer indexLayer)
			throws StorageException {
		PairList<PublicProjectId, LogIndexBase<ShortAiLog, DetailedAiLog>> allAiLogIndexes =
				LogServiceUtils.getAllAiLogIndexes(indexLayer);
		return new LogIndexesWrapper<>(allAiLogIndexes);
	}
}
