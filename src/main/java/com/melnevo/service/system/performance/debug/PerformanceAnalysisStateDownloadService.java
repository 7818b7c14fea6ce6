/*
 * Builds a CSV download listing when each project's analysis entered each state, read from the
 * per-project performance indexes the base class opens. Each row pairs a project and a state with
 * that state's stored timestamp, written once as the raw number and once formatted for the UI. One
 * row is written for each entry in each index's state-change map.
 */
package com.melnevo.service.system.performance.debug;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.rest.MoreMediaTypes;
import org.solmerio.engine.index.run.performance.PerformanceIndexBase;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.util.ResponseUtils;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.Map;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateTimeUtils;

/**
 * Allows downloading of a CSV file with information about the timing of the different analysis states obtained from the
 * performance index of the repository.
 */
@Path("api/system/performance/debug/state-changes.csv")
public class PerformanceAnalysisStateDownloadService extends PerformanceDataDownloadServiceBase {

	/** Report timings of analysis state changes for all repositories. */
	@GET
	@Produces("text/csv")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Get timings of analysis state changes", description = "Allows downloading timing of analysis "
			+ "state changes as CSV.", tags = "Debugging")
	public Response getAnalysisStateChangeTiming() throws StorageException {
		// The indexes are opened inside createCsvContent, so this method only wraps the result in
		// a download response.
		Object entity = createCsvContent();
		return ResponseUtils.getFileDownloadResponse(entity, MoreMediaTypes.TEXT_CSV_TYPE,
				"performance-state-changes.csv");
	}

	/** Create CSV content from performance indexes. */
	private String createCsvContent() throws StorageException {
		// The list holds the project IDs and their indexes at the same positions, which is why the
		// loop below reads both by index i.
		PairList<PublicProjectId, PerformanceIndexBase> performanceIndexes = openPerformanceIndexes();
		StringBuilder builder = new StringBuilder();

		// header
		builder.append("Project;State;Timestamp;Readable Time\n");

		// content
		for (int i = 0; i < performanceIndexes.size(); i++) {
			// Within a project, rows come out in the iteration order of the map the index returns.
			for (Map.Entry<EAnalysisState, Long> entry : performanceIndexes.getSecond(i).getStateChangeTimestamps()
					.entrySet()) {
				builder.append(performanceIndexes.getFirst(i)).append(";");
				builder.append(entry.getKey()).append(";");
				// The raw timestamp stays in its own column, so the data can be sorted or computed
				// on without parsing the readable column next to it.
				builder.append(entry.getValue()).append(";");
				// The same value is formatted for people to read, so both time columns of a row
				// always describe the same moment.
				builder.append(DateTimeUtils.getUiFormattedDateString(entry.getValue())).append(";");
				builder.append("\n");
			}
		}

		return builder.toString();
	}

}
