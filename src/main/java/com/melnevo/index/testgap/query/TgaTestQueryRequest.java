/*
 * Builds test gap requests that limit the analysis to a set of tests, either the tests matched by
 * a test query or one test given by its uniform path. Both static factories resolve the end
 * commit, read everything at that commit and open the method ID index and the
 * coverage-unit-to-methods index there. They then hand these to the private constructor, which
 * rejects any real baseline. When the base class later asks for a data retriever, the opened
 * indexes, the test paths and the executed-only flag are forwarded into a TestQueryDataRetriever.
 */
package com.melnevo.index.testgap.query;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.user.User;
import com.melnevo.index.query.QueryableEntityUtils;
import com.melnevo.index.query.StoredQueryIndex;
import com.melnevo.index.resource.BaselinedServiceQueryOptions;
import com.melnevo.index.testgap.TgaDataRetrieverIndexes;
import com.melnevo.index.testgap.assessment.ETgaAssessmentType;
import com.melnevo.index.testgap.index.CrossAnnotator;
import com.melnevo.index.testgap.index.ITgaDataRetriever;
import com.melnevo.index.testgap.index.TestQueryDataRetriever;
import com.melnevo.index.testimpact.CoverageUnitToMethodsMapIndex;
import com.melnevo.index.testimpact.MethodIdIndex;
import com.melnevo.index.tests.TestHistoryIndex;

import jakarta.ws.rs.BadRequestException;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.jspecify.annotations.Nullable;

/**
 * {@link TgaRequestBase} implementation for test gap data of a set of tests.
 * <p>
 * The tests are either matched via a test query or given as a single test uniform path.
 */
public class TgaTestQueryRequest extends TgaRequestBase {

	/**
	 * Opened at the end commit by the factories and only forwarded to the data retriever.
	 */
	private final MethodIdIndex methodIdIndex;

	/**
	 * Opened at the same commit as the method ID index, so both describe the same code state.
	 */
	private final CoverageUnitToMethodsMapIndex testsToMethodsMapIndex;

	private final boolean showOnlyExecutedMethods;
	/**
	 * Holds the tests the analysis is limited to; used for the retriever and for the request
	 * prefix.
	 */
	private final Set<UniformPath> testUniformPaths;

	/**
	 * Private constructor. Gets called after the needed indices have been opened
	 */
	private TgaTestQueryRequest(Set<UniformPath> testUniformPaths, @Nullable Long baseline, CommitDescriptor endCommit, MethodIdIndex methodIdIndex,
								CoverageUnitToMethodsMapIndex testsToMethodsMapIndex, boolean showOnlyExecutedMethods,
								ITgaCoverageSourceParameter coverageSourceOptions, ETgaAssessmentType assessmentType, IProjectId projectId, IndexLayer indexLayer)
			throws BadRequestException {
		// The base always receives a fixed baseline of 1, so the baseline from the request is only
		// checked below and never used.
		super(coverageSourceOptions, assessmentType, 1, endCommit, projectId, indexLayer);
		this.testUniformPaths = testUniformPaths;
		// A null or 1 baseline passes, for example when it is left out; a value such as 5000 would
		// mean a timespan and raises BadRequestException.
		if (baseline != null && baseline != 1) {
			throw new BadRequestException(
					"Must not use a timespan to retrieve the execution treemap of a test query. The baseline timestamp (value in request " + baseline +
							") must be left out or set to 1.");
		}
		this.methodIdIndex = methodIdIndex;
		this.testsToMethodsMapIndex = testsToMethodsMapIndex;
		this.showOnlyExecutedMethods = showOnlyExecutedMethods;
	}

	@Override
	protected String getTgaRequestPrefix() {
		// The whole set of test paths goes into the prefix, so a query that matches many tests
		// yields a long prefix.
		return "Test gap data for the tests " + testUniformPaths;
	}

	@Override
	protected ITgaDataRetriever createDataRetriever(TgaDataRetrieverIndexes tgaDataRetrieverIndexes,
			CrossAnnotator crossAnnotator, CodeScopeAware<Boolean> tgaEnablementPerCodeScope) throws StorageException {
		// Combines the indexes from the base with this request's own indexes, test paths and
		// executed-only flag; getPartitions comes from the base class.
		return new TestQueryDataRetriever(tgaDataRetrieverIndexes.getMethodInfoIndex(), crossAnnotator,
				getPartitions(), methodIdIndex, testsToMethodsMapIndex, tgaDataRetrieverIndexes.getExtendedResourceTypeIndex(),
				showOnlyExecutedMethods, testUniformPaths, tgaDataRetrieverIndexes.getCodeScopesMappingIndex(), tgaEnablementPerCodeScope);
	}

	/** Create Test Query Request for multiple tests defined by a TQL query. */
	public static TgaTestQueryRequest createRequest(ITgaCoverageSourceParameter coverageParameters,
			BaselinedServiceQueryOptions baselinedQueryOptions, TgaRequestQueryOptions tgaRequestParameters,
			ETgaAssessmentType assessmentType, IndexLayer indexLayer, IProjectId projectId, User user) throws StorageException {
		// Besides the project storage, the global storage is opened, because the query context
		// needs both.
		CommitResolvingStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(projectId);
		var globalStorageSystem = indexLayer.openGlobalStorageSystem();
		CommitDescriptor endCommit = baselinedQueryOptions.resolveEndCommit(projectStorageSystem);
		// Every index below is read at the resolved end commit, so the matched tests and the
		// coverage data refer to the same point in history.
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readCommit(endCommit);

		// The query result is frozen into a set here and does not change during the rest of the
		// request.
		String testQuery = tgaRequestParameters.getTestQuery();
		Set<UniformPath> testUniformPaths = getTestUniformPaths(endCommit, historyAccessOption, testQuery, projectStorageSystem, globalStorageSystem,
				user);

		return new TgaTestQueryRequest(testUniformPaths, baselinedQueryOptions.getBaselineTimestamp(), endCommit,
				projectStorageSystem.openProjectIndex(MethodIdIndex.class, historyAccessOption),
				projectStorageSystem.openProjectIndex(CoverageUnitToMethodsMapIndex.class, historyAccessOption),
				tgaRequestParameters.isShowExecutedMethodsOnly(), coverageParameters, assessmentType, projectId, indexLayer);
	}

	/** Create Test Query Request for single test identified by uniform path. */
	public static TgaTestQueryRequest createSingleTestRequest(ITgaCoverageSourceParameter coverageParameters,
			BaselinedServiceQueryOptions baselinedQueryOptions, TgaRequestQueryOptions tgaRequestParameters,
			ETgaAssessmentType assessmentType, IndexLayer indexLayer, IProjectId projectId) throws StorageException {
		CommitResolvingStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(projectId);
		CommitDescriptor endCommit = baselinedQueryOptions.resolveEndCommit(projectStorageSystem);
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readCommit(endCommit);

		// Set.of throws NullPointerException when no test uniform path was given, so this factory
		// needs that parameter to be set.
		Set<UniformPath> testUniformPaths = Set.of(tgaRequestParameters.getTestUniformPath());

		return new TgaTestQueryRequest(testUniformPaths, baselinedQueryOptions.getBaselineTimestamp(), endCommit,
				projectStorageSystem.openProjectIndex(MethodIdIndex.class, historyAccessOption),
				projectStorageSystem.openProjectIndex(CoverageUnitToMethodsMapIndex.class, historyAccessOption),
				tgaRequestParameters.isShowExecutedMethodsOnly(), coverageParameters, assessmentType, projectId, indexLayer);
	}

	private static Set<UniformPath> getTestUniformPaths(CommitDescriptor endCommit,
			HistoryAccessOption historyAccessOption, String testQuery,
			CommitResolvingStorageSystem projectStorageSystem, GlobalStorageSystem globalStorageSystem, User user)
			throws StorageException {
		// Test queries run against the test history at the end commit, not at the newest state.
		TestHistoryIndex testHistoryIndex = projectStorageSystem.openProjectIndex(TestHistoryIndex.class,
				historyAccessOption);

		try {
			// The query context carries both storage systems, the user, the stored query type TEST
			// and the end commit, so the query is evaluated as of that commit.
			List<String> uniformPaths = QueryableEntityUtils.performQueryWithEmptyHandling(testQuery,
					testHistoryIndex, QueryableEntityUtils.QueryContext.ofTimestamp(projectStorageSystem,
							globalStorageSystem, user, StoredQueryIndex.EStoredQueryType.TEST, endCommit));
			// The strings are converted into a set of UniformPath, so duplicate paths in the
			// result collapse into one.
			return UniformPathCompatibilityUtil.convertSet(uniformPaths);
		} catch (QueryParsingException | QueryCompilationException e) {
			// Parsing and compile errors in the query are wrapped, so callers only have to handle
			// StorageException.
			throw new StorageException(e);
		}
	}
}
