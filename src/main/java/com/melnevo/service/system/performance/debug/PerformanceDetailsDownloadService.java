/*
 * Builds a semicolon-separated CSV of every trigger performance detail entry in the performance
 * indexes returned by the inherited openPerformanceIndexes, and serves it as a file download named
 * performance-trigger-details.csv. The GET handler delegates to createCsvContent. That method
 * writes one header line and then one line per detail entry, walking the indexes in list order and
 * the entries in the order getAllDetails returns them.
 */
package com.melnevo.service.system.performance.debug;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.rest.MoreMediaTypes;
import org.solmerio.engine.index.run.performance.PerformanceDetailEntry;
import org.solmerio.engine.index.run.performance.PerformanceIndexBase;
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
import org.solmerio.lib.commons.filesystem.ByteUnit;

/**
 * API to download the trigger performance details of all performance indexes as CSV.
 */
@Path("api/system/performance/debug/trigger/details.csv")
public class PerformanceDetailsDownloadService extends PerformanceDataDownloadServiceBase {
	@GET
	@Produces("text/csv")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Get detailed trigger performance metrics", description = "Allows downloading the detailed trigger performance data as CSV. "
			+ "The feature toggle -Dcom.melnevo.log_performance_details=true must be enabled.", tags = "Debugging")
	public Response getTriggerPerformanceDetails() throws StorageException {
		Object entity = createCsvContent();
		return ResponseUtils.getFileDownloadResponse(entity, MoreMediaTypes.TEXT_CSV_TYPE,
				"performance-trigger-details.csv");
	}

	/**
	 * Each row has nine fixed columns followed by one name/time pair per entry in the detail's
	 * section map. A detail with three sections therefore ends with six extra cells, so a row can
	 * be wider than the single section pair named in the header.
	 */
	private String createCsvContent() throws StorageException {
		PairList<PublicProjectId, PerformanceIndexBase> performanceIndexes = openPerformanceIndexes();
		StringBuilder builder = new StringBuilder();
		builder.append(
				"Project;State;Trigger;Worker;Start (timestamp);Duration (sec);Storage Calls;Storage Time (sec);Memory (MB);Section Name; Section Time (sec);\n");
		for (int i = 0; i < performanceIndexes.size(); i++) {
			for (PerformanceDetailEntry detail : performanceIndexes.getSecond(i).getAllDetails()) {
				builder.append(detail.getProjectId()).append(";");
				builder.append(detail.getState()).append(";");
				builder.append(detail.getTrigger()).append(";");
				builder.append(detail.getMainWorkerPerformance().workerId()).append(";");
				builder.append(detail.getMainWorkerPerformance().startTime().toEpochMilli()).append(";");
				// Duration.toSeconds truncates to whole seconds, so a 2.9 second run is written as
				// 2.
				builder.append(detail.getMainWorkerPerformance().duration().toSeconds()).append(";");
				builder.append(detail.getStorageCalls()).append(";");
				// Milliseconds become fractional seconds through floating-point division, so 1500
				// ms is written as 1.5. The section times below use the same conversion.
				builder.append(detail.getStorageTimeMillis() / 1000.0).append(";");
				builder.append(ByteUnit.BYTES.toMebiBytes(detail.getMainWorkerPerformance().maxMemoryBytes()))
						.append(";");
				for (Map.Entry<String, Long> entry : detail.getSectionTimeMillis().entrySet()) {
					builder.append(entry.getKey()).append(";");
					builder.append(entry.getValue() / 1000.0).append(";");
				}
				builder.append("\n");
			}
		}
		return builder.toString();
	}

}
