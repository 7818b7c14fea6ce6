/*
 * Serves the global JavaScript error log endpoints under api/logs/javascript-errors through
 * LogServiceUtils. Each endpoint opens every JavaScript error log index through
 * openJavascriptErrorLogIndexes and hands the resulting wrapper to LogServiceUtils for listing,
 * frequency counts, download or deletion. Unlike the interaction services, a detailed entry can be
 * fetched by timestamp. Indexes are reopened for each request, and the public static opener takes
 * the index layer as an argument.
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
import org.solmerio.engine.index.core.DetailedJavaScriptErrorLog;
import com.melnevo.core.log.js.ShortJavaScriptErrorLog;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;

/**
 * Resource for access to JavaScript error entries of all projects (global
 * scope).
 */
@Path("api/logs/javascript-errors")
public class JavascriptErrorsGlobalLogService extends ApiBase
		implements GlobalLogServiceApi<ShortJavaScriptErrorLog, DetailedJavaScriptErrorLog> {

	/** File name for the downloadable JS error log file. */
	/* package */ static final String JAVASCRIPT_ERRORS_LOG_FILENAME = "MelnevoJavaScriptErrorLogExport";

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Get all JS error logs", description = "Returns a list of all JavaScript error short logs.", tags = {
			"Logging" }, operationId = "getGlobalJavascriptErrorLogs")
	public ShortLogResponse<ShortJavaScriptErrorLog> getAllShortLogs(LogFilteringParameters logFilteringParameters)
			throws StorageException {
		// The filter parameters go to LogServiceUtils unchanged, and the search covers every
		// JavaScript error index the layer returns.
		return LogServiceUtils.getShortLogs(logFilteringParameters, openJavascriptErrorLogIndexes(getIndexLayer()));
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Get JS error detail log", description = "Returns the detailed JavaScript error log entry for the given timestamp.", tags = {
			"Logging" }, operationId = "getGlobalJavascriptErrorLog")
	public DetailedJavaScriptErrorLog getDetailedLog(long timestamp) throws StorageException {
		// The wrapper's index type parameters give the detailed entry its type.
		return LogServiceUtils
				.getDetailedLogEntry(openJavascriptErrorLogIndexes(getIndexLayer()), timestamp);
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Get JS error frequencies", description = "Returns the number of JavaScript error logs.", tags = {
			"Logging" }, operationId = "getGlobalJavascriptErrorLogFrequencies")
	public List<ProjectLogLevelFrequencies> getLogFrequencies() throws StorageException {
		// Although the operation describes a count, the result has the same list-of-frequencies
		// shape as the other log services.
		return LogServiceUtils.obtainFrequencies(openJavascriptErrorLogIndexes(getIndexLayer()));
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Download JS error logs", description = "Returns a file download of the JavaScript error logs.", tags = {
			"Logging" }, operationId = "downloadGlobalJavascriptErrorLogs")
	public Response downloadLog(@BeanParam LogFilteringParameters logFilteringParameters, int maxChars)
			throws StorageException {
		// The package-private file name is shared with the project-scoped JavaScript error
		// service, so both scopes export under one name.
		return LogServiceUtils.createLogDownload(JAVASCRIPT_ERRORS_LOG_FILENAME, logFilteringParameters, maxChars,
				openJavascriptErrorLogIndexes(getIndexLayer()));
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Delete JS error logs", description = "Deletes all log entries that match the applied filters.", tags = {
			"Logging" }, operationId = "deleteGlobalJavascriptErrorLogs")
	public void deleteLogEntries(LogFilteringParameters logFilteringParameters) throws StorageException {
		// Matching entries are removed from every index in the wrapper before the audit entry is
		// written, so a StorageException here leaves no audit record.
		LogServiceUtils.deleteLogEntries(logFilteringParameters, openJavascriptErrorLogIndexes(getIndexLayer()));
		// The audit call gets only the log kind, because the deletion was not tied to a project.
		AuditLogs.globalLogDeletion("JS error logs");
	}

	/**
	 * Open read (and write) access to all JavaScript error log indexes available in
	 * the given {@link IndexLayer}.
	 */
	public static LogIndexesWrapper<ShortJavaScriptErrorLog, DetailedJavaScriptErrorLog> openJavascriptErrorLogIndexes(
			IndexLayer indexLayer) throws StorageException {

		// The collection from getAllJavaScriptErrorLogIndexes goes straight into the wrapper, and
		// its type arguments are inferred from this method's return type.
		return new LogIndexesWrapper<>(LogServiceUtils.getAllJavaScriptErrorLogIndexes(indexLayer));
	}

}
