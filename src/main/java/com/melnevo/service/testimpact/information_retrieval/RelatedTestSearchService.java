/*
 * Finds the tests most related to a code change or to a requirement text and serves them as a
 * ranked JSON result or as a CSV download. For a change, the end commit is resolved first. Methods
 * changed since the baseline and methods changed by the requested issue are then collected through
 * churn assessments, together with the issues linked to them. A `RelatedTestsSearchEngine` turns
 * these into query terms and ranks the tests with them. When issue text fed the query and the user
 * lacks project VIEW permission, match explanations and query terms are removed before the result
 * leaves the service.
 */
package com.melnevo.service.testimpact.information_retrieval;

import com.melnevo.core.permissions.roles.EProjectPermission;
import org.solmerio.engine.index.repository.FirstLastCommit;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndexCache;
import com.melnevo.index.resource.BaselinedServiceQueryOptions;
import com.melnevo.index.testgap.MethodIssueIndex;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.ETgaAssessmentType;
import com.melnevo.index.testgap.query.IssueTgaParameters;
import com.melnevo.index.testgap.query.MethodInfoFilter;
import com.melnevo.index.testgap.query.TgaCoverageSourceQueryParameters;
import com.melnevo.index.testgap.query.TgaIssueRequest;
import com.melnevo.index.testgap.query.TgaPathRequest;
import com.melnevo.index.testgap.query.TgaRequestQueryOptions;
import com.melnevo.index.testgap.query.TgaRequestUtils;
import com.melnevo.index.testimpact.suggestion.change_based.ETestChangeStatus;
import com.melnevo.index.testimpact.suggestion.change_based.TestScoringDetails;
import com.melnevo.index.tests.information_retrieval.TokenTermExtractor;
import com.melnevo.index.tests.information_retrieval.data.Term;
import com.melnevo.service.IteratorStreaming;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.testimpact.ParallelTasksCanceledException;
import com.melnevo.service.testimpact.TestChangeStatusResolver;
import com.melnevo.service.testimpact.test_suggestion.TestSuggestionEndCommitUtils;
import com.melnevo.wia.MelnevoIssueId;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.core.stream.IStreamSource;
import org.solmerio.engine.core.stream.IStreamWithException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

/** Implements the service for searching for related tests. */
@Path("api/projects/{project}/tests/related-to")
public class RelatedTestSearchService extends ApiBase
		implements IRelatedTestSearchService, IRequirementRelatedTestSearchService {

	/** Number of top contributing terms the ranking endpoints provide where the request leaves it unset. */
	private static final int NO_TOP_CONTRIBUTING_TERMS = 0;

	/** Number of top contributing terms the CSV export provides where the request leaves it unset. */
	private static final int CSV_TOP_CONTRIBUTING_TERMS = 5;

	/**
	 * Column order must stay in step with the array built in toRelatedTestCsvRow, since rows are
	 * written positionally under these headers.
	 */
	private static final String[] RELATED_TESTS_CSV_HEADERS = { "Test Path", "Score", "Explanation",
			"Change Status" };

	@Override
	public RelatedTestsResult getRelatedTests(RelatedTestsRequestOptions relatedTestsRequestOptions)
			throws StorageException {
		// Runs before any storage access, so a disabled service answers with a BadRequestException
		// and reads nothing.
		assertIndexingTestImplementationsEnabled();
		ensureCommitProcessed(relatedTestsRequestOptions);
		// Ranking endpoints list no contributing terms unless the request sets
		// provideTopContributingTerms.
		return searchRelatedTests(relatedTestsRequestOptions, NO_TOP_CONTRIBUTING_TERMS);
	}

	/**
	 * Sorted and scored tests
	 */
	private RelatedTestsResult searchRelatedTests(RelatedTestsRequestOptions relatedTestsRequestOptions,
			int topContributingTermsWhereUnset) throws StorageException {
		// Every later index read uses this resolved descriptor, so baseline changes, issue
		// mappings and ranking all see the same repository state.
		CommitDescriptor endCommit = resolveExact(relatedTestsRequestOptions.getEndCommit());
		RelatedTestsSearchEngine queryEngine = new RelatedTestsSearchEngine(serviceInfo, getParallelTaskExecutor());
		// includesIssueText records whether issue text fed the terms; it decides the permission
		// check below.
		RelatedTestsSearchEngine.ChangeQueryTerms changeRequestTerms = getChangeRequestTerms(queryEngine,
				relatedTestsRequestOptions, endCommit);
		RelatedTestsResult relatedTests = rankTestsRelatedTo(queryEngine, relatedTestsRequestOptions, endCommit,
				changeRequestTerms.terms(), topContributingTermsWhereUnset);
		// Truncate related words for query with issue text if the user doesn't have view permissions
		if (changeRequestTerms.includesIssueText()
				&& !getPermissions().userHasProjectPermission(EProjectPermission.VIEW)) {
			// Keeps the ranking and the uncovered-test count, but drops each match explanation and
			// empties queryTerms, because both can expose words from issue text.
			return relatedTests.withoutChangeWords();
		}
		return relatedTests;
	}

	/**
	 * Sorted and scored tests for the given change query terms
	 */
	private RelatedTestsResult rankTestsRelatedTo(RelatedTestsSearchEngine queryEngine,
			RelatedTestsRequestOptionsBase requestOptions, CommitDescriptor endCommit,
			CounterSet<Term> changeRequestTerms, int topContributingTermsWhereUnset) throws StorageException {
		try {
			// Computed before querying so the engine can place added or changed tests first; for
			// requirement requests this is always an empty map.
			Map<UniformPath, ETestChangeStatus> changeStatusByTest = changeStatusByTestImplementation(requestOptions,
					endCommit);
			// Unset provideTopContributingTerms falls back to the endpoint default, and any value
			// is capped at 50; for example, a request for 80 yields 50, and an unset CSV request
			// yields 5.
			return queryEngine.queryTestsRelatedTo(endCommit, changeRequestTerms, requestOptions.query, false,
					requestOptions.limit, requestOptions.scoringOperator,
					requestOptions.topContributingTermsOr(topContributingTermsWhereUnset), changeStatusByTest);
		} catch (ParallelTasksCanceledException e) {
			// Cancellation is rethrown unchecked, so callers only have to declare
			// StorageException.
			throw new IllegalStateException("The ranking of the tests related to the change was canceled.", e);
		} catch (InterruptedException e) {
			// Restores the interrupt flag before rethrowing, so code further up the thread can
			// still see the interruption.
			Thread.currentThread().interrupt();
			throw new IllegalStateException("Interrupted while ranking the tests related to the change.", e);
		}
	}

	/**
	 * Change status per test implementation if the request asks for added or changed tests first, otherwise empty.
	 */
	private Map<UniformPath, ETestChangeStatus> changeStatusByTestImplementation(
			RelatedTestsRequestOptionsBase requestOptions, CommitDescriptor endCommit)
			throws StorageException, InterruptedException {
		// Only change-based options carry the flag; RequirementRelatedTestsRequestOptions never
		// matches here.
		if (requestOptions instanceof RelatedTestsRequestOptions changeRequestOptions
				&& changeRequestOptions.addedOrChangedTestsFirst) {
			// The baseline timestamp may be null; the issue mappings are empty when no issue was
			// requested.
			return new TestChangeStatusResolver(serviceInfo, getParallelTaskExecutor())
					.changeStatusByTestImplementation(endCommit,
							changeRequestOptions.baselinedQueryOptions.getBaselineTimestamp(),
							methodsChangedByRequestedIssue(changeRequestOptions.issueId, endCommit));
		}
		return Map.of();
	}

	/**
	 * Methods mapped to the requested issue with a timestamp each, per issue id; empty if no issue was requested.
	 */
	private Map<MelnevoIssueId, Map<MethodLocation, Long>> methodsChangedByRequestedIssue(
			@Nullable MelnevoIssueId issueId, CommitDescriptor endCommit) throws StorageException {
		// Returning early avoids opening the MethodIssueIndex when there is nothing to look up.
		if (issueId == null) {
			return Map.of();
		}
		// The index is read at the resolved end commit, so the mappings match the state being
		// ranked.
		return openProjectIndex(MethodIssueIndex.class, HistoryAccessOption.readCommit(endCommit))
				.getMappingsForIssueIds(List.of(issueId));
	}

	@Override
	public RelatedTestsResult getRequirementRelatedTests(RequirementRelatedTestsRequestOptions relatedTestsRequestOptions,
			String requirementText) throws StorageException {
		// Unlike the change endpoint, this path does no processed-commit check and no
		// permission-based truncation.
		assertIndexingTestImplementationsEnabled();
		CommitDescriptor endCommit = resolveExact(relatedTestsRequestOptions.getEndCommit());
		RelatedTestsSearchEngine queryEngine = new RelatedTestsSearchEngine(serviceInfo, getParallelTaskExecutor());
		// The raw requirement text is split into a bag of words and then abbreviated against the
		// index at the end commit, giving weighted terms.
		CounterSet<Term> requirementTerms = queryEngine.abbreviateToBagOfTerms(
				TokenTermExtractor.extractTextAsBagOfWords(requirementText, "Request Body"), endCommit);
		return rankTestsRelatedTo(queryEngine, relatedTestsRequestOptions, endCommit, requirementTerms,
				NO_TOP_CONTRIBUTING_TERMS);
	}

	/**
	 * Fails if the end commit should be processed, has a branch, and is not processed yet.
	 */
	private void ensureCommitProcessed(RelatedTestsRequestOptions relatedTestsRequestOptions) throws StorageException {
		// The check runs only when all three hold; for example, ensureProcessed=true with an end
		// commit that has no branch name skips the check entirely.
		ensureCommitIsProcessed(relatedTestsRequestOptions.ensureProcessed
						&& relatedTestsRequestOptions.getEndCommit() != null
						&& relatedTestsRequestOptions.getEndCommit().getBranchName() != null,
				relatedTestsRequestOptions.getEndCommit());
	}

	/**
	 * Throws a {@link BadRequestException} if the feature toggle that disables indexing test implementations is enabled.
	 */
	private static void assertIndexingTestImplementationsEnabled() {
		// An enabled toggle disables the service; the message names the toggle id so the caller
		// knows what to switch off.
		if (EFeatureToggle.DISABLE_INDEX_TEST_IMPLEMENTATIONS_FOR_TEST_SELECTION.isEnabled()) {
			throw new BadRequestException(String.format(
					"The service has not been enabled. Please set the feature toggle '%s'" + " to false to use the service.",
					EFeatureToggle.DISABLE_INDEX_TEST_IMPLEMENTATIONS_FOR_TEST_SELECTION.getId()));
		}
	}

	@Override
	public Response getRelatedTestsCsv(RelatedTestsRequestOptions relatedTestsRequestOptions) throws StorageException {
		assertIndexingTestImplementationsEnabled();
		// This endpoint passes the flag alone, without the null and branch-name conditions that
		// ensureCommitProcessed adds.
		ensureCommitIsProcessed(relatedTestsRequestOptions.ensureProcessed,
				relatedTestsRequestOptions.getEndCommit());

		// A fresh formatter is made for each request because DecimalFormat instances are not
		// thread-safe.
		DecimalFormat scoreFormat = getScoreDecimalFormat();
		// The CSV asks for 5 contributing terms by default, so the Explanation column has content.
		RelatedTestsResult relatedTests = searchRelatedTests(relatedTestsRequestOptions, CSV_TOP_CONTRIBUTING_TERMS);
		// The result list is wrapped as a StorageException-typed stream and handed over as an
		// iterator, so rows are written one by one while the response body streams.
		return Response.ok(IteratorStreaming.createCsvStreamFromIterator(RELATED_TESTS_CSV_HEADERS,
				test -> toRelatedTestCsvRow(test, scoreFormat),
				IStreamWithException.of(IStreamSource.ofIterable(relatedTests.matchingTestImplementations(), StorageException.class))
						.toIterator())).build();
	}

	/** Row of a {@link TestScoringDetails} in order of {@link #RELATED_TESTS_CSV_HEADERS}. */
	private static String[] toRelatedTestCsvRow(TestScoringDetails test, DecimalFormat scoreFormat) {
		// The explanation column is whatever the explanation's toString gives; after
		// withoutChangeWords it no longer comes from the original explanation.
		return new String[] { test.getTestImplementation().getPathSegmentsString(),
				scoreFormat.format(test.getScore()), test.getMatchExplanation().toString(),
				test.getChangeStatus().name() };
	}

	/**
	 * Returns the decimal format used for the score result, where the decimal separator should be a dot, not a comma
	 * even if the CSV separator is set to a semicolon.
	 */
	private static DecimalFormat getScoreDecimalFormat() {
		// Pattern "###0.00" always gives two fraction digits and no grouping; for example, 1234.5
		// becomes "1234.50" and 0.3 becomes "0.30".
		DecimalFormat decimalFormat = new DecimalFormat("###0.00");
		// The symbols start from the default locale, which could use a comma separator; forcing
		// '.' keeps scores from clashing with comma-separated CSV columns.
		DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
		decimalFormatSymbols.setDecimalSeparator('.');
		decimalFormat.setDecimalFormatSymbols(decimalFormatSymbols);
		return decimalFormat;
	}

	/**
	 * Returns the query terms of the methods changed since the baseline or by the requested issue and of the linked
	 * issues.
	 */
	private RelatedTestsSearchEngine.ChangeQueryTerms getChangeRequestTerms(RelatedTestsSearchEngine engine,
			RelatedTestsRequestOptions requestOptions, CommitDescriptor endCommit) throws StorageException {
		// A null baseline leaves both baseline collections empty, so only the requested issue
		// contributes changes and issues.
		Long baselineTimestamp = requestOptions.baselinedQueryOptions.getBaselineTimestamp();
		Collection<MethodLocation> methodsChangedSinceBaseline = List.of();
		List<MelnevoIssueId> issuesChangedSinceBaseline = List.of();
		if (baselineTimestamp != null) {
			methodsChangedSinceBaseline = identifyChangedMethodLocationsForBaseline(requestOptions.baselinedQueryOptions,
					endCommit);
			// Adds issues whose association with those changed methods changed after the baseline,
			// so they also feed the query terms.
			issuesChangedSinceBaseline = readIssuesThatChangedAfter(baselineTimestamp, methodsChangedSinceBaseline,
					endCommit);
		}
		// Baseline methods and issue methods are grouped by the commit whose state they belong to.
		Map<CommitDescriptor, Collection<MethodLocation>> methodsWithChangesPerCommit = identifyChangedMethodLocations(
				requestOptions, methodsChangedSinceBaseline, endCommit);

		// The explicitly requested issue comes first, followed by the issues found through the
		// baseline.
		List<MelnevoIssueId> linkedIssueIds = CollectionUtils.concatenateLists(
				queriedIssueIdsOf(requestOptions), issuesChangedSinceBaseline);
		// The issue state is taken from the requested end commit and its resolved descriptor.
		return engine.extractChangeQueryTerms(methodsWithChangesPerCommit, linkedIssueIds,
				TestSuggestionEndCommitUtils.issueStateAt(requestOptions.getEndCommit(), endCommit), endCommit);
	}

	/** The issue ids in the requested inputs. */
	private static List<MelnevoIssueId> queriedIssueIdsOf(RelatedTestsRequestOptions requestOptions) {
		// Gives an empty list when no issue was requested.
		return CollectionUtils.emptyListIfNull(requestOptions.issueId);
	}

	/**
	 * Reads the id of all issues that were associated to methods changed in the given collection of {@link
	 * MethodLocation}s, but only if their association with that methods changed after the baseline timestamp.
	 */
	private List<MelnevoIssueId> readIssuesThatChangedAfter(long baselineTimestamp,
			Collection<MethodLocation> changedMethods, CommitDescriptor endCommit)
			throws StorageException {
		// No changed methods means no issues to look up, so the index is not opened.
		if (changedMethods.isEmpty()) {
			return List.of();
		}
		// Only the issue keys are kept and their change timestamps are discarded; no distinct step
		// is applied, so an issue appearing under several entries is listed once per entry.
		return openProjectIndex(MethodIssueIndex.class, HistoryAccessOption.readCommit(endCommit))
				.getLatestIssueChangesAfter(List.copyOf(changedMethods), baselineTimestamp).values().stream()
				.flatMap(changeTimestampByIssue -> changeTimestampByIssue.keySet().stream()).toList();
	}

	/**
	 * Returns all {@link MethodLocation}s that were changed since the baseline or by the requested issue, grouped by
	 * {@link CommitDescriptor}.
	 */
	private Map<CommitDescriptor, Collection<MethodLocation>> identifyChangedMethodLocations(
			RelatedTestsRequestOptions requestOptions, Collection<MethodLocation> methodsChangedSinceBaseline,
			CommitDescriptor endCommit) throws StorageException {
		// Insertion order is kept, so the baseline group, when present, precedes the issue group.
		Map<CommitDescriptor, Collection<MethodLocation>> result = new LinkedHashMap<>();
		if (!methodsChangedSinceBaseline.isEmpty()) {
			// Baseline changes are filed under the end commit because they describe the state
			// between baseline and end commit.
			result.computeIfAbsent(endCommit, descriptor -> new LinkedHashSet<>()).addAll(methodsChangedSinceBaseline);
		}
		if (requestOptions.issueId != null) {
			// Issue changes are filed under the issue's last commit; when that equals the end
			// commit, both land in one LinkedHashSet and duplicate locations collapse.
			Pair<CommitDescriptor, Collection<MethodLocation>> issueChanges = identifyChangedMethodLocationsForIssue(
					requestOptions.issueId, endCommit);
			result.computeIfAbsent(issueChanges.getFirst(), descriptor -> new LinkedHashSet<>())
					.addAll(issueChanges.getSecond());
		}
		return result;
	}

	/** Returns the last {@link CommitDescriptor} and the {@link MethodLocation}s with the changes caused by the given issue. */
	private Pair<CommitDescriptor, Collection<MethodLocation>> identifyChangedMethodLocationsForIssue(
			MelnevoIssueId issueId, CommitDescriptor endCommit)
			throws StorageException {
		// The mapping cache is preloaded for this single issue and then reused by the issue
		// request below.
		RepositoryCommitIssueMappingIndexCache mappingIndexCache = TgaRequestUtils.createAndPreloadIssueMappingCache(
				List.of(issueId), serviceInfo.getProjectStorageSystem());
		FirstLastCommit issueFirstAndLastCommit = mappingIndexCache.getValue(issueId);
		// An issue with no known commits yields the end commit with no methods, so the caller adds
		// an empty group instead of failing.
		if (issueFirstAndLastCommit == null) {
			return Pair.createPair(endCommit, List.of());
		}
		CommitDescriptor lastIssueCommit = issueFirstAndLastCommit.lastCommit;
		// The assessment runs on the branch of the issue's last commit.
		IssueTgaParameters tgaParams = new IssueTgaParameters(false, lastIssueCommit.getBranchName(), false);

		// Uses a CHURN assessment without coverage partitions, evaluated at the end commit's
		// timestamp, reusing the preloaded cache.
		TgaIssueRequest tgaIssueRequest = TgaIssueRequest.createRequest(issueId,
				TgaCoverageSourceQueryParameters.NO_PARTITIONS,
				tgaParams, ETgaAssessmentType.CHURN, endCommit.getTimestamp(), serviceInfo.getPrimaryPublicId(),
				getIndexLayer(), mappingIndexCache);

		// The filter keeps non-trivial methods and tests; only their locations are needed for term
		// extraction.
		List<AssessedTgaData.AssessedMethodData> changedMethods = tgaIssueRequest.fetchAndAssessData(
				MethodInfoFilter.INCLUDE_NON_TRIVIAL_AND_TESTS).getChangedMethods(false);
		return Pair.createPair(lastIssueCommit,
				changedMethods.stream().map(AssessedTgaData.AssessedMethodData::getLocation).toList());
	}

	/** Returns all {@link MethodLocation}s that were changed between the baseline and the end commit. */
	private Collection<MethodLocation> identifyChangedMethodLocationsForBaseline(
			BaselinedServiceQueryOptions baselinedQueryOptions, CommitDescriptor endCommit)
			throws StorageException {
		// Empty coverage inputs suffice because a churn assessment only needs which methods
		// changed.
		TgaCoverageSourceQueryParameters coverageSource = new TgaCoverageSourceQueryParameters(Set.of(), List.of(),
				false);
		TgaRequestQueryOptions tgaParams = new TgaRequestQueryOptions();

		TgaPathRequest tgaPathRequest = TgaPathRequest.createRequest(endCommit, coverageSource,
				baselinedQueryOptions, tgaParams, ETgaAssessmentType.CHURN, getIndexLayer(),
				serviceInfo.getPrimaryPublicId());

		// The same filter and extraction as the issue path, so both sources yield comparable
		// method locations.
		List<AssessedTgaData.AssessedMethodData> changedMethods = tgaPathRequest.fetchAndAssessData(
				MethodInfoFilter.INCLUDE_NON_TRIVIAL_AND_TESTS).getChangedMethods(false);
		return changedMethods.stream().map(AssessedTgaData.AssessedMethodData::getLocation).toList();
	}

}
