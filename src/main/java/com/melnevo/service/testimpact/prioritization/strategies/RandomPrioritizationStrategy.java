package com.melnevo.service.testimpact.prioritization.strategies;

import com.melnevo.service.testimpact.JobProgressCallback;
import com.melnevo.service.testimpact.prioritization.IPrioritizableTests;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Returns all relevant test cases in a random order. Does not filter, take test selection reasons into account.
 */
public class RandomPrioritizationStrategy extends NonRoundBasedTestPrioritizationStrategyBase {

	public RandomPrioritizationStrategy(JobProgressCallback progressCallback) {
		super(progressCallback);
	}

	@Override
	public <T extends IPrioritizableTests> List<T> orderMultipleTests(Collection<T> relevantTests){
		// Copies the input so the caller's collection is never shuffled.
		List<T> result = new ArrayList<>(relevantTests);
		Collections.shuffle(result);
		return result;
	}
}
