package org.solmerio.engine.service.resource;

import com.fasterxml.jackson.annotation.JsonProperty;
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
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import com.melnevo.core.metrics.schema.MetricSchemaRetrieverFactory;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.index.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Service for retrieving metric hotspots
 */
@ReadCacheEnabled
@Path("api/projects/{project}/metrics/hotspots")
@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class,
		IssueContributor.class, SpecItemContributor.class })
public class MetricHotspotService extends ApiBase {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Whether we already logged about a missing metric value */
	private boolean missingMetricValueLogged = false;

	/**
	 * Retrieve metric hotspots
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get metric hotspots", description = "Retrieves the metric hotspots for the provided parameters. "
			+ "Hotspots are determined using the aggregation information of the metric. The result is determined by ranking all "
			+ "elements with regards to each individual metric and computing an overall ranking by equally weighting each "
			+ "metric rank.", responses = {
					@ApiResponse(responseCode = "400", description = "Hotspots cannot be determined for non-numeric "
							+ "metrics.") }, tags = { "Metrics" })
	public List<ScoredMetricDirectoryEntry> getMetricHotspots(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds "
					+ "since 1970) for which the data should be provided. This can optionally be prefixed "
					+ "by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(description = "Uniform path to compute metric hotspots for", required = true, allowEmptyValue = true) @QueryParam("uniform-path") UniformPath uniformPath,
			@Parameter(description = "Metric indexes to compute metric hotspots for", required = true) @QueryParam("metric-indexes") List<Integer> metricIndexes,
			@Parameter(description = "Maximum result count to return", required = true) @QueryParam("num-results") @DefaultValue("-1") int numResults,
			@Parameter(description = "The score at which to perform a cutoff (i.e., files with this score or higher "
					+ "will no longer be displayed)", required = true) @QueryParam("score-cutoff") double scoreCutoff)
			throws StorageException {
		// The strategy is chosen by the type of the requested path.
		IMetricRetrievalStrategy metricRetrievalStrategy = MetricRetrievalStrategyFactory.getStrategy(
				uniformPath.getType(),
				getProjectStorageSystem(),
				getGlobalStorageSystem(),
				getUser(),
				new MetricSchemaRetrieverFactory(getProjectStorageSystem()));
		// Only leaf entries below the requested path are ranked.
		List<MetricDirectoryEntry> leaves = MetricServiceUtil
				.extractLeaves(
						metricRetrievalStrategy.getMetricDirectoryEntries(
								Collections.singletonList(uniformPath.toString()),
								determineHistoryOption(commit)));
		// Returns early, so no schema lookup or scoring happens when there is nothing to rank.
		if (leaves.isEmpty()) {
			return new ArrayList<>();
		}

		return determineHotspots(metricIndexes, numResults, scoreCutoff, leaves,
				metricRetrievalStrategy.getMetricDirectorySchema());
	}

	/**
	 * Determine the hotspots among the provided directory entries.
	 * 
	 * @param metricIndexes
	 *            Metric indexes which metrics should be used for determination.
	 * @param numResults
	 *            The number of entries to return
	 * @param scoreCutoff
	 *            the score threshold up to which to return elements.
	 * @param entries
	 *            List of metric directory entries from which hotspots should be determined
	 * @param schema
	 *            metric directory schema containing meta-information regarding the metrics of the entries
	 * @return A list of the first numResults entries for the provided metric indexes which are below the given
	 *         scoreCutoff.
	 */
	private List<ScoredMetricDirectoryEntry> determineHotspots(List<Integer> metricIndexes, int numResults,
			double scoreCutoff, List<MetricDirectoryEntry> entries, MetricDirectorySchema schema) {

		// Arrays are sized by the schema, so every requested metric index must be below
		// schema.size(). Only requested indexes are initialised.
		double[] minima = new double[schema.size()];
		double[] maxima = new double[schema.size()];
		for (int metricIndex : metricIndexes) {
			// Starting at Double.MAX_VALUE and -Double.MAX_VALUE lets the first real value become both minimum and
			// maximum.
			minima[metricIndex] = Double.MAX_VALUE;
			maxima[metricIndex] = -Double.MAX_VALUE;

			for (MetricDirectoryEntry entry : entries) {
				// Entries without a Double value are ignored for the range. Later scoring drops
				// them entirely.
				Double value = getDoubleValue(entry, metricIndex);
				if (value == null) {
					continue;
				}

				minima[metricIndex] = Math.min(minima[metricIndex], value);
				maxima[metricIndex] = Math.max(maxima[metricIndex], value);
			}
		}

		List<ScoredMetricDirectoryEntry> scoredEntries = new ArrayList<>();
		for (MetricDirectoryEntry entry : entries) {
			Optional<Double> score = getScore(metricIndexes, entry, minima, maxima, schema);
			// The cutoff is strict: a score equal to it is excluded. Lower scores are worse, and a
			// score lies between 0 and the number of requested metrics.
			if (score.isPresent() && score.get() < scoreCutoff) {
				scoredEntries.add(new ScoredMetricDirectoryEntry(entry, score.get()));
			}
		}

		// Ascending order puts the worst entries, the hotspots, first.
		return sortAndTruncateEntries(numResults, scoredEntries);
	}

	/** Compute the score for the provided entry */
	private Optional<Double> getScore(List<Integer> metricIndexes, MetricDirectoryEntry entry, double[] minima,
			double[] maxima, MetricDirectorySchema schema) {
		double score = 0;
		for (int metricIndex : metricIndexes) {
			MetricDirectorySchemaEntry schemaEntry = schema.getEntry(metricIndex);
			// A non-numeric metric fails the whole request with status 400 as soon as the first
			// entry is scored.
			if (schemaEntry.getValueType() != EMetricValueType.NUMERIC) {
				throw new BadRequestException("Hotspots cannot be determined for non-numeric metric " + schemaEntry);
			}

			Double value = getDoubleValue(entry, metricIndex);
			if (value == null) {
				// One missing metric value removes the entry from the result, rather than scoring
				// it as zero.
				return Optional.empty();
			}
			// Each metric contributes equally, in the range 0..1. Example: two metrics, each at
			// its worst end, give a total of 0.
			score += computeScore(minima[metricIndex], maxima[metricIndex], value, schemaEntry);
		}
		return Optional.of(score);
	}

	/** Gets the metric value at the given index or null if no value exists or it is not a Double */
	private Double getDoubleValue(MetricDirectoryEntry entry, int metricIndex) {
		// Missing values, and values of any other type such as integers, fall through to null
		// below.
		Object rawValue = entry.getValueOrDefault(metricIndex, null);
		if (!(rawValue instanceof Double)) {
			// Logs at most once per instance of this service. Later missing values stay silent.
			if (!missingMetricValueLogged) {
				LOGGER.error("Expected valid Double metric value at index " + metricIndex + " for " + entry);
			}
			missingMetricValueLogged = true;
			return null;
		}
		return (Double) rawValue;
	}

	/** Compute score by normalizing the value to the range 0..1, with 0 corresponding to essentially worst. */
	private static double computeScore(double min, double max, Double value, MetricDirectorySchemaEntry schemaEntry) {
		double range = max - min;
		// An equal minimum and maximum, as with a single entry, scores 0 and avoids division by
		// zero.
		if (range == 0) {
			return 0;
		}
		// Example: with min 10, max 30 and value 15, LOW_IS_BAD gives (15-10)/20 = 0.25. Otherwise
		// the score is (30-15)/20 = 0.75.
		if (schemaEntry.hasProperty(EMetricProperty.LOW_IS_BAD)) {
			return (value - min) / range;
		}
		return (max - value) / range;
	}

	/** Sort the entries by their score, and return the respective first numResults max */
	private static ArrayList<ScoredMetricDirectoryEntry> sortAndTruncateEntries(int numResults,
			List<ScoredMetricDirectoryEntry> entries) {
		// Sorted by score, with ties broken by uniform path, so equal scores come out in a stable
		// order.
		List<ScoredMetricDirectoryEntry> sortedEntries = CollectionUtils.sort(entries);
		// Keeps only the first numResults entries of the sorted list.
		CollectionUtils.truncateEnd(sortedEntries, numResults);

		return new ArrayList<>(sortedEntries);
	}

	/**
	 * Class for hotspot entries.
	 */
	public static class ScoredMetricDirectoryEntry extends MetricDirectoryEntry {

		private static final long serialVersionUID = 1;

		/** The score */
		@JsonProperty("score")
		private final Double score;

		/** Constructor */
		private ScoredMetricDirectoryEntry(MetricDirectoryEntry entry, Double score) {
			// Copies path and values, then the child metrics, so the scored entry mirrors the
			// original.
			super(entry.getUniformPath(), entry.getValues());
			if (entry.hasChildren()) {
				for (String uniformPath : entry.getChildMetricsMap().keySet()) {
					setChildMetrics(uniformPath, entry.getChildMetricsMap().get(uniformPath));
				}
			}
			this.score = score;
		}

		/** Returns score */
		public Double getScore() {
			return score;
		}

		/** {@inheritDoc} */
		@Override
		public int compareTo(MetricDirectoryEntry otherEntry) {
			// The other entry must also be a ScoredMetricDirectoryEntry. A plain directory entry
			// makes the cast fail.
			int comparisonResult = getScore().compareTo(((ScoredMetricDirectoryEntry) otherEntry).getScore());
			if (comparisonResult == 0) {
				return getUniformPath().compareTo(otherEntry.getUniformPath());
			}
			return comparisonResult;
		}

	}

}
