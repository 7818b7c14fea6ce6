/*
 * Takes metric values per file and adds them to an upload session, after checking each metric ID
 * against the metric schema and converting each value to that metric's value type.
 * uploadExternalMetrics hands the entries to the session handling of the base class, and they come
 * back as request parts in processRequest. processRequest merges the non-code and code metric
 * descriptions into one schema map, checks and converts every value through convertValue and its
 * helpers, and stores all files' infos in the session with one call. Any invalid metric or value
 * fails the request with a bad request error.
 */
package com.melnevo.service.external.input;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.rest.EHttpMethod;
import com.melnevo.core.rest.IExternalUploadRequestPart;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoMetrics;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;
import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisImportSessionManager;
import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisSessionInfo;
import com.melnevo.index.project.ExternalCodeMetricsDescriptionIndex;
import com.melnevo.index.project.ExternalNonCodeMetricsDescriptionIndex;
import com.melnevo.index.project.MetricSchemaChangeEntry;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Uploads values of external metrics (as defined in the external metrics schema) for files into an upload session.
 */
@Path("api/projects/{project}/external-analysis/session/{sessionId}/external-metrics")
public class ExternalMetricsUploadService
		extends SessionBasedExternalAnalysisServiceBase<SessionBasedExternalAnalysisServiceQueryOptions> {

	/** Adds the metric values of one or more files to the session. */
	@PUT
	@Operation(summary = "Upload external metrics", description = "Adds metric values for one or more files to the "
			+ "session.", tags = "External Analysis")
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	public void uploadExternalMetrics(
			@Parameter(description = "The ID of the session, or \"auto-create\"") @PathParam("sessionId") String sessionId,
			@BeanParam SessionBasedExternalAnalysisServiceQueryOptions parameters,
			@RequestBody(required = true) List<ExternalMetricsEntry> externalMetrics) throws StorageException {
		// The entries go on as a new list of request parts; processRequest later casts each part
		// back to ExternalMetricsEntry.
		process(EHttpMethod.PUT, new ArrayList<>(externalMetrics), parameters, sessionId);
	}

	@Override
	protected void processRequest(ExternalAnalysisSessionInfo session,
			ExternalAnalysisImportSessionManager sessionManager, List<IExternalUploadRequestPart> requestBodyParts,
			SessionBasedExternalAnalysisServiceQueryOptions parameters) throws StorageException {
		// Both metric description indexes are read again on every request, so the check always
		// uses the schema as it currently stands.
		Map<String, MetricSchemaChangeEntry> schema = new HashMap<>();
		for (MetricSchemaChangeEntry entry : openGlobalIndex(ExternalNonCodeMetricsDescriptionIndex.class)
				.getAllMetrics()) {
			schema.put(entry.getMetricId(), entry);
		}
		// Code metrics are put after non-code metrics, so if both define the same metric ID, the
		// code metric's description wins.
		for (MetricSchemaChangeEntry entry : openGlobalIndex(ExternalCodeMetricsDescriptionIndex.class)
				.getAllMetrics()) {
			schema.put(entry.getMetricId(), entry);
		}

		ExternalAnalysisImportInfos infos = new ExternalAnalysisImportInfos();
		// The cast works only because every part of this service's requests is an
		// ExternalMetricsEntry passed by uploadExternalMetrics.
		for (IExternalUploadRequestPart part : requestBodyParts) {
			ExternalMetricsEntry entry = (ExternalMetricsEntry) part;
			PairList<String, Serializable> values = new PairList<>();
			for (Map.Entry<String, @Nullable Object> metric : entry.metrics().entrySet()) {
				MetricSchemaChangeEntry schemaEntry = schema.get(metric.getKey());
				// One unknown metric ID rejects the whole request. Nothing is stored, because
				// storing happens only after every entry has been checked.
				if (schemaEntry == null) {
					throw new BadRequestException("Attempted to upload value for metric which is not configured in "
							+ "the metric schema: " + metric.getKey());
				}
				// The values keep the iteration order of the uploaded metrics map.
				values.add(metric.getKey(), convertValue(schemaEntry, metric.getValue()));
			}
			infos.addInfo(new ExternalAnalysisImportInfoMetrics(entry.path(), values));
		}
		// All files of the request are stored in one call. An empty request list stores an empty
		// set of infos.
		sessionManager.storeNewImportInfosForSession(session, infos);
	}

	/**
	 * Converts the uploaded value to the value type of the metric.
	 *
	 * @throws BadRequestException if the value does not fit the type
	 */
	private static Serializable convertValue(MetricSchemaChangeEntry schemaEntry, @Nullable Object value) {
		String metric = schemaEntry.getMetricId();
		// A metric mapped to JSON null is rejected rather than skipped.
		if (value == null) {
			throw new BadRequestException("Attempted to upload null value for metric which is not allowed: " + metric);
		}
		return switch (schemaEntry.getMetricDirectoryEntry().getValueType()) {
		// Numeric values are widened or kept as double, e.g. an uploaded 5 becomes 5.0. Timestamps
		// and dates are cut to a long, e.g. 12.7 becomes 12.
		case NUMERIC -> toNumber(metric, value).doubleValue();
		case TIMESTAMP, DATE_ONLY -> toNumber(metric, value).longValue();
		case ASSESSMENT -> toAssessment(metric, value);
		case COUNTER_SET -> throw new BadRequestException("Upload of counter set metrics not supported: " + metric);
		};
	}

	private static Number toNumber(String metric, Object value) {
		// Only values that are already numbers are accepted; a numeric string such as "5" is
		// rejected.
		if (value instanceof Number number) {
			return number;
		}
		throw new BadRequestException(
				"Upload of non-numeric value for this type of metric is not supported: " + metric);
	}

	/** Converts a list of the red, yellow and green counts into an assessment. */
	private static Assessment toAssessment(String metric, Object value) {
		// A JSON array arrives as a List, so an assessment must be uploaded as an array.
		if (!(value instanceof List<?> counts)) {
			throw new BadRequestException(
					"Upload of non-list/non-array value for this type of metric is not supported: " + metric);
		}
		if (counts.size() != 3) {
			throw new BadRequestException("Expected array/list of size 3 for an assessment metric: " + metric);
		}
		// The position in the list gives the color. For example, [2, 0, 7] means 2 red, 0 yellow
		// and 7 green.
		ETrafficLightColor[] colors = { ETrafficLightColor.RED, ETrafficLightColor.YELLOW, ETrafficLightColor.GREEN };
		Assessment assessment = new Assessment();
		for (int i = 0; i < 3; i++) {
			Object count = counts.get(i);
			if (count == null) {
				throw new BadRequestException(
						"Upload of null value as component type of an assessment metric is not supported: " + metric);
			}
			if (!(count instanceof Number number)) {
				throw new BadRequestException("Upload of non-numeric value as component type for assessment metric "
						+ "is not supported: " + metric);
			}
			// intValue drops any fraction, so a count of 1.9 is added as 1.
			assessment.add(colors[i], number.intValue());
		}
		return assessment;
	}

	/**
	 * The uploaded metric values of one file.
	 *
	 * @param path    the uniform path of the file
	 * @param metrics the values by metric ID
	 */
	public record ExternalMetricsEntry(@JsonProperty("path") String path,
			@JsonProperty("metrics") Map<String, @Nullable Object> metrics) implements IExternalUploadRequestPart {
	}
}
