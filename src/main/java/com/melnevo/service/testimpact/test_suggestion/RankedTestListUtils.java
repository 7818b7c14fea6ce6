package com.melnevo.service.testimpact.test_suggestion;

import com.melnevo.index.testimpact.SelectedTest;

import jakarta.ws.rs.BadRequestException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Pure helpers for filtering a ranked {@link SelectedTest} list by a time budget and/or test-count cap.
 */
public final class RankedTestListUtils {

	/**
	 * Drops tests with known testwise coverage, preserving original order (i.e. Pareto rank).
	 */
	public static List<SelectedTest> testsWithoutTestwiseCoverage(List<SelectedTest> ranked) {
		// A null hasTestwiseCoverage counts as unknown, so such tests are kept; only an explicit
		// TRUE drops them.
		return CollectionUtils.filter(ranked, test -> !Boolean.TRUE.equals(test.hasTestwiseCoverage()));
	}

	/**
	 * Returns the ordered prefix of {@code ranked} admissible under both caps. Stops at the first over-duration
	 * test even if smaller ones would fit (no greedy backfill). Ranks and
	 * cumulative durations are recomputed in the returned copies so they stay consistent with the truncated list.
	 * <p>
	 * If {@code maxSuiteDurationMillis > 0} and a test has no execution time in {@code maxDurationByPath},
	 * throws {@link BadRequestException} (HTTP 400) rather than silently ignoring the budget.
	 */
	public static List<SelectedTest> testsWithinBudget(List<SelectedTest> ranked, int maxNumTests, long maxSuiteDurationMillis, Map<UniformPath, Long> maxDurationByPath) {
		// Zero or a negative budget disables the duration cap, as does zero or a negative
		// maxNumTests for the count cap.
		boolean durationBudgetActive = maxSuiteDurationMillis > 0;
		List<SelectedTest> result = new ArrayList<>();
		long accumulatedMillis = 0;
		for (SelectedTest test : ranked) {
			if (maxNumTests > 0 && result.size() >= maxNumTests) {
				break;
			}
			long durationMillis;
			if (durationBudgetActive) {
				Long lookedUpDuration = maxDurationByPath.get(test.uniformPath());
				// A missing duration fails the whole request instead of being skipped, since
				// skipping would let the suite exceed the budget.
				if (lookedUpDuration == null) {
					throw new BadRequestException(
							"Cannot enforce duration budget: no execution-time data for test '"
									+ test.uniformPath() + "' in the requested partitions.");
				}
				durationMillis = lookedUpDuration;
				// Stopping here keeps the result a strict prefix of the ranking; for budget 100
				// and durations 60, 50, 30 only the first test is returned, though 60 + 30 would
				// fit.
				if (accumulatedMillis + durationMillis > maxSuiteDurationMillis) {
					break;
				}
			} else {
				// Without a duration budget, fall back to the duration recorded on the test itself.
				durationMillis = test.durationInMs();
			}
			accumulatedMillis += durationMillis;
			// Rank is 1-based and taken before adding, so the copies are ranked 1, 2, 3 regardless
			// of their original ranks; cumulative duration is the running sum including this test.
			result.add(new SelectedTest(
					test.uniformPath(),
					test.partition(),
					durationMillis,
					result.size() + 1,
					accumulatedMillis,
					test.additionallyCoveredMethods(),
					test.additionallyCoveredRiskMethods(),
					test.hasTestwiseCoverage()));
		}
		return result;
	}


	private RankedTestListUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
