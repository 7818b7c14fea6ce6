package com.melnevo.index.testgap.query;

import com.melnevo.index.testgap.TgaDataRetrieverIndexes;
import com.melnevo.index.testgap.index.CrossAnnotator;
import com.melnevo.index.testgap.index.ITgaDataRetriever;
import com.melnevo.index.testgap.index.SingleTestDataRetriever;
import com.melnevo.index.testimpact.TestsToMethodsMapIndex;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import com.melnevo.core.utils.UnresolvedCommitDescriptorUtils;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * A request with the purpose of retrieving test gap data for a single test.
 */
public class TgaSingleTestRequest extends TgaRequestBase {

	/**
	 * Name of the HTTP GET parameter that indicates whether to take into account all or only executed methods for the
	 * single Test request.
	 */
	public static final String SHOW_EXECUTED_METHODS_ONLY_PARAMETER_NAME = "onlyExecutedMethods";

	/** Path to the test for which the request is made. */
	private final UniformPath pathToTest;

	/** Index mapping tests to the methods they execute. */
	private final TestsToMethodsMapIndex testsToMethodsMapIndex;

	/** True if the response shall only consist of executed methods. */
	private final boolean showOnlyExecutedMethods;

	/** Creates a request for retrieving test gap data for a single test. */
	public TgaSingleTestRequest(UniformPath pathToTest, long baselineTimestamp, CommitDescriptor endCommit,
			TestsToMethodsMapIndex testsToMethodsMapIndex, boolean showOnlyExecutedMethods,
			CoverageSourceOptions coverageSourceOptions, String projectId, StorageLayer storageLayer)
			throws BadRequestException {
		// The base class is initialized before validation, so the check below runs on an already
		// constructed superclass.
		super(coverageSourceOptions, baselineTimestamp, endCommit, projectId, storageLayer);

		// A single test run is a point in time, so baseline and end must name the same timestamp;
		// any interval is rejected. Example: baseline 500 with end 500 passes, 499 with 500 fails.
		if (baselineTimestamp != endCommit.getTimestamp()) {
			throw new BadRequestException(
					"Must not use timespan to retrieve execution treemap of a single Test Run. " +
							"Baseline timestamp (value in request: " + baselineTimestamp + ") and " +
							"end timestamp (value in request: " + endCommit.getTimestamp() + ") " +
							"have to be equal.");
		}

		this.pathToTest = pathToTest;
		this.testsToMethodsMapIndex = testsToMethodsMapIndex;
		this.showOnlyExecutedMethods = showOnlyExecutedMethods;
	}

	@Override
	protected ITgaDataRetriever createDataRetriever(TgaDataRetrieverIndexes tgaDataRetrieverIndexes,
			CrossAnnotator crossAnnotator) throws StorageException {

		// Partitions are resolved per request from the method-last-tested index, like in the other
		// request types.
		return new SingleTestDataRetriever(tgaDataRetrieverIndexes.getMethodInfoIndex(),
				crossAnnotator, pathToTest, coverageSourceOptions.getPartitions(
						tgaDataRetrieverIndexes.getMethodLastTestedIndex()), testsToMethodsMapIndex,
				showOnlyExecutedMethods);
	}

	/**
	 * Creates an instance of this class by analyzing the given HTTP query and current service state. If the query does
	 * not contain the required information, throws a ServiceException.
	 */
	public static TgaSingleTestRequest createFromHttpQuery(HttpQuery query,
			ISolmeRioServiceInfo serviceInfo) throws StorageException, ServiceException {

		// The end commit is resolved first because both the index history read below and the
		// baseline check depend on it.
		CommitDescriptor endCommit = UnresolvedCommitDescriptorUtils.parseAndResolveCommit(
				query.getStringParameter("end"),
				getCommitDescriptorFactory(serviceInfo.getProjectStorageSystem()));

		SchemaAwareStorageSystem projectStorageSystem = serviceInfo.getProjectStorageSystem();
		// The tests-to-methods index is opened at the end commit's branch and timestamp, so the
		// mapping matches the requested test run state.
		return new TgaSingleTestRequest(query.getTargetAsUniformPath(), TimeIntervalBasedServiceUtils
				.getBaselineCommit(query, getCommitDescriptorFactory(projectStorageSystem))
				.getTimestamp(), endCommit,
				projectStorageSystem.openProjectIndex(TestsToMethodsMapIndex.class,
						HistoryAccessOption.readTimestamp(endCommit.getBranchName(), endCommit.getTimestamp())),
				query.getBooleanParameter(SHOW_EXECUTED_METHODS_ONLY_PARAMETER_NAME),
				CoverageSourceOptions.createFromHttpQuery(query), serviceInfo.getProjectId(),
				serviceInfo.getStorageLayer());
	}

	@Override
	protected String getTgaRequestPrefix() {
		return "Test gap data for test '" + pathToTest + "'";
	}

}
