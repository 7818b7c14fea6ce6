/*
 * Sets each test's covered methods by querying the data retriever in batches of at most 100 tests
 * and assigning each returned set to its test.
 */
package com.melnevo.service.testimpact.prioritization.preprocessing;

import com.google.common.collect.Iterables;
import com.melnevo.index.testimpact.MethodId;
import com.melnevo.service.testimpact.TiaDataRetriever;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Step loading the covered methods for all prioritizables. The covered methods
 * are loaded in partitions of 100 {@link PrioritizableTest}s.
 */
public class LoadCoveredMethodsStep extends TestPrioritizationPreprocessingStepBase {

	private final Set<MethodId> methodsToTest;

	public LoadCoveredMethodsStep(TiaDataRetriever dataRetriever, Set<MethodId> methodsToTest) {
		super(dataRetriever);
		this.methodsToTest = methodsToTest;
	}

	@Override
	public void execute(Set<PrioritizableTest> tests) throws StorageException {
		// For example, 250 tests form batches of 100, 100 and 50. Membership in each batch follows
		// the set's iteration order.
		Iterable<List<PrioritizableTest>> partitions = Iterables.partition(tests, 100);
		for (List<PrioritizableTest> testListPartition : partitions) {
			Collection<Set<MethodId>> coveredMethodInfoKeysPerTest = dataRetriever
					.getCoveredMethodsPerTest(testListPartition);
			// Tests and sets are paired by position, so the retriever must return exactly one set
			// per test, in the same order as the batch.
			CollectionUtils.forEach(testListPartition, coveredMethodInfoKeysPerTest,
					PrioritizableTest::setCoveredMethods);
		}
	}
}
