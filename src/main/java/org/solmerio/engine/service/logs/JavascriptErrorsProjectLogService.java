/*
 * Offers the JavaScript error log operations of the global service, limited to the project in the
 * path api/projects/{project}/logs/javascript-errors. Every endpoint goes through
 * openJavascriptErrorLogIndexes. That method has LogServiceUtils.determineIndexForProject pick one
 * index for the project and wraps it, paired with the project id, for the LogServiceUtils call.
 * The export file name is borrowed from the global service's package-private constant, and each
 * request reopens the index.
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

import org.solmerio.engine.index.core.DetailedJavaScriptErrorLog;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.shared.PublicProjectId;
import com.melnevo.core.log.js.ShortJavaScriptErrorLog;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Resource for access to JavaScript error entries of a single project (project
 * scope).
 */
@Path("api/projects/{project}/logs/javascript-errors")
public class JavascriptErrorsProjectLogService extends ApiBase
		implements ProjectLogServiceApi<ShortJavaScriptErrorLog, DetailedJavaScriptErrorLog> {

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Get all JS error logs", description = "Returns a list of all JavaScript error short logs.", tags = {
			"Logging" }, operationId = "getProjectJavascriptErrorLogs")
	public ShortLogResponse<ShortJavaScriptErrorLog> getAllShortLogs(PublicProjectId project,
			@BeanParam LogFilteringParameters logFilteringParameters) throws StorageException {
		// The wrapper holds one project/index pair, so results come only from the index chosen for
		// this project.
		return LogServiceUtils.getShortLogs(logFilteringParameters, openJavascriptErrorLogIndexes(project));
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Get JS error detail log", description = "Returns the detailed JavaScript error log entry for the given timestamp.", tags = {
			"Logging" }, operationId = "getProjectJavascriptErrorLog")
	public DetailedJavaScriptErrorLog getDetailedLog(PublicProjectId project, long timestamp) throws StorageException {
		// The detailed entry is looked up by timestamp within the single chosen index.
		return LogServiceUtils
				.getDetailedLogEntry(openJavascriptErrorLogIndexes(project), timestamp);
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Get JS error frequencies", description = "Returns the number of JavaScript error logs.", tags = {
			"Logging" }, operationId = "getProjectJavascriptErrorLogFrequencies")
	public List<ProjectLogLevelFrequencies> getLogFrequencies(PublicProjectId project) throws StorageException {
		// Only the one index chosen for the project is counted.
		return LogServiceUtils.obtainFrequencies(openJavascriptErrorLogIndexes(project));
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Download JS error logs", description = "Returns a file download of the JavaScript error logs.", tags = {
			"Logging" }, operationId = "downloadProjectJavascriptErrorLogs")
	public Response downloadLog(PublicProjectId project, LogFilteringParameters logFilteringParameters, int maxChars)
			throws StorageException {
		// This reads a package-private constant of JavascriptErrorsGlobalLogService, so both
		// classes must stay in the same package.
		return LogServiceUtils.createLogDownload(JavascriptErrorsGlobalLogService.JAVASCRIPT_ERRORS_LOG_FILENAME,
				logFilteringParameters, maxChars, openJavascriptErrorLogIndexes(project));
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Delete JS error logs", description = "Deletes all log entries in the specified project that match the applied filters.", tags = {
			"Logging" }, operationId = "deleteProjectJavascriptErrorLogs")
	public void deleteLogEntries(PublicProjectId project, LogFilteringParameters logFilteringParameters)
			throws StorageException {
		// The deletion is limited by the filters and by the single index opened for the project.
		LogServiceUtils.deleteLogEntries(logFilteringParameters, openJavascriptErrorLogIndexes(project));
		// The audit call runs after a successful deletion and records the project id.
		AuditLogs.projectLogDeletion("JS error logs", project);
	}

	/**
	 * Opens exactly one index for the project and returns it in a wrapper so it can be used by the
	 * same LogServiceUtils methods that handle many indexes.
	 */
	private LogIndexesWrapper<ShortJavaScriptErrorLog, DetailedJavaScriptErrorLog> openJavascriptErrorLogIndexes(
			PublicProjectId projectId) throws StorageException {

		// determineIndexForProject gets two factories: one opens the global JavaScript error log
		// index and the other opens the project's own index; LogServiceUtils decides which one
		// applies, and the chosen index is keyed by the requested project id.
		PairList<PublicProjectId, LogIndexBase<ShortJavaScriptErrorLog, DetailedJavaScriptErrorLog>> javascriptErrorLogIndexes = PairList
				.from(projectId, LogServiceUtils.determineIndexForProject(projectId, serviceInfo.getIndexLayer(),
						layer -> LogServiceUtils.getGlobalJavaScriptErrorLogIndex(layer),
						(layer, projId) -> LogServiceUtils.getProjectJavaScriptErrorLogIndex(layer, projId)));

		return new LogIndexesWrapper<>(javascriptErrorLogIndexes);
	}

}
