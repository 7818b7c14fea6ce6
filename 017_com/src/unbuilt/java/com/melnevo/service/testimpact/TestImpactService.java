/*
 * Answers impacted-test requests for a project by building a data retriever from the request
 * options and the project storage system. Both entry points first call ensureCommitIsProcessed and
 * then pass the retriever's prioritization data to a strategy that orders the tests. The first
 * entry point orders the selected tests as one flat list. The second takes caller-supplied
 * clustered tests, orders the tests inside each cluster separately, and then orders the clusters
 * against one another.
 */
package com.melnevo.service.testimpact;

import com.melnevo.service.testimpact.prioritization.ITestPrioritizationStrategy;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;
import com.melnevo.service.testimpact.prioritization.PrioritizableTestBase;
import com.melnevo.service.testimpact.prioritization.PrioritizableTestCluster;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import jakarta.ws.rs.Path;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.ClusteredTestDetails;

/**
 * Implementation of the impacted tests service, see {@link ITestImpactServiceApi#getImpactedTests}.
 */
@Path("api/projects/{project}/impacted-tests")
public class TestImpactService extends TestReductionApiBase implements ITestImpactServiceApi {

	/** {@inheritDoc} */
	@Override
	public List<PrioritizableTest> getImpactedTests(TiaRequestOptions tiaRequestOptions) throws StorageException {
		TiaDataRetrieverOptions tiaDataRetrieverOptions = TiaDataRetrieverOptions.create(tiaRequestOptions,
				getServiceInfo().getProjectStorageSystem());
		TiaDataRetriever dataRetriever = new TiaDataRetriever(tiaDataRetrieverOptions,
				getServiceInfo().getProjectStorageSystem());

		// This runs before any prioritization data is fetched, so the later reads see whatever
		// commit state this call establishes.
		ensureCommitIsProcessed(tiaRequestOptions, dataRetriever);

		TestPrioritizationData testPrioritizationData = dataRetriever.getTestPrioritizationData();
		ITestPrioritizationStrategy prioritizationStrategy = initTestPrioritizationStrategy(dataRetriever,
				tiaRequestOptions, testPrioritizationData);
		// Only the selected tests are ordered, and they are weighed against the set of methods to
		// test.
		return prioritizationStrategy.orderTests(testPrioritizationData.getSelectedTests(),
				testPrioritizationData.getMethodsToTest());
	}

	/** {@inheritDoc} */
	@Override
	public List<PrioritizableTestCluster> getImpactedTests(TiaRequestOptions tiaRequestOptions,
			List<ClusteredTestDetails> availableTests) throws StorageException {
		// An empty input returns an immutable empty list without touching storage or commit
		// processing, so callers must not add to the result.
		if (availableTests.isEmpty()) {
			return Collections.emptyList();
		}

		TiaDataRetrieverOptions tiaDataRetrieverOptions = TiaDataRetrieverOptions.create(tiaRequestOptions,
				getServiceInfo().getProjectStorageSystem());
		// Unlike the flat variant, this retriever is also given the caller's available tests.
		TiaDataRetriever dataRetriever = new TiaDataRetriever(tiaDataRetrieverOptions, availableTests,
				getServiceInfo().getProjectStorageSystem());

		ensureCommitIsProcessed(tiaRequestOptions, dataRetriever);

		return getPrioritizedTestResult(dataRetriever, tiaRequestOptions);
	}

	/**
	 * Ordering happens on two levels. For example, with clusters A and B, the tests inside A are
	 * ordered, then the tests inside B, and finally the list of A and B is reordered by
	 * orderMultipleTests.
	 */
	private static List<PrioritizableTestCluster> getPrioritizedTestResult(TiaDataRetriever dataRetriever,
			TiaRequestOptions tiaRequestOptions) throws StorageException {
		TestPrioritizationData testPrioritizationData = dataRetriever.getTestPrioritizationData();
		ITestPrioritizationStrategy prioritizationStrategy = initTestPrioritizationStrategy(dataRetriever,
				tiaRequestOptions, testPrioritizationData);
		List<PrioritizableTestCluster> testClusters = new ArrayList<>();
		testPrioritizationData.getTestClustersById().forEach((entry) -> {
			Set<PrioritizableTest> testsInCluster = entry.getValue();
			List<PrioritizableTest> orderedTests = prioritizationStrategy.orderTests(testsInCluster,
					testPrioritizationData.getMethodsToTest());
			// Each ordered test's current additionally covered methods are reset before the next
			// cluster and the final cluster ordering. This keeps values from this pass out of
			// later ordering passes.
			orderedTests.forEach(PrioritizableTestBase::resetCurrentAdditionallyCoveredMethods);
			testClusters.add(PrioritizableTestCluster.create(entry.getKey(), orderedTests));
		});
		// Cluster order is decided after every cluster's internal order is fixed, and it uses the
		// same methods to test.
		return prioritizationStrategy.orderMultipleTests(testClusters, testPrioritizationData.getMethodsToTest());
	}

}
