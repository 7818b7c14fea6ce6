package com.melnevo.service.testimpact.test_suggestion;

import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.user.User;
import com.melnevo.core.utils.UnresolvedCommitDescriptorUtils;
import com.melnevo.index.issues.IssueHistoryIndex;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.query.QueryableEntityUtils;
import com.melnevo.index.query.StoredQueryIndex;
import com.melnevo.index.resource.BaselinedServiceQueryOptions;
import com.melnevo.index.resource.VirtualCodePathUtils;
import com.melnevo.index.testgap.MethodIssueIndex;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.ETgaAssessmentType;
import com.melnevo.index.testgap.query.MethodInfoFilter;
import com.melnevo.index.testgap.query.TgaPathRequest;
import com.melnevo.index.testgap.query.TgaRequestQueryOptions;
import com.melnevo.index.testimpact.suggestion.MethodAtRisk;
import com.melnevo.index.testimpact.suggestion.RisksDefinition;
import com.melnevo.wia.MelnevoIssueId;

import jakarta.ws.rs.BadRequestException;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.ArchitectureUniformPath;
import org.solmerio.lib.commons.uniformpath.IVirtualCodeUniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

/**
 * Extracts the methods at risk for test suggestion from two sources, changes since a baseline and
 * methods changed by issues matching a query, and records which baseline and issues actually
 * contributed. Each call opens the indexes it needs through the index layer, scoped to the project
 * and, for issue queries, to the current user.
 */
public class RisksExtractor {

	private final InternalProjectId projectId;

	private final IndexLayer indexLayer;

	private final User currentUser;

	public RisksExtractor(IndexLayer indexLayer, InternalProjectId projectId, User currentUser) {
		this.indexLayer = indexLayer;
		this.currentUser = currentUser;
		this.projectId = projectId;
	}

	public ExtractedRisks extractRisks(RisksDefinition risksDefinition, UnresolvedCommitDescriptor endCommit)
			throws StorageException {
		// Resolution is deferred through a supplier so the storage system is opened only if the
		// descriptor cannot be resolved without it.
		CommitDescriptor resolvedEndCommit = UnresolvedCommitDescriptorUtils.resolve(endCommit,
				() -> indexLayer.openProjectStorageSystem(projectId));
		// The issue state keeps the unresolved descriptor because a HEAD request reads issues at
		// the branch head rather than at the resolved commit.
		return extractRisks(risksDefinition, TestSuggestionEndCommitUtils.issueStateAt(endCommit, resolvedEndCommit),
				resolvedEndCommit);
	}

	/**
	 * Returns all risks defined by the given {@link RisksDefinition}. When the baseline commit is empty, only risks
	 * implied by the issue query are returned, as {@link ExtractedRisks} with all baseline-specific fields cleared.
	 * When the baseline commit is set, risks implied by changes since the baseline (within the requested covering
	 * path) are returned as well, as {@link ExtractedRisks}.
	 * <p>
	 * The issue query is resolved against {@code issueState}, while locations are resolved against
	 * {@code resolvedEndCommit}.
	 */
	public ExtractedRisks extractRisks(RisksDefinition risksDefinition, HistoryAccessOption issueState,
			CommitDescriptor resolvedEndCommit) throws StorageException {
		// Method-issue links and path lookups are always read at the resolved end commit, even
		// when the issue query uses a different state.
		HistoryAccessOption historyAtEndCommit = HistoryAccessOption.readCommit(resolvedEndCommit);
		List<MelnevoIssueId> issuesMatchingIssueQuery = selectIssuesMatchingQuery(risksDefinition.getIssueQuery(),
				issueState);
		// Loaded once and used twice: as the input for issue risks and, after filtering, as the
		// per-issue report in the result.
		Map<MelnevoIssueId, Map<MethodLocation, Long>> methodsChangedBySelectedIssues = methodsChangedBySelectedIssues(
				issuesMatchingIssueQuery, historyAtEndCommit);
		Long baselineTimestamp = resolveBaselineTimestamp(risksDefinition);

		RiskOriginsByMethod risksSinceBaseline = selectRisksBasedOnChangesSince(risksDefinition, baselineTimestamp,
				resolvedEndCommit, historyAtEndCommit);
		RiskOriginsByMethod risksOfSelectedIssues = selectRisksBasedOnIssues(methodsChangedBySelectedIssues,
				historyAtEndCommit, risksDefinition.getCoveringPath());

		// Reporting is narrowed to what contributed, so a baseline that risked nothing and issues
		// whose methods all fell outside the covering path are left out.
		return new ExtractedRisks(risksSinceBaseline.mergedWith(risksOfSelectedIssues).methodsAtRisk(),
				riskContributingBaselineTimestamp(baselineTimestamp, risksSinceBaseline),
				methodsChangedByRiskContributingIssues(methodsChangedBySelectedIssues, risksOfSelectedIssues));
	}

	/**
	 * Resolves the risk definition's baseline commit to a timestamp. Returns {@code null} when no baseline commit is
	 * set or when it resolves to {@link Long#MAX_VALUE}.
	 */
	private @Nullable Long resolveBaselineTimestamp(RisksDefinition risksDefinition) throws StorageException {
		UnresolvedCommitDescriptor baselineCommit = risksDefinition.getBaselineCommit();
		if (baselineCommit == null) {
			return null;
		}
		// Opens the project storage system on every call even though the constructor already holds
		// the index layer; callers run this once per extraction.
		long baselineTimestamp = UnresolvedCommitDescriptorUtils.resolveBaselineTimestamp(baselineCommit,
				indexLayer.openProjectStorageSystem(projectId));
		if (baselineTimestamp == Long.MAX_VALUE) {
			// Long.MAX_VALUE marks no usable baseline timestamp
			return null;
		}
		return baselineTimestamp;
	}

	/**
	 * Returns the baseline timestamp only when some risk was contributed by a method change since the baseline, null
	 * otherwise.
	 */
	private static @Nullable Long riskContributingBaselineTimestamp(@Nullable Long baselineTimestamp,
			RiskOriginsByMethod risksSinceBaseline) {
		// An empty result from changes since the baseline means the baseline explained no risk, so
		// it is not reported even though it resolved.
		if (risksSinceBaseline.isEmpty()) {
			return null;
		}
		return baselineTimestamp;
	}

	/**
	 * Keeps only the changed-methods of issues that actually contributed at least one risk.
	 */
	private static Map<MelnevoIssueId, Map<MethodLocation, Long>> methodsChangedByRiskContributingIssues(
			Map<MelnevoIssueId, Map<MethodLocation, Long>> methodsChangedBySelectedIssues,
			RiskOriginsByMethod risksOfSelectedIssues) {
		Set<MelnevoIssueId> riskContributingIssues = risksOfSelectedIssues.changingIssues();
		// Issues with no risk are dropped here because all their methods fell outside the covering
		// path. For example, of three selected issues where only one maps into the path, one entry
		// is kept.
		return methodsChangedBySelectedIssues.entrySet().stream()
				.filter(issueAndChangedMethods -> riskContributingIssues.contains(issueAndChangedMethods.getKey()))
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
	}

	/**
	 * Runs the issue query against the given issue state and returns the selected issue ids. Returns nothing when the
	 * query is empty or when the issue index contains no issues.
	 */
	private List<MelnevoIssueId> selectIssuesMatchingQuery(@Nullable String issueQuery, HistoryAccessOption issueState)
			throws StorageException {
		if (StringUtils.isEmpty(issueQuery)) {
			return List.of();
		}
		IssueIndex issueIndex = indexLayer.openProjectIndex(projectId, IssueIndex.class, null);
		// The count check runs before the storage system is opened and before the query is parsed,
		// so an empty index returns nothing even for a malformed query.
		if (issueIndex.getIssueCount() == 0) {
			// no issues at all, no point in running a query
			return List.of();
		}

		ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(projectId);
		try {
			return queryIssues(issueQuery, projectStorageSystem, issueState);
		} catch (QueryParsingException | QueryCompilationException e) {
			// Parsing and compilation errors come from user input, so they are reported as a bad
			// request instead of a storage failure.
			throw new BadRequestException("Could not process query: " + e.getMessage(), e);
		}
	}

	/**
	 * Loads all methods changed by the given issues from the MethodIssueIndex so the risk origins can be reported per
	 * issue.
	 */
	private Map<MelnevoIssueId, Map<MethodLocation, Long>> methodsChangedBySelectedIssues(
			List<MelnevoIssueId> selectedIssues, HistoryAccessOption historyAtEndCommit) throws StorageException {
		if (selectedIssues.isEmpty()) {
			return Map.of();
		}
		return indexLayer
				.openProjectIndex(projectId, MethodIssueIndex.class, historyAtEndCommit)
				.getMappingsForIssueIds(selectedIssues);
	}

	/**
	 * Returns the risks of methods within the covering path that have been changed between the baseline timestamp and
	 * the end commit. Returns an empty instance when no baseline timestamp is given.
	 */
	private RiskOriginsByMethod selectRisksBasedOnChangesSince(RisksDefinition risksDefinition,
			@Nullable Long baselineTimestamp, CommitDescriptor resolvedEndCommit,
			HistoryAccessOption historyAtEndCommit) throws StorageException {
		if (baselineTimestamp == null) {
			return new RiskOriginsByMethod();
		}

		// The covering path restricts which changed methods the test gap request returns.
		TgaRequestQueryOptions tgaRequestParameters = new TgaRequestQueryOptions(false, null, false,
				risksDefinition.getCoveringPath(), null);

		// Test gaps count only untested changed methods; churn counts every changed method.
		ETgaAssessmentType assessmentType = ETgaAssessmentType.TEST_GAP;
		if (!risksDefinition.isTestGapsOnly()) {
			// Not restricted to test gaps, so all changed methods are considered
			assessmentType = ETgaAssessmentType.CHURN;
		}
		TgaPathRequest request = TgaPathRequest.createRequest(risksDefinition,
				new BaselinedServiceQueryOptions(resolvedEndCommit.toUnresolvedCommitDescriptor(), baselineTimestamp),
				tgaRequestParameters, assessmentType, indexLayer, projectId);
		// Changed methods are only present because a baseline is given; the issue links added
		// below are limited to those locations.
		List<AssessedTgaData.AssessedMethodData> assessedMethods = request.fetchAndAssessData(MethodInfoFilter.DEFAULT)
				.getChangedMethods(true);
		RiskOriginsByMethod result = new RiskOriginsByMethod();
		assessedMethods.forEach(method -> result.addChange(method.getLocation(), method.getLastChangeTimestamp(),
				method.getLastChangedInIssueId()));
		// Issue changes are attached only to methods already at risk from the baseline, so they
		// add origins but never new methods.
		addIssueChangesSince(baselineTimestamp,
				CollectionUtils.map(assessedMethods, AssessedTgaData.AssessedMethodData::getLocation),
				historyAtEndCommit, result);
		return result;
	}

	/**
	 * Adds risk change information for all issues that have been linked with the given methods after the given
	 * timestamp to {@code risks}. Issue links are read at {@code historyAtEndCommit}.
	 */
	private void addIssueChangesSince(long baselineTimestamp, List<MethodLocation> riskLocations,
			HistoryAccessOption historyAtEndCommit, RiskOriginsByMethod risks) throws StorageException {
		if (riskLocations.isEmpty()) {
			return;
		}

		// Several risk locations, such as different virtual views of one method, can share one
		// code location; grouping queries each code location once and fans the result back out.
		Map<MethodLocation, List<MethodLocation>> riskLocationsByCodeLocation = riskLocations.stream()
				.collect(Collectors.groupingBy(RisksExtractor::codeLocationOf));
		Map<MethodLocation, Map<MelnevoIssueId, Long>> issueChangesByCodeLocation = indexLayer
				.openProjectIndex(projectId, MethodIssueIndex.class, historyAtEndCommit)
				.getLatestIssueChangesAfter(List.copyOf(riskLocationsByCodeLocation.keySet()), baselineTimestamp);

		issueChangesByCodeLocation.forEach((codeLocation, changeTimestampByIssue) -> {
			// Every key returned comes from the requested code locations, so the lookup finds a
			// list.
			for (MethodLocation riskLocation : riskLocationsByCodeLocation.get(codeLocation)) {
				changeTimestampByIssue
						.forEach((issueId, changeTimestamp) -> risks.addChange(riskLocation, changeTimestamp, issueId));
			}
		});
	}

	/**
	 * Returns the concrete code location of a {@link MethodLocation}; virtual locations are resolved to their code
	 * path.
	 */
	private static MethodLocation codeLocationOf(MethodLocation riskLocation) {
		// The issue index is keyed by concrete code paths, so virtual paths are resolved before
		// lookup.
		if (riskLocation.getUniformPath() instanceof IVirtualCodeUniformPath virtualPath) {
			return new MethodLocation(virtualPath.resolveToCodePath(), riskLocation.getRegion());
		}
		return riskLocation;
	}

	/**
	 * Maps the methods changed by each selected issue into the given path and collects them as risks of that issue.
	 * Methods outside the given path are skipped.
	 */
	private RiskOriginsByMethod selectRisksBasedOnIssues(
			Map<MelnevoIssueId, Map<MethodLocation, Long>> methodsChangedBySelectedIssues,
			HistoryAccessOption historyAtEndCommit, UniformPath forUniformPath) throws StorageException {
		if (methodsChangedBySelectedIssues.isEmpty()) {
			return new RiskOriginsByMethod();
		}

		ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(projectId);

		Function<MethodLocation, @Nullable MethodLocation> methodLocationMapper = createMethodLocationMapper(
				forUniformPath, projectStorageSystem, historyAtEndCommit);

		RiskOriginsByMethod result = new RiskOriginsByMethod();

		for (Map.Entry<MelnevoIssueId, Map<MethodLocation, Long>> entry : methodsChangedBySelectedIssues.entrySet()) {
			MelnevoIssueId issueId = entry.getKey();
			Map<MethodLocation, Long> methodsChangedByIssueAt = entry.getValue();
			for (var methodEntry : methodsChangedByIssueAt.entrySet()) {
				// A null result means the method lies outside the covering path and contributes no
				// risk.
				MethodLocation mappedLocation = methodLocationMapper.apply(methodEntry.getKey());
				if (mappedLocation == null) {
					continue;
				}
				// The stored value is the time the issue changed this method and is used as the
				// change timestamp.
				result.addChange(mappedLocation, methodEntry.getValue(), issueId);
			}
		}
		return result;
	}

	/**
	 * Creates a function that maps locations to the given path: for an architecture path, locations are mapped to
	 * their virtual location within the architecture; otherwise, locations within the given path (or its children)
	 * are kept as they are. Locations that do not correspond to the given path are dropped (mapped to null).
	 */
	private static Function<MethodLocation, @Nullable MethodLocation> createMethodLocationMapper(
			UniformPath forUniformPath, ProjectStorageSystem projectStorageSystem,
			HistoryAccessOption historyAtEndCommit) throws StorageException {
		if (forUniformPath instanceof ArchitectureUniformPath architecturePath) {
			VirtualCodePathUtils.IVirtualPathLookup architecturePathLookup = VirtualCodePathUtils.getVirtualPathLookup(
					architecturePath, projectStorageSystem, historyAtEndCommit);
			// A method with no virtual path in the architecture is dropped.
			return location -> architecturePathLookup.lookupVirtualPath(location.getUniformPath())
					.map(mappedPath -> new MethodLocation(mappedPath, location.getRegion())).orElse(null);
		} else {
			// Containment is checked against the tree resolved at the end commit, so moved or
			// deleted paths follow that commit's state.
			Predicate<UniformPath> pathContainmentChecker = VirtualCodePathUtils.includedInResolvedTree(forUniformPath,
					projectStorageSystem, historyAtEndCommit);
			return location -> {
				if (pathContainmentChecker.test(location.getUniformPath())) {
					return location;
				} else {
					return null;
				}
			};
		}
	}

	private List<MelnevoIssueId> queryIssues(String issueQuery, ProjectStorageSystem projectStorageSystem,
			HistoryAccessOption issueState) throws StorageException, QueryCompilationException, QueryParsingException {
		IssueHistoryIndex issueHistoryIndex = projectStorageSystem.openProjectIndex(IssueHistoryIndex.class, null);
		var queryContext = QueryableEntityUtils.QueryContext.ofTimestamp(projectStorageSystem,
				indexLayer.openGlobalStorageSystem(), currentUser, StoredQueryIndex.EStoredQueryType.ISSUE,
				issueState);
		// The query is evaluated at the given issue state, and internal ids are converted to issue
		// ids.
		return QueryableEntityUtils
				.performQueryWithEmptyHandling(issueQuery, issueHistoryIndex, queryContext)
				.stream()
				.map(MelnevoIssueId::fromInternalId)
				.toList();
	}

	/**
	 * Where the risks originate from.
	 *
	 * @param methodsAtRisk
	 *            the methods at risk
	 * @param riskContributingBaselineTimestamp
	 *            the baseline's timestamp, if any method was risked by changes since the baseline, null otherwise
	 * @param methodsChangedByRiskContributingIssues
	 *            the methods of the issues that contributed risks
	 */
	public record ExtractedRisks(List<MethodAtRisk> methodsAtRisk, @Nullable Long riskContributingBaselineTimestamp,
			Map<MelnevoIssueId, Map<MethodLocation, Long>> methodsChangedByRiskContributingIssues) {

		/** Returns the locations of all methods at risk. */
		public Set<MethodLocation> riskLocations() {
			return CollectionUtils.mapToSet(methodsAtRisk, MethodAtRisk::location);
		}

		/** Returns all issues that changed a method at risk, in order of first occurrence. */
		public Set<MelnevoIssueId> riskChangingIssues() {
			// A linked set keeps each issue once while preserving first-seen order across methods
			// and origins.
			return methodsAtRisk.stream().flatMap(methodAtRisk -> methodAtRisk.origins().stream())
					.flatMap(origin -> origin.changingIssues().stream())
					.collect(Collectors.toCollection(LinkedHashSet::new));
		}
	}

}
