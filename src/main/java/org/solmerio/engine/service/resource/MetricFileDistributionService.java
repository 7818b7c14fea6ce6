/*
 * Serves a GET endpoint that sums one numeric metric over the childless entries below a uniform
 * path, giving one total per supplied file pattern. The metric's value position comes from the
 * directory schema of a retrieval strategy chosen by the path's type. getMetricValues gathers
 * (path, value) pairs for the childless entries at the requested history point, and
 * aggregateMetricValues adds each value to the first pattern that matches its path. Paths matching
 * no pattern are dropped, and the result lists the totals in the same order as the patterns.
 */
package org.solmerio.engine.service.resource;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.ReadCacheEnabled;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;
import com.melnevo.service.issues.IssueContributor;
import com.melnevo.service.requirements_tracing.SpecItemContributor;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import com.melnevo.core.metrics.schema.MetricSchemaRetrieverFactory;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import com.melnevo.service.base.ApiBase;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.index.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Service for metric file distribution. */
@ReadCacheEnabled
@Path("api/projects/{project}/metrics/file-distribution")
@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class,
		IssueContributor.class, SpecItemContributor.class })
public class MetricFileDistributionService extends ApiBase {

	// Used only to report incomplete metric entries, which are skipped instead of failing the
	// request.
	private static final Logger LOGGER = LogManager.getLogger();

	/** Retrieves the metric file distribution for the provided metric and regexps. */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get metric file distribution", description = "Retrieves the metric file distribution for the provided metric and regexps.", responses = {
			@ApiResponse(responseCode = "400", description = "Invalid regular expressions provided.") }, tags = "Metrics")
	public List<Double> getMetricFileDistribution(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t")
			UnresolvedCommitDescriptor commit,
			@Parameter(description = "Uniform path to compute metric file distribution for", required = true, allowEmptyValue = true) @QueryParam("uniform-path")
			UniformPath uniformPath,
			@Parameter(description = "Metric name to compute file distribution for", required = true) @QueryParam("metric-name")
			String metricName,
			@Parameter(description = "Regular expressions identifying the file to compute the metric distribution for") @QueryParam("file-regexps")
			List<Pattern> fileRegexps) throws StorageException {
		// The strategy is built here only to read the schema, and getMetricValues builds an equal
		// one again from the same arguments.
		int metricPosition = MetricRetrievalStrategyFactory
				.getStrategy(uniformPath.getType(), getProjectStorageSystem(), getGlobalStorageSystem(), getUser(),
						new MetricSchemaRetrieverFactory(getProjectStorageSystem()))
				.getMetricDirectorySchema().getValuePosition(metricName);
		// The commit descriptor is turned into a history option, so values come from the requested
		// branch and time.
		PairList<String, Double> metricValues = getMetricValues(uniformPath, determineHistoryOption(commit),
				metricPosition);

		return aggregateMetricValues(metricValues, fileRegexps);
	}

	// Returns one pair per childless, complete entry, keeping the order the strategy returns them
	// in. A null metric value is stored as null.
	private PairList<String, Double> getMetricValues(UniformPath uniformPath, HistoryAccessOption historyAccessOption,
			int metricPosition) throws StorageException {
		List<String> allSourcePaths = new ArrayList<>(ArchitectureMetricsUtils
				.getArchitectureFreeSourcePaths(uniformPath.toString(), getProjectStorageSystem(), historyAccessOption));
		IMetricRetrievalStrategy metricRetrievalStrategy = MetricRetrievalStrategyFactory
				.getStrategy(uniformPath.getType(), getProjectStorageSystem(), getGlobalStorageSystem(), getUser(),
						new MetricSchemaRetrieverFactory(getProjectStorageSystem()));
		List<MetricDirectoryEntry> entries = metricRetrievalStrategy.getMetricDirectoryEntries(allSourcePaths,
				historyAccessOption);
		PairList<String, Double> metricValues = new PairList<>();

		for (MetricDirectoryEntry entry : entries) {
			// Only entries without children contribute, so values of entries that have children
			// are never added.
			if (!entry.hasChildren()) {
				// An incomplete entry is logged and skipped, so one bad entry does not fail the
				// whole request.
				if (entry.isIncomplete()) {
					LOGGER.error("Encountered incomplete entry: " + entry);
					continue;
				}

				String entryPath = entry.getUniformPath();
				Object value = entry.getValue(metricPosition);
				// Null passes through unchanged, but any non-Double value turns the request into a
				// 400 response.
				if (value != null && !(value instanceof Double)) {
					throw new BadRequestException("The requested metric does not have numeric values.");
				}
				metricValues.add(entryPath, (Double) value);
			}
		}
		return metricValues;
	}

	// Index j of the result is the total for pattern j, and each path counts toward at most one
	// pattern. For example, with patterns ["Test", "\\.java$"] and "a/FooTest.java" = 3.0, find()
	// matches the substring "Test" first, so the result is [3.0, 0.0]. With no patterns, the
	// result is an empty list.
	private static List<Double> aggregateMetricValues(PairList<String, Double> metricValues, List<Pattern> patterns) {
		Double[] aggregatedValues = new Double[patterns.size()];
		// Starting at zero makes patterns with no matching path report 0.0 instead of null.
		Arrays.fill(aggregatedValues, 0d);
		for (int i = 0; i < metricValues.size(); i++) {
			String uniformPath = metricValues.getFirst(i);
			for (int j = 0; j < patterns.size(); j++) {
				Matcher matcher = patterns.get(j).matcher(uniformPath);
				// find() accepts a match anywhere in the path, not only a match of the whole path.
				if (matcher.find()) {
					aggregatedValues[j] += metricValues.getSecond(i);
					break;
				}
			}
		}
		// Returns a fixed-size list view of the array.
		return Arrays.asList(aggregatedValues);
	}

}
