package com.melnevo.service.testimpact.legacy;

import com.melnevo.service.testimpact.ImpactedTestsService;
import com.melnevo.service.testimpact.prioritization.legacy.PrioritizableTestPre80;

import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.TestWithClusterId;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Adapter answering legacy (pre 8.0) impacted-tests requests with the current {@link ImpactedTestsService}. The
 * request options and available tests are converted to the current format and the results back to the legacy
 * representation.
 */
public class LegacyImpactedTestsService {

	/** Used to obtain the current service as a managed resource. */
	@Context
	private ResourceContext resourceContext;

	/**
	 * Returns the impacted tests for the given legacy request options as flat list of legacy tests. Only test
	 * executions are contained in the result.
	 */
	public List<PrioritizableTestPre80> getImpactedTests(LegacyTiaRequestOptionsPre80 requestOptions)
			throws StorageException, InterruptedException {
		return PrioritizableTestPre80
				.from(getImpactedTestsService().getImpactedTests(requestOptions.toTiaRequestOptions()));
	}

	/**
	 * Returns the clusters of impacted tests among the given available tests for the given legacy request options.
	 * Legacy clients send the tests without a partition; they are assigned to the first of the requested partitions
	 * (in alphabetical order), which is irrelevant for the selection as the available tests are matched by uniform
	 * path only.
	 */
	public List<PrioritizableTestClusterPre80> getImpactedTests(LegacyTiaRequestOptionsPre80 requestOptions,
			List<ClusteredTestDetailsPre80> availableTests) throws StorageException, InterruptedException {
		String partition = determinePartition(requestOptions.getPartitions());
		List<TestWithClusterId> convertedTests = CollectionUtils.map(availableTests,
				test -> test.withPartition(partition));
		return PrioritizableTestClusterPre80.from(getImpactedTestsService()
				.getImpactedTestsFromAvailableTests(requestOptions.toTiaRequestOptions(), convertedTests));
	}

	/** Returns the partition to assign to the available tests of legacy requests. */
	private static String determinePartition(Set<String> requestedPartitions) {
		if (requestedPartitions == null || requestedPartitions.isEmpty()) {
			return "";
		}
		return new TreeSet<>(requestedPartitions).first();
	}

	private ImpactedTestsService getImpactedTestsService() {
		return resourceContext.getResource(ImpactedTestsService.class);
	}
}
