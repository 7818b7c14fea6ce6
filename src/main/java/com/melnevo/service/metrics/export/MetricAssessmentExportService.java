/*
 * Serves a CSV download of a metric assessment. The GET handler wraps the optional baseline in an
 * Optional and has MetricAssessmentService compute the group assessments for the named threshold
 * configuration at the requested commit. It then hands them to a MetricAssessmentCsvConverter,
 * whose createCsvData method fills the response built by CsvServiceUtils. The response is cached
 * for one second, with an ETag built from analysis state, the request, issues and spec items, and
 * the caller needs VIEW permission on the project.
 */
package com.melnevo.service.metrics.export;

import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfigurationException;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.metrics.assessment.GroupAssessment;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;
import com.melnevo.service.framework.util.CsvServiceUtils;
import com.melnevo.service.issues.IssueContributor;
import com.melnevo.service.metrics.assessment.MetricAssessmentService;
import com.melnevo.service.requirements_tracing.SpecItemContributor;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * REST resource to serve up CSV files of the metrics assessments.
 */
@Path("api/projects/{project}/export-metric-assessment")
public class MetricAssessmentExportService extends ApiBase {

	/**
	 * Exports a CSV containing the metric assessment based on a metrics or metrics group configuration.
	 */
	@GET
	@Produces("text/csv")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Export metric assessment", description = "Exports the metric assessment based on a " +
			"threshold configuration as CSV.")
	@Cache(maxAge = 1, eTagContributors = {AnalysisStateContributor.class, RequestContributor.class, IssueContributor.class, SpecItemContributor.class})
	public Response exportMetricAssessmentAsCSV(@Parameter(
			description = "Id of the metric threshold configuration.",
			required = true
	) @QueryParam("configuration-name") String thresholdConfigurationName,
												@Parameter(
														description = "The timestamp used as baseline for trends. (No " +
																"trend will be computed if this parameter is not " +
																"specified."
												) @QueryParam("baseline") UnresolvedCommitDescriptor baseline,
												@Parameter(
														description = "Commit for which the data should be " +
																"provided."
												) @QueryParam("t") UnresolvedCommitDescriptor commit,
												@Parameter(
														description = "Metric assessment name.",
														required = true,
														allowEmptyValue = true
												) @QueryParam("uniform-path") UniformPath uniformPath)
			throws StorageException, MetricThresholdConfigurationException {
		// A missing baseline query parameter arrives as null and becomes an empty Optional; per
		// the parameter description, no trend is computed then.
		Optional<UnresolvedCommitDescriptor> parsedBaseline = Optional.ofNullable(baseline);
		// The uniform path is passed as its string form, the commit parameter is turned into the
		// history option that decides which state is read, and the work may use the service's
		// parallel task executor.
		List<GroupAssessment> assessmentResult =
				MetricAssessmentService.computeAssessmentResult(thresholdConfigurationName,
						serviceInfo,
						uniformPath.toString(), determineHistoryOption(commit), getUser(), parsedBaseline, false,
						getParallelTaskExecutor());
		// The configuration name is appended verbatim, so configuration "default" gives the name
		// MetricsTable-default.
		String csvFileName = "MetricsTable-" + thresholdConfigurationName;
		MetricAssessmentCsvConverter assessmentCsvConverter = new MetricAssessmentCsvConverter(assessmentResult);
		// The converter method is handed over as a method reference, so CsvServiceUtils decides
		// when the rows are actually produced.
		return CsvServiceUtils.createCsvResponse(csvFileName, assessmentCsvConverter::createCsvData);
	}
}
