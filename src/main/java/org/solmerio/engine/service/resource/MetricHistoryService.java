package org.solmerio.engine.service.resource;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.user.User;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.ReadCacheEnabled;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;
import com.melnevo.service.issues.IssueContributor;
import com.melnevo.service.requirements_tracing.SpecItemContributor;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.metrics.directory.MetricDirectoryIndexSynchronizerBase;
import com.melnevo.core.metrics.directory.TrendIndexBase.TrendEntry;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import com.melnevo.core.utils.UnresolvedCommitDescriptorUtils;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.index.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import org.solmerio.engine.service.shared.data.MetricTrendEntry;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Service for retrieving the metric history for a resource.
 */
@ReadCacheEnabled(maximumStoreCacheSize = 1024 * 1024 * 1024)
@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class,
		SpecItemContributor.class, IssueContributor.class })
@Path("api/projects/{project}/metrics/history")
public class MetricHistoryService extends ApiBase {

	/**
	 * The beginning of history: one millisecond after the reference date (1/1/1970).
	 */
	private static final long BEGINNING_OF_HISTORY = 1L;

	/**
	 * Retrieve the metric history.
	 */
	@GET
	@Operation(summary = "Get metric history", description = "Retrieves the metric history for a resource.", tags = {
			"Metrics" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<MetricTrendEntry> getMetricHistory(
			@Parameter(description = "Uniform path to retrieve the metric history for.", required = true, allowEmptyValue = true) @QueryParam("uniform-path") UniformPath uniformPath,
			@BeanParam MetricHistoryServiceQueryOptions parameters) throws StorageException {
		return getMetricHistory(parameters, uniformPath, getProjectStorageSystem(), getGlobalStorageSystem(),
				getUser());
	}

	/**
	 * Determines the commits between which we should retrieve the metric history and returns the metric history result.
	 */
	public static List<MetricTrendEntry> getMetricHistory(MetricHistoryServiceQueryOptions parameters, UniformPath uniformPath,
			ProjectStorageSystem projectStorageSystem, GlobalStorageSystem globalStorageSystem, User currentUser)
			throws StorageException {
		// When no start is given, the start falls back to the beginning of history on the selected
		// branch.
		CommitDescriptor startCommit = getStartCommit(parameters, projectStorageSystem);
		// Read the clock once so a missing end timestamp resolves to this instant rather than
		// drifting between lookups.
		long now = DateTimeUtils.millisNow();
		CommitDescriptor endCommit = getEndCommit(parameters, projectStorageSystem, now);

		// Only positive values limit the range. The default of -1, and also 0, keep the start as
		// resolved.
		long maxMilliseconds = parameters.getLength();
		if (maxMilliseconds > 0) {
			// The end is effectively an open interval to avoid off-by-one, so that the result length is exactly the
			// requested number of milliseconds.
			endCommit = new CommitDescriptor(endCommit.getBranchName(), 1 + endCommit.getTimestamp());
			// Whenever a positive length is given, it overrides any explicit start. Example: end
			// 1000 and length 300 give end 1001 and start 701, so [701, 1001) spans exactly 300
			// ms. The start is clamped to 1 so it never reaches the reference date itself.
			startCommit = new CommitDescriptor(startCommit.getBranchName(),
					Math.max(BEGINNING_OF_HISTORY, endCommit.getTimestamp() - maxMilliseconds));
		}

		// Pass null notion of 'all' partitions to backend code to avoid code complexity
		return calculateMetricHistoryResult(uniformPath, startCommit, endCommit, projectStorageSystem,
				globalStorageSystem, currentUser, parameters.getPartitions());
	}

	/**
	 * Extracts and returns the metric history of an element based on the start and end date within the query options.
	 */
	public static List<MetricTrendEntry> calculateMetricHistoryResult(UniformPath uniformPath,
			CommitDescriptor startCommit, CommitDescriptor endCommit, ProjectStorageSystem projectStorageSystem,
                                                                      GlobalStorageSystem globalStorageSystem, User currentUser, @Nullable Set<String> partitions)
			throws StorageException {
		// The strategy depends on the path type. A null partition set means every partition is
		// included.
		return calculateMetricHistoryResult(uniformPath, startCommit, endCommit, MetricRetrievalStrategyFactory
				.getStrategy(uniformPath.getType(), partitions, projectStorageSystem, globalStorageSystem, currentUser));
	}

	/** Extracts and returns the metric history of an element between the commits through the given strategy. */
	public static List<MetricTrendEntry> calculateMetricHistoryResult(UniformPath uniformPath,
			CommitDescriptor startCommit, CommitDescriptor endCommit, IMetricRetrievalStrategy metricRetrievalStrategy)
			throws StorageException {
		// The extracted entries are expected in ascending timestamp order, because the boundary
		// check reads the first and last entries as the range ends.
		List<TrendEntry<Object[]>> elementHistory = metricRetrievalStrategy.extractMetricHistory(uniformPath,
				startCommit, endCommit);
		// This must run before sorting. It inserts into this same list, at the head for the start
		// and at the tail for the end.
		addValueForBoundaries(uniformPath, startCommit, endCommit, elementHistory, metricRetrievalStrategy);

		// Uses the natural ordering of TrendEntry. It places the inserted boundary entries among
		// the extracted ones.
		Collections.sort(elementHistory);
		return createResult(elementHistory);
	}

	/**
	 * Returns the end commit, determined by the end timestamp in the given parameters, or the current system time if
	 * none was provided and the default branch.
	 */
	public static CommitDescriptor getEndCommit(MetricHistoryServiceQueryOptions parameters,
                                                ProjectStorageSystem projectStorageSystem, long now) throws StorageException {
		// With neither branch nor end timestamp given, the end is the given 'now' on the requested
		// or default branch.
		return getCommitForParameters(parameters.getEndCommit(), parameters, projectStorageSystem, now);
	}

	/**
	 * Returns the start commit, determined by the start timestamp in the given parameters, or the beginning of history
	 * if none was provided and the default branch.
	 */
	private static CommitDescriptor getStartCommit(MetricHistoryServiceQueryOptions parameters,
			ProjectStorageSystem projectStorageSystem) throws StorageException {
		return getCommitForParameters(parameters.getStartCommit(), parameters, projectStorageSystem,
				BEGINNING_OF_HISTORY);
	}

	/**
	 * Returns the commit descriptor for the given time stretch, looking up the end timestamp or default branch if not
	 * provided. The given default value is used if a start commit is not provided.
	 */
	private static CommitDescriptor getCommitForParameters(UnresolvedCommitDescriptor commit,
                                                           MetricHistoryServiceQueryOptions parameters, ProjectStorageSystem projectStorageSystem,
                                                           long timestamp) throws StorageException {
		// A null branch together with Long.MAX_VALUE as the timestamp marks the descriptor as not
		// provided. In that case the supplied default timestamp is used instead of resolving.
		if (commit == null || (commit.getBranchName() == null && commit.getTimestamp() == Long.MAX_VALUE)) {
			// The separate branch parameter only applies to this fallback. An explicit start or
			// end keeps its own branch during resolution.
			String branch = parameters.getBranch();
			if (branch == null) {
				branch = getDefaultBranchName(projectStorageSystem);
			}

			return new CommitDescriptor(branch, timestamp);
		}

		// A descriptor that was provided is resolved against the commit descriptor index of the
		// project.
		return UnresolvedCommitDescriptorUtils.resolve(commit, () -> projectStorageSystem
				.openProjectIndex(CommitDescriptorIndex.class, /** no shadow index **/ null));
	}

	/**
	 * Creates the result list which contains the metric history information.
	 */
	private static List<MetricTrendEntry> createResult(List<TrendEntry<Object[]>> elementHistory) {
		// Copies each entry 1:1 in list order into the serializable result type.
		List<MetricTrendEntry> serializableElementHistory = new ArrayList<>();
		for (TrendEntry<Object[]> entry : elementHistory) {
			serializableElementHistory.add(new MetricTrendEntry(entry.timestamp(), entry.value()));
		}
		return serializableElementHistory;

	}

	/**
	 * Adds a 'virtual' entry at the beginning and end of the interval if the history has no entry there.
	 * 
	 * @param start
	 *            the start time
	 * @param end
	 *            the end time
	 * @param elementHistory
	 *            the element history. This parameter is changed during this function!
	 */
	private static void addValueForBoundaries(UniformPath uniformPath, CommitDescriptor start, CommitDescriptor end,
			List<TrendEntry<Object[]>> elementHistory, IMetricRetrievalStrategy metricRetrievalStrategy)
			throws StorageException {
		if (uniformPath.isIssueQueryPath()) {
			// Issue history is not really a trend, but rather a list of issues for the entire time range when the query
			// returned that particular set of issues. Adding boundaries would result in false information.
			return;
		}

		// No start entry is added when the start is the beginning of history, since there is no
		// earlier state to show. This also holds when a length clamp moves the start to 1.
		if (start.getTimestamp() != BEGINNING_OF_HISTORY
				&& ((elementHistory.isEmpty() || elementHistory.get(0).timestamp() != start.getTimestamp()))) {
			// The timestamp isn't contained in the result, so add a trend entry for the start timestamp
			addTrendEntry(uniformPath, start, elementHistory, 0, metricRetrievalStrategy);
		}

		// The end boundary is checked even for an empty history, so a non-issue path always yields
		// at least one entry.
		if (elementHistory.isEmpty() || CollectionUtils.getLast(elementHistory).timestamp() != end.getTimestamp()) {
			// The timestamp isn't contained in the result, so add a trend entry for the end timestamp
			CommitDescriptor endDescriptor = end;
			// An end in the future is read at the current time instead. The entry then carries
			// that time, not the requested end.
			if (end.getTimestamp() > System.currentTimeMillis()) {
				// only take available data
				endDescriptor = new CommitDescriptor(end.getBranchName(), DateTimeUtils.millisNow());
			}
			// Appended at the tail because the end is the latest point of the range.
			addTrendEntry(uniformPath, endDescriptor, elementHistory, elementHistory.size(), metricRetrievalStrategy);
		}
	}

	/**
	 * Takes the given element information and inserts a new {@link TrendEntry} object at the given position into the
	 * element history. The commit for the insertion must be explicitly provided as parameter.
	 * <p>
	 * We use the raw value 'as is' and thus do not take into account any default value except for metrics.
	 */
	private static void addTrendEntry(UniformPath uniformPath, CommitDescriptor commit,
			List<TrendEntry<Object[]>> elementHistory, int insertionPos,
			IMetricRetrievalStrategy metricRetrievalStrategy) throws StorageException {

		// Reads the directory entry as it was at the given commit, not the latest state.
		MetricDirectoryEntry startEntry = metricRetrievalStrategy.getMetricDirectoryEntry(uniformPath,
				IndexUtils.createReadHistoryAccessOption(commit));
		// A null entry means nothing is stored for the path at that time. Schema default values
		// are used so the boundary still carries a value array.
		if (startEntry == null) {
			MetricDirectorySchema metricDirectorySchema = metricRetrievalStrategy.getMetricDirectorySchema();
			startEntry = MetricDirectoryIndexSynchronizerBase.createMetricDirectoryEntryWithDefaultValue(
					uniformPath.toString(), metricDirectorySchema);
		}
		Object[] values = startEntry.getValues();

		// The timestamp is taken from the commit, so the entry sits exactly on the requested
		// boundary.
		TrendEntry<Object[]> trendEntry = new TrendEntry<>(commit.getTimestamp(), values);
		elementHistory.add(insertionPos, trendEntry);
	}
}
