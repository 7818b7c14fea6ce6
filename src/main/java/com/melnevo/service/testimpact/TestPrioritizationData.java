package com.melnevo.service.testimpact;

import com.melnevo.service.testimpact.prioritization.MethodsToTestIndexer;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;

import java.util.Map;
import java.util.Set;

import org.solmerio.engine.sourcecode.coverage.TestWithClusterId;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * The tests selected for prioritization together with the method index for the methods to test.
 */
public record TestPrioritizationData(Set<PrioritizableTest> selectedTests, MethodsToTestIndexer methodsToTestIndexer,

									 /** all tests available for execution, mapped by uniform path */
									 Map<String, TestWithClusterId> testsAvailableForExecution) {

	/**
	 * Returns all tests that should be prioritized.
	 */
	Set<PrioritizableTest> getSelectedTests() {
		return selectedTests;
	}

	/** Returns the index of the methods to test */
	MethodsToTestIndexer getMethodsToTestIndexer() {
		return methodsToTestIndexer;
	}

	/**
	 * Groups all tests-to-prioritize by cluster. Fails an assertion if the available tests have not been provided in
	 * the request or a selected test is not among them.
	 */
	public SetMap<String, PrioritizableTest> getTestClustersById() {
		SetMap<String, PrioritizableTest> testsByClusterId = new SetMap<>();
		// Clustering by id needs the request's available tests; a null map means the caller asked
		// for clusters without supplying them.
		CCSMAssert.isTrue(testsAvailableForExecution != null,
				"Can only cluster tests if available tests are provided in the request.");
		for (PrioritizableTest impactedTest : selectedTests) {
			// Lookup is by uniform path string, so the map keys must use the same string form as
			// PrioritizableTest.getUniformPathString().
			TestWithClusterId testWithClusterId = testsAvailableForExecution.get(impactedTest.getUniformPathString());
			CCSMAssert.isNotNull(testWithClusterId, "Unexpectedly tried to cluster a test " + impactedTest.getUniformPathString() + " which is not part of the available tests.");
			// The cluster id comes from the available-tests entry, not from a regex as in
			// minimization.
			testsByClusterId.add(testWithClusterId.clusterId, impactedTest);
		}
		return testsByClusterId;
	}
}
