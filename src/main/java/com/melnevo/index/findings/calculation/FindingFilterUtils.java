/*
 * Narrows tracked findings in three steps, each working on what the previous one kept. First only
 * findings born after an optional baseline remain. Then, if only spec item findings are wanted and
 * a query is given, only findings whose path matches a spec item returned by that query at the
 * commit remain. Last, the basic filters run, and their result is returned.
 */
package com.melnevo.index.findings.calculation;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

import com.melnevo.core.user.User;
import com.melnevo.index.code_change.UnresolvedBaseline;
import com.melnevo.index.query.StoredQueryIndex;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import com.melnevo.index.query.QueryableEntityUtils;
import com.melnevo.index.requirements_tracing.index.SpecItemHistoryIndex;
import com.melnevo.index.tracking.ExtendedTrackedFinding;

/**
 * Applies all finding filters of {@link FindingsFilterSettings}: the basic filters, the baseline (only findings
 * introduced after it) and the spec item query (only findings of matching spec items).
 */
public final class FindingFilterUtils {

	private FindingFilterUtils() {
		// utility class
	}

	/** Filters the findings at the given path and commit by the given settings. */
	public static FilteredFindingsList applyFindingFilter(UniformPath uniformPath, FindingsFilterSettings filterSettings,
			CommitDescriptor commit, List<ExtendedTrackedFinding> findings, FindingsCalculationInfo calculationInfo,
			@Nullable User user) throws StorageException, QueryParsingException, QueryCompilationException {
		// Running first means the later filters only ever see findings newer than the baseline.
		List<ExtendedTrackedFinding> remaining = filterByBaseline(findings, filterSettings.getBaseline(),
				calculationInfo.projectStorageSystem());
		// An empty query skips this step even when only spec item findings are requested, so every
		// finding passes it.
		if (filterSettings.isOnlySpecItemFindings() && !StringUtils.isEmpty(filterSettings.getSpecItemQuery())) {
			Set<String> specItemIds = querySpecItemIds(filterSettings.getSpecItemQuery(), commit, calculationInfo,
					user);
			// The ID set is built once by the query and then only looked up for each finding.
			remaining = CollectionUtils.filter(remaining,
					finding -> specItemIds.contains(UniformPath.parse(finding.getLocation().getUniformPath())
							.getPathSegmentsString()));
		}
		return BasicFindingFilterUtils.filterFindings(remaining, filterSettings, calculationInfo);
	}

	/** Keeps only findings born after the baseline, if one is given. */
	private static List<ExtendedTrackedFinding> filterByBaseline(List<ExtendedTrackedFinding> findings,
			@Nullable UnresolvedBaseline baseline, ProjectStorageSystem projectStorageSystem) throws StorageException {
		// Without a baseline, or with one that resolves to TIMESTAMP_NO_BASELINE, the given list
		// is returned unchanged.
		if (baseline == null) {
			return findings;
		}
		long baselineTimestamp = baseline.resolve(projectStorageSystem);
		if (baselineTimestamp == UnresolvedBaseline.TIMESTAMP_NO_BASELINE) {
			return findings;
		}
		// The comparison is strict: with a baseline at 1000, a finding born at 1000 is dropped and
		// one born at 1001 is kept.
		return CollectionUtils.filter(findings,
				finding -> finding.getBirthCommit().getTimestamp() > baselineTimestamp);
	}

	/** Returns the IDs of the spec items matching the query at the given commit. */
	private static Set<String> querySpecItemIds(String query, CommitDescriptor commit,
			FindingsCalculationInfo calculationInfo, @Nullable User user)
			throws StorageException, QueryParsingException, QueryCompilationException {
		ProjectStorageSystem projectStorageSystem = calculationInfo.projectStorageSystem();
		// Opening the index for reading at the commit lets the query see the spec items as they
		// were at that commit.
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readCommit(commit);
		SpecItemHistoryIndex specItemIndex = projectStorageSystem.openProjectIndex(SpecItemHistoryIndex.class,
				historyAccessOption);
		// The result is copied into a HashSet so that the check for each finding is a hash lookup;
		// the query context also gets the global storage system and the user, which may be null.
		return new HashSet<>(QueryableEntityUtils.performQueryWithEmptyHandling(query, specItemIndex,
				QueryableEntityUtils.QueryContext.ofTimestamp(projectStorageSystem,
						calculationInfo.indexLayer().openGlobalStorageSystem(), user,
						StoredQueryIndex.EStoredQueryType.SPEC_ITEM, commit)));
	}
}
