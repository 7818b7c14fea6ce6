/*
 * Serves two read-only endpoints for metric distributions of a resource sub-tree: one at a single
 * point in history, and one at "delta" comparing the start and end of a time range. Each request
 * builds a metric retrieval strategy from the uniform path's type, the project and global storage,
 * and the user. It then checks the principal metric index against that strategy's schema and
 * passes everything to a new MetricDistributionProvider, which buckets the complete leaf entries
 * by principal metric value. Checking fails with BadRequestException before any metric entries are
 * read.
 */
package org.solmerio.engine.service.resource;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;
import com.melnevo.service.issues.IssueContributor;
import com.melnevo.service.requirements_tracing.SpecItemContributor;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.List;

import com.melnevo.core.metrics.schema.MetricSchemaRetrieverFactory;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.index.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import org.solmerio.engine.service.shared.data.MetricDistributionEntry;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Service for metric distributions and deltas.
 */
@Path("api/projects/{project}/metric-distribution")
public class MetricDistributionService extends TimeRangeResourceServiceBase {

	/**
	 * Computes a metric distribution
	 *
	 * @throws StorageException
	 * 			in case of errors getting the metric directory entries from the file store.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class,
			SpecItemContributor.class, IssueContributor.class })
	@Operation(summary = "Get metric distribution", description = "Retrieves metric distributions for a resource sub-tree. "
			+ "A metric distribution can basically be thought of as a table which describes the distribution of a set "
			+ "of specified metrics with respect to a selected metric (called \"principal metric\") according to a "
			+ "set of given ranges (which are consecutive intervals based on a set of given boundaries).",
			tags = { "Metrics", "Delta" }, responses = {
					@ApiResponse(responseCode = "400", description = "Neither start timestamp nor time range provided."),
					@ApiResponse(responseCode = "400", description = "Provided end timestamp is smaller than start timestamp."),
					@ApiResponse(responseCode = "400", description = "Invalid metric index provided."),
					@ApiResponse(responseCode = "400", description = "Metric with provided index is not a numeric metric.") })
	public List<MetricDistributionEntry> getMetricDistribution(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time "
					+ "(in milliseconds since 1970) for which the data should be provided. "
					+ "This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(description = "Uniform path to obtain the metric distribution for", required = true, allowEmptyValue = true) @QueryParam("uniform-path") UniformPath uniformPath,
			@BeanParam MetricDistributionServiceQueryOptions metricDistributionParameters) throws StorageException {

		// The strategy depends on the uniform path's type, so the same schema and entries are used
		// for both the validity check and the distribution.
		IMetricRetrievalStrategy metricRetrievalStrategy = MetricRetrievalStrategyFactory.getStrategy(
				uniformPath.getType(), getProjectStorageSystem(), getGlobalStorageSystem(), getUser(),
				new MetricSchemaRetrieverFactory(getProjectStorageSystem()));

		// When the principal-metric-index query parameter is absent, it defaults to -1, which the
		// check below turns into a bad request.
		int principalMetricIndex = metricDistributionParameters.getPrincipalMetricIndex();
		// The provider sorts each leaf into the bucket whose upper boundary is the smallest one at
		// or above the principal value, and only Double values take part. A non-numeric principal
		// metric is therefore rejected here.
		checkValidDoubleMetric(metricRetrievalStrategy.getMetricDirectorySchema(), principalMetricIndex);
		// These lists are passed on without checks here; their order sets the order of values in
		// every returned entry, and the boundaries become the buckets' upper limits.
		List<Integer> metricIndexes = metricDistributionParameters.getMetricIndexes();
		List<Double> boundaries = metricDistributionParameters.getBoundaries();

		// A fresh provider is used because it stores bucket sums and principal minimum and maximum
		// in instance fields that each computation overwrites.
		return new MetricDistributionProvider().getMetricDistributionFor(uniformPath,
				metricRetrievalStrategy,
				determineHistoryOption(commit),
				principalMetricIndex,
				metricIndexes,
				boundaries);
	}

	/**
	 * Computes a metric distribution delta and the metric distribution.
	 *
	 * @throws StorageException
	 * 			in case of errors getting the metric directory entries from the file store.
	 */
	@GET
	@Path("delta")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get metric distribution delta", description = "Retrieves metrics distribution with deltas "
			+ "for a resource sub-tree. "
			+ "A metric distribution delta can basically be thought of as a table which describes the distribution "
			+ "of the delta for a set of specified metrics with respect to a selected metric delta (called "
			+ "\"principal metric delta\") according to a set of given ranges (which are consecutive intervals "
			+ "based on a set of given boundaries).", tags = { "Metrics", "Delta" }, responses = {
					@ApiResponse(responseCode = "400", description = "Neither start timestamp nor time range provided."),
					@ApiResponse(responseCode = "400", description = "Provided end timestamp is smaller than start timestamp."),
					@ApiResponse(responseCode = "400", description = "Invalid metric index provided."),
					@ApiResponse(responseCode = "400", description = "Metric with provided index is not a numeric metric.") })
	public MetricDistributionWithDelta getMetricDistribution(
			@BeanParam TimeRangeResourceServiceQueryOptions timeRangeParameters,
			@BeanParam MetricDistributionServiceQueryOptions metricDistributionParameters) throws StorageException {
		// The resulting range supplies both history points below, so the end must be read before
		// the start, independently of each other.
		TimeRange timeRange = createTimeRange(timeRangeParameters);

		// The end snapshot supplies the distribution that is returned; the start snapshot is only
		// used to compute the deltas against it.
		HistoryAccessOption endHistoryOption = IndexUtils.createReadHistoryAccessOption(timeRange.getEnd());
		HistoryAccessOption startHistoryOption = IndexUtils.createReadHistoryAccessOption(timeRange.getStart());

		// Unlike the single-point endpoint, the uniform path comes from the time range options
		// rather than its own query parameter.
		IMetricRetrievalStrategy metricRetrievalStrategy = MetricRetrievalStrategyFactory.getStrategy(
				timeRangeParameters.getUniformPath().getType(), getProjectStorageSystem(), getGlobalStorageSystem(),
				getUser(), new MetricSchemaRetrieverFactory(getProjectStorageSystem()));

		int principalMetricIndex = metricDistributionParameters.getPrincipalMetricIndex();
		// Validation uses the current schema once; the same index is then applied to entries read
		// at both history points.
		checkValidDoubleMetric(metricRetrievalStrategy.getMetricDirectorySchema(), principalMetricIndex);
		List<Integer> metricIndexes = metricDistributionParameters.getMetricIndexes();
		List<Double> boundaries = metricDistributionParameters.getBoundaries();

		// The delta computation reads the start's principal minimum and maximum before the end
		// computation overwrites them. Sharing this instance between requests would mix those
		// values, so each request gets its own.
		MetricDistributionProvider metricDistributionProvider = new MetricDistributionProvider();

		// Both distributions are trimmed to the same combined bounds before deltas are taken
		// pairwise by position, so bucket i of start is compared with bucket i of end.
		return metricDistributionProvider.getMetricDistributionWithDeltaFor(timeRangeParameters.getUniformPath(),
				metricRetrievalStrategy,
				startHistoryOption,
				endHistoryOption,
				principalMetricIndex,
				metricIndexes,
				boundaries);
	}

	/**
	 * Checks whether the metric at the given index is a valid and numeric metric.
	 */
	private static void checkValidDoubleMetric(MetricDirectorySchema schema, int index) {
		// With a schema of 5 entries, valid indexes are 0 to 4; both -1 and 5 are rejected.
		if (index < 0 || index >= schema.getAllEntries().size()) {
			throw new BadRequestException("Invalid metric index  " + index);
		}

		// A valid index can still name a non-numeric metric, which could never fill the buckets.
		if (schema.getAllEntries().get(index).getValueType() != EMetricValueType.NUMERIC) {
			throw new BadRequestException("Metric with index " + index + " is not a numeric metric");
		}
	}

}
