/*
 * A REST service under api/projects/{project}/impacted-tests that answers impacted-test requests
 * in two forms. Both endpoints build retriever options from the service info, create a
 * PrioritizableTestsRetriever and a TestDataRetriever bound to the end commit and covering path,
 * and check that the commit is processed. They then read the prioritization data and pick a
 * strategy from the request. getImpactedTests returns the selected tests as one ordered list,
 * while getImpactedTestsFromAvailableTests limits the work to the caller's tests and returns them
 * grouped into clusters. Dummy progress callbacks are passed, so no progress is reported.
 */
package com.melnevo.service.testimpact;

import com.melnevo.index.testimpact.TiaRequestOptions;
import com.melnevo.service.framework.IMelnevoServiceInfo;
import com.melnevo.service.testimpact.prioritization.ITestPrioritizationStrategy;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;
import com.melnevo.service.testimpact.prioritization.PrioritizableTestCluster;

import jakarta.ws.rs.Path;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.TestWithClusterId;

/**
 * Contains functionality to get impacted tests.
 */
@Path("api/projects/{project}/impacted-tests")
public class ImpactedTestsService extends TestReductionApiBase implements ITestImpactServiceApi {

	/** Computes the list of tests impacted by the changes happening in the path between startRevision and endRevision. */
	@Override
	public List<PrioritizableTest> getImpactedTests(TiaRequestOptions tiaRequestOptions)
			throws StorageException, InterruptedException {
		// This delegates to the static helper, passing the service info that the helper needs for
		// storage and user access.
		return getImpactedTestsFor(tiaRequestOptions, serviceInfo);
	}

	private static List<PrioritizableTest> getImpactedTestsFor(TiaRequestOptions tiaRequestOptions,
			IMelnevoServiceInfo serviceInfo) throws StorageException, InterruptedException {
		TiaDataRetrieverOptions tiaDataRetrieverOptions = TiaDataRetrieverOptions.create(tiaRequestOptions,
				serviceInfo.getInternalId(), serviceInfo.getUser(), serviceInfo.getIndexLayer());

		PrioritizableTestsRetriever prioritizableTestsRetriever = new PrioritizableTestsRetriever(
				tiaDataRetrieverOptions, serviceInfo.getGlobalStorageSystem(),
				serviceInfo.getProjectStorageSystem(), serviceInfo.getUser());

		TestDataRetriever dataRetriever = new TestDataRetriever(serviceInfo.getProjectStorageSystem(),
				tiaDataRetrieverOptions.getEndCommit(), tiaDataRetrieverOptions.tiaRequestOptions().getCoveringPath());

		// The processed-commit check comes before getTestPrioritizationData, so an unprocessed
		// commit with ensureProcessed gets a 412 before prioritization data is computed.
		ImpactedTestUtils.ensureCommitIsProcessed(serviceInfo.getProjectStorageSystem(), tiaDataRetrieverOptions);

		TestPrioritizationData testPrioritizationData = prioritizableTestsRetriever.getTestPrioritizationData();

		ITestPrioritizationStrategy prioritizationStrategy = initTestPrioritizationStrategy(dataRetriever,
				testPrioritizationData, JobProgressCallback.dummy(),
				tiaRequestOptions.getPrioritizationStrategy());

		// Only the selected tests are ordered, and the maximum suite runtime is handed to the
		// strategy, which decides how it bounds the list.
		return prioritizationStrategy.orderTests(testPrioritizationData.getSelectedTests(),
				tiaRequestOptions.getMaxTestSuiteRuntime());
	}

	/** Computes the impacted tests among the given available tests, grouped into clusters. */
	@Override
	public List<PrioritizableTestCluster> getImpactedTestsFromAvailableTests(TiaRequestOptions tiaRequestOptions,
			List<TestWithClusterId> availableTests) throws StorageException, InterruptedException {
		// An empty list returns at once without reading storage, so the processed-commit check is
		// not applied in that case.
		if (availableTests.isEmpty()) {
			return Collections.emptyList();
		}

		TiaDataRetrieverOptions tiaDataRetrieverOptions = TiaDataRetrieverOptions.create(tiaRequestOptions,
				serviceInfo.getInternalId(), serviceInfo.getUser(), serviceInfo.getIndexLayer());

		// This retriever is given the available tests, which restricts the prioritization data to
		// them, unlike the constructor used in getImpactedTestsFor.
		PrioritizableTestsRetriever prioritizableTestsRetriever = new PrioritizableTestsRetriever(
				tiaDataRetrieverOptions, availableTests, serviceInfo.getGlobalStorageSystem(),
				serviceInfo.getProjectStorageSystem(), getUser());

		TestDataRetriever dataRetriever = new TestDataRetriever(serviceInfo.getProjectStorageSystem(),
				tiaDataRetrieverOptions.getEndCommit(), tiaDataRetrieverOptions.tiaRequestOptions().getCoveringPath());

		ImpactedTestUtils.ensureCommitIsProcessed(serviceInfo.getProjectStorageSystem(), tiaDataRetrieverOptions);

		return getPrioritizedTestResult(dataRetriever, prioritizableTestsRetriever, tiaRequestOptions);
	}

	private static List<PrioritizableTestCluster> getPrioritizedTestResult(TestDataRetriever dataRetriever, PrioritizableTestsRetriever prioritizableTestsRetriever, TiaRequestOptions tiaRequestOptions) throws StorageException, InterruptedException {
		TestPrioritizationData testPrioritizationData = prioritizableTestsRetriever.getTestPrioritizationData();

		ITestPrioritizationStrategy prioritizationStrategy = initTestPrioritizationStrategy(dataRetriever,
				testPrioritizationData, JobProgressCallback.dummy(),
				tiaRequestOptions.getPrioritizationStrategy());

		// The clusters come from the prioritization data keyed by cluster id, and getTestClusters
		// applies the strategy and the runtime limit to build the returned list.
		return getTestClusters(testPrioritizationData.getTestClustersById(), prioritizationStrategy,
				JobProgressCallback.dummy(), tiaRequestOptions.getMaxTestSuiteRuntime());
	}
}
