package com.melnevo.index.query;

import org.solmerio.engine.service.issue.GroupExpansionPreprocessor;

import com.melnevo.core.user.User;
import com.melnevo.index.query.StoredQueryIndex.EStoredQueryType;
import com.melnevo.wia.MelnevoIssueId;

import jakarta.ws.rs.BadRequestException;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.keyed.IKeyedObjectIndex;
import org.solmerio.engine.persistence.index.keyed.query.QueryEngine;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.keyed.query.lexer.IQueryPreprocessor;
import org.solmerio.engine.persistence.index.keyed.query.trend.CountBasedTrendCollector;
import org.solmerio.engine.persistence.index.keyed.query.trend.ITrendCollector;
import org.solmerio.engine.persistence.index.keyed.query.trend.SpecItemTrendCollector;
import org.solmerio.engine.persistence.index.keyed.query.trend.SpecItemTrendItem;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.eclipse.jgit.util.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Utility methods for entities that can be queried (e.g. via {@link QueryEngine}).
 */
public final class QueryableEntityUtils {

	/**
	 * @param historyIndex the index to be queried
	 * @param queryString  the query to collect the spec item trend for
	 * @param queryContext pre-processed query context
	 * @return the trend as pairs of timestamp and spec item trend item
	 */
	public static PairList<Long, SpecItemTrendItem> getSpecItemTrend(IKeyedObjectIndex<?> historyIndex,
			String queryString, QueryableEntityUtils.QueryContext queryContext)
			throws StorageException, BadRequestException {

		// The two field names are handed to the trend collector as they stand; they decide which
		// spec item references it counts.
		SpecItemTrendCollector trendCollector = new SpecItemTrendCollector("testReferences", "codeReferences");
		return getTrendWithErrorHandling(historyIndex, queryString, queryContext, trendCollector);
	}

	/**
	 * @param historyIndex the index to be queried
	 * @param queryString  the query to collect the issue count for
	 * @param queryContext pre-processed query context
	 * @return the trend as pairs of timestamp and issue count
	 */
	public static PairList<Long, Double> getIssueTrend(IKeyedObjectIndex<?> historyIndex, String queryString,
			QueryableEntityUtils.QueryContext queryContext)
			throws StorageException, BadRequestException {

		CountBasedTrendCollector trendCollector = new CountBasedTrendCollector();
		return getTrendWithErrorHandling(historyIndex, queryString, queryContext, trendCollector);
	}

	/** Calls QueryEngine.selectTrend and wraps the exceptions if necessary */
	private static <T> PairList<Long, T> getTrendWithErrorHandling(IKeyedObjectIndex<?> historyIndex, String queryString,
			QueryContext queryContext, ITrendCollector<T> trendCollector)
			throws StorageException {
		try {
			return QueryEngine.selectTrend(historyIndex, queryString, queryContext, trendCollector);
		} catch (QueryCompilationException | QueryParsingException e) {
			// Query errors are turned into a client error, while storage errors propagate
			// unchanged.
			throw new BadRequestException("Could not process query: " + e.getMessage(), e);
		}
	}

	/**
	 * Runs a query on the given index and returns the IDs of the matching items as issue IDs.
	 */
	public static List<MelnevoIssueId> runIssueQuery(IKeyedObjectIndex<?> index, String query,
			QueryContext queryContext) throws StorageException, QueryParsingException, QueryCompilationException {
		List<String> resultKeys = QueryEngine.selectIds(index, query, queryContext);
		return CollectionUtils.map(resultKeys, MelnevoIssueId::fromInternalId);
	}

	/**
	 * If the given query is empty/null, returns a list of all keys from the index. Otherwise, selects keys from the
	 * index using the query. In both cases, the result is sorted.
	 */
	public static List<String> performQueryWithEmptyHandling(String query, IKeyedObjectIndex<?> historyIndex,
			QueryContext queryContext) throws StorageException, QueryCompilationException, QueryParsingException {
		List<String> resultKeys;
		if (StringUtils.isEmptyOrNull(query)) {
			// The IDs are copied into a new list so the sort below works on a mutable list of our
			// own.
			resultKeys = new ArrayList<>(historyIndex.getAllIds());
		} else {
			resultKeys = QueryEngine.selectIds(historyIndex, query, queryContext);
		}
		// Both branches return sorted keys, so callers get a stable order whether a filter was
		// given or not.
		return CollectionUtils.sort(resultKeys);
	}

	/**
	 * The context in which queries are executed. It contains the start time, end time and current user.
	 */
	public record QueryContext(ProjectStorageSystem projectStorageSystem, GlobalStorageSystem globalStorageSystem,
							   @Nullable User currentUser, StoredQueryIndex queryIndex, long startTime, long endTime,
							   String branch, boolean onlyQueryValidation) implements QueryEngine.IQueryContext {

		public QueryContext {
			long finalEnd = endTime;
			long finalStart = startTime;
			// The check runs on the raw arguments, so an inverted range fails even if clamping
			// would have fixed it; the copies exist because the lambda can only capture
			// effectively final locals.
			CCSMAssert.isTrue(endTime >= startTime, () -> String
					.format("Expected \"%s\" (%d) to greater or equal to \"%s\" (%d)", "endTime", finalEnd, "startTime",
							finalStart));

			// Times in the future are clamped to now, and start is clamped to not pass the new
			// end; for example start=now+5 and end=now+10 both become now.
			endTime = Math.min(endTime, System.currentTimeMillis());
			startTime = Math.min(startTime, endTime);
		}

		/** Creates a new QueryContext which is using a single timestamp from the commit info. */
		public static QueryContext ofTimestamp(ProjectStorageSystem projectStorageSystem,
				GlobalStorageSystem globalStorageSystem, @Nullable User currentUser, EStoredQueryType storedQueryType,
				CommitDescriptor commitDescriptorInfo) throws StorageException {
			return QueryContext.ofTimestamp(projectStorageSystem, globalStorageSystem, currentUser, storedQueryType,
					commitDescriptorInfo.getTimestamp(), commitDescriptorInfo.getBranchName());
		}

		/** Creates a new QueryContext which is using a single timestamp. */
		public static QueryContext ofTimestamp(ProjectStorageSystem projectStorageSystem,
				GlobalStorageSystem globalStorageSystem, @Nullable User currentUser, EStoredQueryType storedQueryType,
				HistoryAccessOption accessOption) throws StorageException {
			return QueryContext
					.ofTimestamp(projectStorageSystem, globalStorageSystem, currentUser, storedQueryType,
							accessOption.getTimestampOrNow(), accessOption.getBranchName());
		}

		/** Creates a new QueryContext which is using a single timestamp. */
		public static QueryContext ofTimestamp(ProjectStorageSystem projectStorageSystem,
				GlobalStorageSystem globalStorageSystem, @Nullable User currentUser, EStoredQueryType storedQueryType,
				long timestamp, String branch) throws StorageException {
			// A single point in time is a trend whose start and end are equal.
			return QueryContext.ofTrend(projectStorageSystem, globalStorageSystem, currentUser, storedQueryType,
					timestamp, timestamp, branch);
		}

		/** Creates a new QueryContext which is using a date range. */
		public static QueryContext ofTrend(ProjectStorageSystem projectStorageSystem,
				GlobalStorageSystem globalStorageSystem, @Nullable User currentUser, EStoredQueryType storedQueryType,
				long startTime, long endTime, String branch) throws StorageException {
			return new QueryContext(projectStorageSystem, globalStorageSystem, currentUser,
					StoredQueryIndex.openIndex(projectStorageSystem, storedQueryType), startTime, endTime, branch,
					false);
		}

		/**
		 * Marks the query for validation only. Performs most query pre-processing steps but avoid any steps that expand
		 * into large results such as named queries.
		 */
		public QueryContext onlyForQueryValidation() {
			if (onlyQueryValidation) {
				// Returns the same instance when validation is already set, so repeated calls
				// don't allocate.
				return this;
			}
			return new QueryContext(projectStorageSystem, globalStorageSystem, currentUser, queryIndex, startTime,
					endTime, branch, true);
		}

		/** Creates a new QueryContext of a different query type than the original one. */
		QueryContext withQueryType(EStoredQueryType storedQueryType) throws StorageException {
			// The query index is reopened for the new type, so named queries resolve against that
			// type's stored queries.
			return new QueryContext(projectStorageSystem, globalStorageSystem, currentUser,
					StoredQueryIndex.openIndex(projectStorageSystem, storedQueryType), startTime, endTime, branch,
					onlyQueryValidation);
		}

		/** Creates a new QueryContext with a different timestamp than the original one. */
		QueryContext withTimestamp(long timestamp) {
			// Both start and end are set to the given timestamp, turning a range into one point;
			// clamping in the constructor still applies.
			return new QueryContext(projectStorageSystem, globalStorageSystem, currentUser, queryIndex, timestamp,
					timestamp, branch, onlyQueryValidation);
		}

		public long getStartTime() {
			return startTime;
		}

		public long getEndTime() {
			return endTime;
		}

		@Override
		public List<IQueryPreprocessor> getPreprocessors() {
			// Order matters: each preprocessor sees the output of the earlier ones, and
			// currentUser() expects its preceding operator to be in place already.
			List<IQueryPreprocessor> preprocessors = new ArrayList<>();
			preprocessors.add(new GroupExpansionPreprocessor(globalStorageSystem, onlyQueryValidation));
			preprocessors.add(new CurrentUserPreprocessor(currentUser));
			preprocessors.add(new QueryReferencePreprocessor(queryIndex));
			preprocessors.add(new BaselinePreprocessor(projectStorageSystem));
			// issue_query is only expanded for spec item queries; for other query types the token
			// is left for the parser to reject.
			if (queryIndex.getStoredQueryType() == EStoredQueryType.SPEC_ITEM) {
				preprocessors.add(new IssueQueryReferencePreprocessor(this));
			}

			return preprocessors;
		}
	}

	private QueryableEntityUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

}
