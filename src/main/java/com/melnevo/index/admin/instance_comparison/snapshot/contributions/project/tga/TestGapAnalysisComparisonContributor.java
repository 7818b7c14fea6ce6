/*
 * Builds the test gap contribution of a project over a 30-day window that ends at the snapshot's
 * end timestamp, looking at the whole code root with coverage from all partitions. It counts test
 * gap states at the end commit and lists the methods executed in the window. It also records a
 * trend: for each day, the state counts at the latest commit up to that day's end. Without an end
 * commit it returns zero counts and no methods or trend.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.tga;

import com.melnevo.index.admin.instance_comparison.snapshot.contributions.DetailedInstanceComparisonValue.MethodReference;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.IComparisonContributorContext;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.ProjectComparisonContributorBase;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.ETgaAssessmentType;
import com.melnevo.index.testgap.assessment.TgaAggregationUtils;
import com.melnevo.index.testgap.query.ITgaCoverageSourceParameter;
import com.melnevo.index.testgap.query.TgaPathRequest;
import com.melnevo.index.testgap.trend.TgaTrendComputer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

/**
 * Collects the test gaps of the project in the 30 days before the snapshot (on all coverage partitions), the methods
 * executed in that time and the test gaps at the end of each of these days.
 */
public class TestGapAnalysisComparisonContributor extends ProjectComparisonContributorBase {

	/** The name of this contributor. */
	public static final String CONTRIBUTOR_NAME = "Test Gap Analysis";

	private static final int DAYS = 30;

	/**
	 * One day is 86,400,000 ms. DAYS * DAY_MILLIS is computed as a long, giving 2,592,000,000 ms
	 * for the window.
	 */
	private static final long DAY_MILLIS = Duration.ofDays(1).toMillis();

	/** Considers the coverage of all partitions of the project only. */
	private static final ITgaCoverageSourceParameter ALL_PARTITIONS = new ITgaCoverageSourceParameter() {

		@Override
		public boolean useAllPartitions() {
			return true;
		}

		@Override
		public @Nullable List<String> getPartitions() {
			return null;
		}

		@Override
		public @Nullable List<String> getCrossAnnotationProjectPatterns() {
			return null;
		}
	};

	/** Constructor. */
	public TestGapAnalysisComparisonContributor(IComparisonContributorContext.ProjectContext context) {
		super(context);
	}

	@Override
	public TestGapAnalysisComparisonContribution createComparisonInput() throws StorageException {
		Optional<CommitDescriptor> endCommit = getEndCommit();
		// With no end commit there is nothing to assess, so the counts stay empty, the executed
		// count is 0, and the method list and trend are null.
		if (endCommit.isEmpty()) {
			return new TestGapAnalysisComparisonContribution(CONTRIBUTOR_NAME, getProject(),
					CounterSet.forEnum(ETestGapState.class), 0, null, null);
		}
		// For example, an end timestamp T gives a baseline of T - 2,592,000,000 ms.
		long baseline = context.endTimestamp() - DAYS * DAY_MILLIS;
		CounterSet<ETestGapState> testGapCounts = countTestGapStates(baseline, endCommit.get());

		List<MethodReference> executedMethods = new ArrayList<>();
		for (AssessedTgaData.AssessedMethodData method : assess(ETgaAssessmentType.EXECUTION_ONLY, baseline,
				endCommit.get())) {
			// Only methods in the EXECUTED state of the execution-only assessment are kept. Their
			// count is always stored, but the list itself only when the context is detailed.
			if (method.getTestGapState() == ETestGapState.EXECUTED) {
				executedMethods.add(new MethodReference(method.getLocation(), endCommit.get()));
			}
		}

		List<TgaTrend.TgaTrendElement> trendElements = new ArrayList<>();
		// Day d checks baseline + d days, so day 30 falls on the end timestamp. Each day with a
		// commit runs a full test gap assessment.
		for (int day = 1; day <= DAYS; day++) {
			Optional<CommitDescriptor> commitOfDay = getCommitAtOrBefore(baseline + day * DAY_MILLIS);
			// A commit at or before the baseline lies outside the window and is skipped. Days
			// without a new commit repeat the element of the same earlier commit.
			if (commitOfDay.isPresent() && commitOfDay.get().getTimestamp() > baseline) {
				trendElements.add(TgaTrend.TgaTrendElement.of(new TgaTrendComputer.TgaTrendEntry(
						commitOfDay.get().getTimestamp(), countTestGapStates(baseline, commitOfDay.get()).toMap())));
			}
		}

		return new TestGapAnalysisComparisonContribution(CONTRIBUTOR_NAME, getProject(), testGapCounts,
				executedMethods.size(), context.detailed() ? executedMethods : null,
				new TgaTrend(baseline, endCommit.get(), trendElements));
	}

	/** The methods per test gap state changed since the baseline, as of the given commit. */
	private CounterSet<ETestGapState> countTestGapStates(long baseline, CommitDescriptor commit)
			throws StorageException {
		CounterSet<ETestGapState> counts = TgaAggregationUtils.countStates(
				assess(ETgaAssessmentType.TEST_GAP, baseline, commit));
		// States not in the expected set are dropped, and the loop below adds a zero entry for
		// each expected state that is missing.
		counts.removeIf((state, count) -> !TestGapAnalysisComparisonContribution.EXPECTED_TEST_GAP_COUNT_STATES
				.contains(state));
		// each expected state is counted, also without methods, as the comparison of the trends goes through the
		// states counted on both sides
		TestGapAnalysisComparisonContribution.EXPECTED_TEST_GAP_COUNT_STATES.forEach(state -> counts.inc(state, 0));
		return counts;
	}

	private List<AssessedTgaData.AssessedMethodData> assess(ETgaAssessmentType assessmentType, long baseline,
			CommitDescriptor commit) throws StorageException {
		// Always assesses the whole code root, from the baseline up to the given commit.
		return new TgaPathRequest(UniformPath.codeRoot(), baseline, commit, ALL_PARTITIONS, assessmentType,
				context.publicProjectId(), context.indexLayer()).fetchAndAssessData().getMethods();
	}

	private Optional<CommitDescriptor> getCommitAtOrBefore(long timestamp) throws StorageException {
		// Looks up the commit on the snapshot's branch at the timestamp, without a history access
		// option.
		return getProjectStorageSystem().openProjectIndex(com.melnevo.core.index.CommitDescriptorIndex.class, null)
				.getFirstActualCommitBeforeOrAt(new CommitDescriptor(getBranchName(), timestamp), 0);
	}
}
