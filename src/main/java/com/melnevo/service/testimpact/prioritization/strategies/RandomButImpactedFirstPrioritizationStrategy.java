/*
 * Orders tests randomly but places every impacted test ahead of all others. A test counts as
 * impacted when it was added or modified or covers relevant methods. The inherited budget-aware
 * orderMultipleTests then trims this order to the runtime budget.
 */
package com.melnevo.service.testimpact.prioritization.strategies;

import com.melnevo.service.testimpact.JobProgressCallback;
import com.melnevo.service.testimpact.prioritization.ETestSelectionReason;
import com.melnevo.service.testimpact.prioritization.IPrioritizableTests;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Returns all relevant tests in a random order, with tests impacted by changes placed before the others.
 */
public class RandomButImpactedFirstPrioritizationStrategy extends NonRoundBasedTestPrioritizationStrategyBase {

	public RandomButImpactedFirstPrioritizationStrategy(JobProgressCallback progressCallback) {
		super(progressCallback);
	}

	@Override
	public <T extends IPrioritizableTests> List<T> orderMultipleTests(Collection<T> relevantTests) {
		// One matching reason is enough; other reasons, such as previously failed, do not count as
		// impact.
		Predicate<T> isImpacted = test -> test.getSelectionReasons().stream()
				.anyMatch(selectionReason -> selectionReason == ETestSelectionReason.ADDED_OR_MODIFIED_TEST
						|| selectionReason == ETestSelectionReason.COVERS_RELEVANT_METHODS);

		// sort on impact
		List<T> impactedTests = relevantTests.stream().filter(isImpacted).collect(Collectors.toList());
		Collections.shuffle(impactedTests);

		// The negated predicate splits the input into two disjoint groups, so each element appears
		// exactly once in the result.
		List<T> nonImpactedTests = relevantTests.stream().filter(isImpacted.negate()).collect(Collectors.toList());
		Collections.shuffle(nonImpactedTests);

		// Each group is shuffled on its own, so the impact boundary holds; an empty input yields
		// an empty list.
		List<T> result = new ArrayList<>();
		result.addAll(impactedTests);
		result.addAll(nonImpactedTests);

		return result;
	}
}
