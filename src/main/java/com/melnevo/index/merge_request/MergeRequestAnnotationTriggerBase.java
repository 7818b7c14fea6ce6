/*
 * Abstract base for a trigger that turns one analyzed merge request into badges, review comments
 * and votes on a code review platform. For each scheduled run, calculateVotingInput loads the
 * merge request from the index, can refresh it through the platform provider, and resolves the
 * target commit and merge base. It then gathers finding delta, test gaps, coverage, metric
 * thresholds, critical changes and commit alerts into a MergeRequestAnnotationInput.
 * persistVotingInput stores that delta, performVoting annotates and votes through abstract
 * platform hooks, and handleVotingRecordPersisted sends a webhook. openIndexes and
 * initializeForSchedulingParameters must run first, because every later step reads the fields and
 * memoized suppliers they set.
 */
package com.melnevo.index.merge_request;

import com.google.common.base.Suppliers;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.option.merge_request_badge.critical_change.CriticalChangeBadgesConfiguration;
import com.melnevo.core.analysis.configuration.model.option.merge_request_badge.metric.MetricBadgesConfigurationEntry;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import com.melnevo.core.committree.CommitTreeNode;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.commit_alert.CommitAlertIndex;
import com.melnevo.index.commit_alert.CommitAlerts;
import com.melnevo.index.findings.calculation.AffectedFilesUtils;
import com.melnevo.index.findings.calculation.BasicFindingsFilterSettings;
import com.melnevo.index.findings.calculation.EBlacklistingOption;
import com.melnevo.index.findings.calculation.FilteredFindingDelta;
import com.melnevo.index.findings.calculation.FindingDelta;
import com.melnevo.index.findings.calculation.FindingsCalculationInfo;
import com.melnevo.index.findings.calculation.TokenElementChurnInfo;
import com.melnevo.index.findings.calculation.TokenElementChurnWithOriginInfo;
import com.melnevo.index.links.MelnevoCommitLinkProvider;
import com.melnevo.index.merge_request.MergeRequestDeltaIndex.MergeRequestDelta;
import com.melnevo.index.comments.ReviewCommentEngine;
import com.melnevo.index.comments.ReviewCommentTriggerParameters;
import com.melnevo.index.comments.IFindingClusterStrategy;
import com.melnevo.index.comments.IReviewComment;
import com.melnevo.index.merge_request.commit_alerts.CommitAlertsInfo;
import com.melnevo.index.merge_request.critical_changes.MergeRequestCriticalChangeInfo;
import com.melnevo.index.merge_request.critical_changes.MergeRequestCriticalChangeMatcher;
import com.melnevo.index.merge_request.metrics.IMergeRequestMetricGroupEvaluationResult;
import com.melnevo.index.merge_request.metrics.IMergeRequestSingleMetricAssessmentEvaluationResult;
import com.melnevo.index.merge_request.metrics.MergeRequestMetricThresholdsInfo;
import com.melnevo.index.merge_request.testcoverage.MergeRequestLineCoverageCalculator;
import com.melnevo.index.merge_request.testcoverage.TestCoverageDeltaInfo;
import com.melnevo.index.merge_request.voting.PostponedVotingIndex;
import com.melnevo.index.merge_request.voting.VotingException;
import com.melnevo.index.merge_request.voting.VotingRecord;
import com.melnevo.index.merge_request.voting.VotingRecord.EVotingState;
import com.melnevo.index.repository.CommitResolutionException;
import org.solmerio.engine.index.shared.ECommitType;
import com.melnevo.index.repository.MergeBaseInfo;
import com.melnevo.index.repository.MergeBaseResolver;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import org.solmerio.engine.index.repository.committree.BranchRenamingCommitTreeFacade;
import com.melnevo.index.repository.git.GitBranchPointerIndex;
import com.melnevo.index.repository.git.common.BuildCompletenessStatus;
import com.melnevo.index.repository.git.common.CcpCommentUtils;
import com.melnevo.index.repository.git.common.CcpIntegrationFeatureEnablements;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.repository.git.common.TestingIntegrationRequirementsChecker;
import com.melnevo.index.repository.git.common.TestingIntegrationRequirementsChecker.ETestingIntegrationRequirementsCheckerResult;
import com.melnevo.index.repository.git.common.VotingConnectorUtils;
import com.melnevo.index.repository.git.common.voting_info.FindingsVotingInfo;
import com.melnevo.index.repository.git.common.voting_info.LineCoverageVotingInfo;
import com.melnevo.index.repository.git.common.voting_info.TestGapVotingInfo;
import com.melnevo.index.repository.git.cross_repo_merge_requests.CrossRepositoryMergeRequestSourceBranchesIndex;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.assessment.AssessedTgaData.AssessedMethodData;
import com.melnevo.index.testgap.query.TgaRequestUtils;
import com.melnevo.index.user.UserAliasLookup;
import com.melnevo.index.user.UserRecentMergeRequestsIndex;
import com.melnevo.index.webhook.MergeRequestAnalyzedWebhookUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.core.cancel.ExecutionCanceledException;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Generates report and votes on commits.
 * <p>
 * Supports voting in 2 modes:
 * <p>
 * voting on the merge request (written to {@link VotingRecord} and visibly
 * annotating the merge request using potentially the comment API (vote is also
 * written to {@link VotingRecord}), depending on the platform)
 *
 * @param <PLATFORM_SPECIFIC_MERGE_REQUEST> the platform specific merge request object
 * @param <PLATFORM_SPECIFIC_BUILD_JOB>     the platform specific build job object
 */
@SuppressWarnings("Duplicates")
public abstract class MergeRequestAnnotationTriggerBase<PLATFORM_SPECIFIC_MERGE_REQUEST, PLATFORM_SPECIFIC_BUILD_JOB>
		extends CommitVotingTriggerBase<MergeRequestAnnotationInput> {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Holds the merge requests. */
	private MergeRequestIndex mergeRequestIndex;

	/** Holds the reported merge request deltas per merge request. */
	private MergeRequestDeltaIndex mergeRequestDeltaIndex;

	/**
	 * Index of users' recent merge requests, opened in openIndexes; it is only handed to
	 * MergeRequestProcessor when a merge request is refreshed from the platform.
	 */
	private UserRecentMergeRequestsIndex userRecentMergeRequestsIndex;

	/** The merge request provider for the requested platform. */
	private MergeRequestProvider<PLATFORM_SPECIFIC_MERGE_REQUEST, PLATFORM_SPECIFIC_BUILD_JOB> mergeRequestProvider;

	/**
	 * Replaced on every call of initializeForSchedulingParameters; the branch pointer index is
	 * opened lazily on the first get and then reused for the rest of that scheduling round.
	 */
	private SupplierWithException<GitBranchPointerIndex, StorageException> branchPointerIndexSupplier;

	/**
	 * All commit tree nodes of the connector's repository, loaded at most once per scheduling
	 * round; shared by findTargetCommitViaRepository and getCommitTreeNodes.
	 */
	private SupplierWithException<List<CommitTreeNode>, StorageException> commitTreeNodesSupplier;

	/**
	 * Together with the two fields below this forms a one-entry cache, so badges and the coverage
	 * vote reuse one computed LineCoverageVotingInfo; see getLineCoverageVotingInfo.
	 */
	private SupplierWithException<LineCoverageVotingInfo, StorageException> lineCoverageVotingInfoSupplier;

	/**
	 * Input the cached supplier was built for; compared by reference, not with equals.
	 */
	private @Nullable MergeRequestAnnotationInput lineCoverageVotingInfoInput;

	/**
	 * Scheduling parameters the cached supplier was built for; also compared by reference.
	 */
	private @Nullable SchedulingParameters lineCoverageVotingInfoSchedulingParameters;

	/**
	 * Include/exclude patterns for target branches on which voting happens; built from the
	 * connector on first use and replaceable in tests through the setter below.
	 */
	private Supplier<IncludeExcludeRegexSupport> includedBranchesForVotingCheckSupplier;

	@Override
	protected void openIndexes(CommitDescriptor schedulingCommit) throws StorageException {
		// The base indexes are opened first; the three fields below must be set before any merge
		// request lookup, delta update or refresh.
		super.openIndexes(schedulingCommit);
		mergeRequestIndex = openIndexInProject(MergeRequestIndex.class);
		mergeRequestDeltaIndex = openIndexInProject(MergeRequestDeltaIndex.class);
		userRecentMergeRequestsIndex = openIndexInProject(UserRecentMergeRequestsIndex.class);
	}

	@Override
	protected void initializeForSchedulingParameters(SchedulingParameters schedulingParameters)
			throws StorageException, ServiceCallException {
		// The provider and all three suppliers are rebuilt here, so nothing from a previous
		// connector's parameters leaks into this round.
		mergeRequestProvider = createMergeRequestProvider(schedulingParameters);
		// The current time is read inside the lambda, so the read timestamp is taken when the
		// index is first needed, not when these parameters are set.
		branchPointerIndexSupplier = SupplierWithException.memoize(
				() -> openNamedIndexInProject(
						GitBranchPointerIndex.createIndexName(schedulingParameters.connector().getIdentifier()),
						GitBranchPointerIndex.class, HistoryAccessOption.readTimestamp("d", System.currentTimeMillis())));
		// The whole tree is loaded and flattened to its node list once; later lookups scan this
		// memoized list.
		commitTreeNodesSupplier = SupplierWithException.memoize(
				() -> openNamedIndexInProject(
						CommitTreeIndex.getIndexNameForRepository(schedulingParameters.connector().getIdentifier()),
						CommitTreeIndex.class, null).loadTree().getAllNodes());
		includedBranchesForVotingCheckSupplier = Suppliers.memoize(
				() -> VotingConnectorUtils.getOnBranchVoteIncludeExcludePatterns(schedulingParameters.connector()));
	}

	@TestOnly
	public void setIncludedBranchesForVotingCheckSupplier(Supplier<IncludeExcludeRegexSupport> supplier) {
		// Wrapped again in memoize so the test supplier, like the production one, is evaluated at
		// most once.
		this.includedBranchesForVotingCheckSupplier = Suppliers.memoize(supplier::get);
	}

	@Override
	protected void skipVotingIfPossible(CommitDescriptor schedulingCommit) throws StorageException, VotingException {
		// The base checks run first; the early checker gets getOriginalBranchName so it can map
		// renamed branch names back to their originals.
		super.skipVotingIfPossible(schedulingCommit);
		SkipMergeRequestCalculationEarlyChecker.skipCalculationEarlyIfPossible(openProjectStorageSystem(),
				schedulingCommit, this::getOriginalBranchName);
	}

	/**
	 * Returns the original name of a possibly renamed branch in the given repository, or the given name if the
	 * branch was not renamed.
	 */
	private String getOriginalBranchName(String repositoryId, String renamedBranchName) throws StorageException {
		// Opens the commit tree index for the given repository on each call instead of using
		// commitTreeNodesSupplier, because the repository id here need not be the scheduling
		// connector's.
		CommitTreeIndex index = openProjectStorageSystem().openIndex(CommitTreeIndex.class,
				CommitTreeIndex.getIndexNameForRepository(repositoryId), null, null);
		// The stored mapping goes from original to renamed name; inverting it allows a lookup by
		// the renamed name. Example: mapping {a -> b}, inverse {b -> a}; asking for b yields a,
		// asking for c yields c unchanged.
		Map<String, String> renamedToOriginalBranchNamesMap = CollectionUtils.inverseMap(
				BranchRenamingCommitTreeFacade.loadSortedRenameMapping(index).toMap());
		return !renamedToOriginalBranchNamesMap.containsKey(renamedBranchName) ?
				renamedBranchName :
				renamedToOriginalBranchNamesMap.get(renamedBranchName);
	}

	/**
	 * Returns a new {@link MergeRequestProvider} for this voting trigger.
	 */
	protected abstract MergeRequestProvider<PLATFORM_SPECIFIC_MERGE_REQUEST, PLATFORM_SPECIFIC_BUILD_JOB> createMergeRequestProvider(
			SchedulingParameters schedulingParameters) throws StorageException, ServiceCallException;

	@Override
	protected boolean isRelevantLogEntry(RepositoryLogEntryAggregate schedulingRepositoryLogEntry)
			throws StorageException {
		// A log entry counts only if the merge request index knows a merge request for exactly its
		// revision; all other entries are ignored by this trigger.
		return mergeRequestIndex.getMergeRequest(schedulingRepositoryLogEntry.getRevision()).isPresent();
	}

	@Override
	protected Pair<MergeRequest, MergeRequestAnnotationInput> calculateVotingInput(SchedulingParameters schedulingParams)
			throws StorageException, VotingException {
		// Unlike isRelevantLogEntry, a missing merge request here is a storage failure, since
		// scheduling should only have happened for a known revision.
		MergeRequest mergeRequest = mergeRequestIndex.getMergeRequest(schedulingParams.latestLogForConnector().getRevision())
				.orElseThrow(() -> new StorageException(
						"No merge request found for revision: " + schedulingParams.latestLogForConnector().getRevision()));
		return calculateVotingInput(schedulingParams, mergeRequest);
	}

	/**
	 * Fixed order: refresh, exclusion check, then target resolution, so a deleted, closed or
	 * excluded merge request is skipped before any commit lookups are done.
	 */
	@NonNull
	private Pair<MergeRequest, MergeRequestAnnotationInput> calculateVotingInput(SchedulingParameters schedulingParams,
																				 MergeRequest currentMergeRequest)
			throws StorageException, VotingException {
		MergeRequest mergeRequest = currentMergeRequest;
		// With the toggle enabled the stored merge request is used as-is and no platform call is
		// made; otherwise it is refreshed, which can also end the run with a Skipped exception.
		if (!EFeatureToggle.ENABLE_PULLING_MERGE_REQUEST_DATA_FROM_WEBHOOK_PAYLOADS.isEnabled()) {
			mergeRequest = updateMergeRequest(currentMergeRequest);
		}
		// Checked on the possibly refreshed merge request, so a changed target branch is taken
		// into account.
		if (isTargetBranchVoteExcluded(mergeRequest)) {
			LOGGER.debug("Skipping voting on Merge Request {} because the target branch {} is excluded from voting",
					mergeRequest.identifier, mergeRequest.getTargetBranch());
			throw VotingException.Skipped.targetBranchIsExcludedFromVoting(mergeRequest.identifier,
					getLatestCommitOnSourceBranch(mergeRequest));
		}
		CommitDescriptor sourceCommit = schedulingParams.sourceCommit();
		CommitDescriptor targetCommit = resolveTargetCommit(mergeRequest, sourceCommit);

		try {
			return Pair.createPair(mergeRequest,
					calculateVotingInput(schedulingParams, mergeRequest, sourceCommit, targetCommit));
		} catch (CommitResolutionException e) {
			// Commit resolution failures become a voting error tied to the source commit instead
			// of propagating as their own type.
			throw new VotingException.Error(sourceCommit, e);
		}
	}

	/**
	 * Determines the target commit that the merge request is compared against. This is the latest analyzed commit on
	 * the target branch if one is known. Otherwise, the head of the target branch is looked up via the
	 * {@link GitBranchPointerIndex} and the commit tree nodes, and used only if that commit has already been analyzed.
	 */
	@VisibleForTesting
	CommitDescriptor resolveTargetCommit(MergeRequest mergeRequest, CommitDescriptor sourceCommit)
			throws StorageException, VotingException.Skipped {
		// Three outcomes: the latest analyzed commit from the branch cache; else the repository
		// head of the branch if it is already analyzed; else an exception.
		String targetBranchName = mergeRequest.targetBranch;

		Optional<CommitDescriptor> analyzedTargetCommit = commitsOnBranchCache.getLatestCommitOnBranchFromCache(
				targetBranchName);
		if (analyzedTargetCommit.isPresent()) {
			return analyzedTargetCommit.get();
		}

		// If neither the branch pointer index nor the commit tree knows the head, this is a
		// StorageException, not a skip.
		CommitDescriptor targetHeadInRepository = findTargetCommitViaRepository(targetBranchName).orElseThrow(
				() -> new StorageException("Didn't vote because target branch %s is not analyzed.".formatted(
						targetBranchName)));
		// The head is used only if the commit descriptor index has it, meaning it was analyzed; a
		// known but unanalyzed head yields a Skipped exception so voting can happen later.
		if (commitDescriptorIndex.getCommit(targetHeadInRepository) != null) {
			return targetHeadInRepository;
		}
		throw VotingException.Skipped.targetBranchNotYetAnalyzed(sourceCommit, targetBranchName);
	}

	private Optional<CommitDescriptor> findTargetCommitViaRepository(String branchName) throws StorageException {
		// Resolves the branch name to a commit SHA through the lazily opened branch pointer index;
		// null means the branch is unknown there.
		String targetCommitSha = branchPointerIndexSupplier.get().getCommitForBranchPointer(branchName);
		if (targetCommitSha == null) {
			return Optional.empty();
		}

		// Linear scan over every tree node, returning the first node whose revision equals the
		// SHA; the node list itself is loaded only once per round.
		for (CommitTreeNode node : commitTreeNodesSupplier.get()) {
			if (node.getRevision().getRevision().equals(targetCommitSha)) {
				// The descriptor with the node's adjusted timestamp is returned, not a descriptor
				// built from the SHA alone.
				return Optional.of(node.getCommitDescriptorWithAdjustedTimestamp());
			}
		}
		return Optional.empty();
	}

	private MergeRequest updateMergeRequest(MergeRequest currentMergeRequest)
			throws StorageException, VotingException {
		LOGGER.traceEntry("Update merge request {} if needed", currentMergeRequest.identifier);
		MergeRequest mergeRequest;
		try {
			// Fails with a StorageException if no connector of the project matches the merge
			// request's repository path.
			CrossRepositoryMergeRequestSourceBranchesIndex crossRepositoryMergeRequestSourceBranchesIndex = openCrossRepositoryMergeRequestSourceBranchesIndex(
					currentMergeRequest);
			PostponedVotingIndex postponedVotingIndex = openIndexInProject(PostponedVotingIndex.class);
			// A fresh processor is built per call; processing by identifier fetches the platform
			// state and yields the updated merge request, which may be null.
			MergeRequestProcessor.ProcessMergeRequestResult processMergeRequestResult = new MergeRequestProcessor<>(
					mergeRequestProvider, mergeRequestIndex, crossRepositoryMergeRequestSourceBranchesIndex,
					postponedVotingIndex, userRecentMergeRequestsIndex).processMergeRequest(
					currentMergeRequest.identifier);
			mergeRequest = processMergeRequestResult.updatedMergeRequest();
		} catch (ServiceCallException e) {
			LOGGER.atError().withMarker(LoggingUtils.INTERACTION).withThrowable(e)
					.log("Could not check whether merge request {} is still open.", currentMergeRequest.identifier);
			// If the platform call fails, the error is tied to the newest commit on the source
			// branch, or to null if that branch has no commit in the index.
			Optional<CommitDescriptor> sourceCommit = commitDescriptorIndex.getLatestCommitForBranch(
							currentMergeRequest.sourceBranch)
					.map(CommitDescriptor.class::cast);
			throw new VotingException.Error(sourceCommit.orElse(null),
					"Could not check the external state of the merge request %s.".formatted(
							currentMergeRequest.identifier), e);
		}
		// A null result means the merge request no longer exists on the platform; any status other
		// than OPEN is also skipped.
		if (mergeRequest == null) {
			LOGGER.debug("Skipping voting on Merge Request {} because it was deleted.",
					currentMergeRequest.identifier);
			throw VotingException.Skipped.noLongerExists(currentMergeRequest.identifier,
					getLatestCommitOnSourceBranch(currentMergeRequest));
		} else if (mergeRequest.status != EMergeRequestStatus.OPEN) {
			LOGGER.debug("Skipping voting on Merge Request {} because it is no longer open.",
					currentMergeRequest.identifier);
			throw VotingException.Skipped.notOpen(mergeRequest.identifier,
					getLatestCommitOnSourceBranch(mergeRequest));
		}
		// traceExit logs and returns its argument unchanged.
		return LOGGER.traceExit(mergeRequest);
	}

	private CrossRepositoryMergeRequestSourceBranchesIndex openCrossRepositoryMergeRequestSourceBranchesIndex(
			MergeRequest mergeRequest) throws StorageException {
		// The connector is found from the repository path in the merge request identifier; the
		// index name depends on that connector's identifier.
		String connectorIdentifier = MergeRequestUtils.guessConnectorFromProject(getIndexLayer(), getProjectId(),
						mergeRequest.identifier.repositoryPath())
				.map(ConnectorConfiguration::getIdentifier)
				.orElseThrow(() -> new StorageException(
						"Failed to find matching connector for merge request '" + mergeRequest.identifier + "'."));

		return openNamedIndexInProject(
				CrossRepositoryMergeRequestSourceBranchesIndex.createIndexName(connectorIdentifier),
				CrossRepositoryMergeRequestSourceBranchesIndex.class, null);
	}

	@VisibleForTesting
	public boolean isTargetBranchVoteExcluded(MergeRequest mergeRequest) throws StorageException {
		// A target branch is excluded only if the patterns reject it and it is not the default
		// branch, so the default branch always gets votes. Example: patterns allow only release
		// branches, default main: target main votes, target develop is excluded.
		return !includedBranchesForVotingCheckSupplier.get().isIncluded(mergeRequest.targetBranch) && !getDefaultBranchName().equals(
				mergeRequest.targetBranch);
	}

	private @Nullable CommitDescriptor getLatestCommitOnSourceBranch(MergeRequest mergeRequest)
			throws StorageException {
		// Returns null when the branch cache has no commit for the source branch; callers pass it
		// to Skipped exceptions as the related commit.
		return commitsOnBranchCache.getLatestCommitOnBranchFromCache(mergeRequest.sourceBranch)
				.orElse(null);
	}

	private MergeRequestAnnotationInput calculateVotingInput(SchedulingParameters schedulingParams,
															 MergeRequest mergeRequest,
															 CommitDescriptor sourceCommit,
															 CommitDescriptor targetCommit)
			throws StorageException, CommitResolutionException {
		// The connector identifier is used to drop commits and findings belonging to other
		// repositories of the project.
		String repositoryIdentifier = schedulingParams.connector().getIdentifier();

		// Computed first because the finding delta, test gaps, alerts, spec items, coverage,
		// metrics and critical changes below all depend on it.
		MergeBaseInfo mergeBase = determineMergeBase(sourceCommit, targetCommit, repositoryIdentifier);
		FindingDelta findingsDelta = determineFindingDelta(mergeBase, sourceCommit, targetCommit, repositoryIdentifier);
		// The blacklist is read at the head of the source branch, so findings blacklisted on that
		// branch are categorized accordingly.
		FindingBlacklistIndex blacklistIndex = openIndexInProject(FindingBlacklistIndex.class,
				HistoryAccessOption.readHead(sourceCommit.getBranchName()));
		FindingDeltaWithExclusions findingDeltaWithExclusions = new MergeRequestFindingsCategorizer(blacklistIndex,
				VotingConnectorUtils.getOnFileFindingsAnnotationIncludeExcludePatterns(
						schedulingParams.connector())).categorizeFindings(
				findingsDelta);
		// Null when test gap integration is disabled or no branch point was found.
		MergeRequestTestGapInfo testGapInfo = calculateTestGaps(schedulingParams.connector(), sourceCommit, mergeRequest.identifier, mergeBase);

		return MergeRequestAnnotationInput.builder()
				.setConnectorOptions(schedulingParams.connector())
				.setSourceCommit(sourceCommit)
				.setTargetCommit(targetCommit)
				.setMergeRequest(mergeRequest)
				.setMergeBase(mergeBase)
				.setCommitAlertsInfo(calculateCommitAlertsInfo(schedulingParams.connector(), mergeRequest.identifier, mergeBase))
				.setFindingDeltaWithExclusions(findingDeltaWithExclusions)
				.setImpactedSpecItemsDelta(VotingConnectorUtils.determineImpactedSpecItemDelta(mergeBase, sourceCommit,
						repositoryIdentifier, openProjectStorageSystem(), openGlobalStorageSystem(),
						getParallelTaskExecutor()))
				.setTestGapInfo(testGapInfo)
				.setTestCoverageDeltaInfo(calculateTestCoverage(schedulingParams.connector(), sourceCommit, mergeBase))
				.setMetricThresholdsInfo(evaluateMetricThresholds(sourceCommit, mergeBase.getMergeBase(), schedulingParams.connector(),
						openProjectStorageSystem(), openGlobalStorageSystem(), mergeRequest.identifier))
				.setCriticalChangeInfo(detectCriticalChangesIfConfigured(schedulingParams.connector(), sourceCommit, mergeRequest.identifier, mergeBase))
				.build();
	}

	/**
	 * @return The critical change badges that were detected in the given merge request.
	 */
	@VisibleForTesting
	public MergeRequestCriticalChangeInfo detectCriticalChangesIfConfigured(ConnectorConfiguration connector,
																			CommitDescriptor sourceCommit,
																			MergeRequestIdentifier identifier,
																			MergeBaseInfo mergeBase) {
		// Any configuration or storage failure, or a missing branch point, gives an empty result
		// and a log entry, so badge trouble never stops the vote.
		try {
			CriticalChangeBadgesConfiguration config = VotingConnectorUtils.getCriticalChangeBadgesConfiguration(
					connector);
			// With no badges configured, the costly computation of changed files and methods is
			// skipped.
			if (config.getConfiguredBadges().isEmpty()) {
				return new MergeRequestCriticalChangeInfo(CollectionUtils.emptySet());
			}
			return detectCriticalChangeLocations(config, sourceCommit, identifier, mergeBase);
		} catch (ProjectConfigurationException | StorageException | BranchPointNotFoundException e) {
			LOGGER.atError().withThrowable(e)
					.log("Failed to evaluate critical changes badges for merge request '{}'.", identifier);
			return new MergeRequestCriticalChangeInfo(CollectionUtils.emptySet());
		}
	}

	/**
	 * Detects the critical changes that were made in a merge request.
	 *
	 * @param config        The {@link CriticalChangeBadgesConfiguration} listing the badges that are configured
	 * @param sourceCommit  The source commit (=latest commit of the source branch)
	 * @param mergeBase     The information about the base of the merge request (i.e. the point where source and target branch split)
	 * @param identifier    The {@link MergeRequestIdentifier} of the merge request to be analysed
	 * @return The {@link MergeRequestCriticalChangeInfo} identified by this method
	 */
	@VisibleForTesting
	public MergeRequestCriticalChangeInfo detectCriticalChangeLocations(CriticalChangeBadgesConfiguration config,
																		CommitDescriptor sourceCommit, MergeRequestIdentifier identifier,
																		MergeBaseInfo mergeBase)
			throws StorageException, BranchPointNotFoundException {
		// Both changed files and changed methods are computed up front; the matcher then checks
		// each configured badge against them and the repository log.
		List<String> allChangedFilesUniformPaths = calculateChangedFilesInMergeRequest(mergeBase);
		List<MergeRequestChangedMethod> allChangedMethods = calculateChangedMethodsInMergeRequest(sourceCommit, identifier, mergeBase);
		MergeRequestCriticalChangeMatcher matcher = new MergeRequestCriticalChangeMatcher(
				config.getConfiguredBadges(), allChangedFilesUniformPaths, allChangedMethods, repositoryLogIndex,
				openProjectStorageSystem(), sourceCommit, mergeBase);
		return matcher.findCriticalChanges();
	}

	/**
	 * @return The uniform paths of all code files affected by this merge request
	 * @param mergeBase The merge base of the merge request
	 */
	@VisibleForTesting
	public List<String> calculateChangedFilesInMergeRequest(MergeBaseInfo mergeBase) throws StorageException {
		// The affected code files are derived from the merge base and the repository log; their
		// order is kept and this method does not remove duplicates.
		List<TokenElementChurnWithOriginInfo> mergeRequestAffectedCodeFiles = MergeRequestUtils.
				getMergeRequestAffectedCodeFiles(mergeBase, repositoryLogIndex, openProjectStorageSystem());
		return CollectionUtils.map(mergeRequestAffectedCodeFiles, TokenElementChurnInfo::getUniformPath);
	}

	/**
	 * @return The list of all methods that were changed in this merge request
	 */
	@VisibleForTesting
	public List<MergeRequestChangedMethod> calculateChangedMethodsInMergeRequest(CommitDescriptor sourceCommit, MergeRequestIdentifier identifier, MergeBaseInfo mergeBase)
			throws StorageException, BranchPointNotFoundException {
		// The test gap helpers compute every changed method; only name and location are kept for
		// badge matching.
		List<AssessedMethodData> allMethodData = TgaRequestUtils.calculateAllChangedMethodsInMergeRequest(
				sourceCommit, identifier, mergeBase, indexLayer, getProjectId());
		return CollectionUtils.map(allMethodData,
				method -> new MergeRequestChangedMethod(method.getMethodName(), method.getLocation()));
	}

	/**
	 * Evaluates the metric thresholds for the given source branch against the given base commit using the
	 * {@link MergeRequestMetricEvaluator}.
	 */
	private MergeRequestMetricThresholdsInfo evaluateMetricThresholds(CommitDescriptor sourceCommit,
																	  CommitDescriptor baseCommit,
																	  ConnectorConfiguration connectorConfiguration,
																	  ProjectStorageSystem projectStorageSystem,
																	  GlobalStorageSystem globalStorageSystem,
																	  MergeRequestIdentifier mergeRequestIdentifier) {
		try {
			// The evaluator compares the source branch with the given base commit.
			MergeRequestMetricEvaluator evaluator = new MergeRequestMetricEvaluator(globalStorageSystem, projectStorageSystem, sourceCommit.getBranchName(),
					baseCommit, getParallelTaskExecutor());

			// Group badges are evaluated eagerly here; if reading the single-badge configuration
			// below fails, these results are discarded and empty info is returned.
			Set<IMergeRequestMetricGroupEvaluationResult> evaluatedMetricGroups = evaluator.evaluateMetricGroups(getConfiguredMetricGroupBadges(connectorConfiguration));

			// The stream is lazy: each threshold is evaluated only when collected below, after the
			// optional filter has been attached.
			Stream<IMergeRequestSingleMetricAssessmentEvaluationResult> metrics = getConfiguredMetricBadges(connectorConfiguration).stream().map(evaluator::evaluateMetricThreshold);
			if (EFeatureToggle.HIDE_METRIC_BADGES_WITH_ZERO_OR_NA.isEnabled()) {
				// With this toggle on, results without a delta are dropped, so badges whose value
				// is zero or not available are not shown.
				metrics = metrics.filter(IMergeRequestSingleMetricAssessmentEvaluationResult::hasDelta);
			}
			// Equal single-metric results collapse in the unmodifiable set.
			return new MergeRequestMetricThresholdsInfo(metrics.collect(Collectors.toUnmodifiableSet()), evaluatedMetricGroups);
		} catch (ProjectConfigurationException e) {
			LOGGER.atError().withThrowable(e).log("Failed to evaluate metric threshold badges for merge request '{}'.", mergeRequestIdentifier);
		}
		// Reached only after a configuration exception; both the single and group sets are then
		// empty.
		return new MergeRequestMetricThresholdsInfo(CollectionUtils.emptySet(), CollectionUtils.emptySet());
	}


	private static List<MetricBadgesConfigurationEntry> getConfiguredMetricBadges(ConnectorConfiguration connectorConfiguration) throws ProjectConfigurationException {
		// A ProjectConfigurationException propagates to evaluateMetricThresholds, which turns it
		// into empty info.
		return VotingConnectorUtils.getMetricBadgesConfiguration(connectorConfiguration).getConfiguredBadges();
	}

	private static List<MetricBadgesConfigurationEntry> getConfiguredMetricGroupBadges(ConnectorConfiguration connectorConfiguration) throws ProjectConfigurationException {
		// Same as the single-badge lookup, but for the metric group badge configuration.
		return VotingConnectorUtils.getMetricGroupBadgesConfiguration(connectorConfiguration).getConfiguredBadges();
	}

	/**
	 * Gathers the test gap information
	 */
	private @Nullable MergeRequestTestGapInfo calculateTestGaps(ConnectorConfiguration connector, CommitDescriptor sourceCommit, MergeRequestIdentifier mergeRequestIdentifier, MergeBaseInfo mergeBase) throws StorageException {
		MergeRequestTestGapInfo testGapInfo = null;
		// Without test gap integration the result stays null; a missing branch point is only
		// logged as a warning, while storage errors propagate.
		if (CcpIntegrationFeatureEnablements.isTestGapIntegrationEnabled(connector)) {
			try {
				testGapInfo = TgaRequestUtils.calculateTestGapsForMergeRequest(sourceCommit, mergeRequestIdentifier,
						mergeBase, getIndexLayer(), getProjectId());
			} catch (BranchPointNotFoundException e) {
				LOGGER.atWarn().withThrowable(e).log("Could not calculate test gaps.");
			}
		}
		return testGapInfo;
	}

	private @Nullable TestCoverageDeltaInfo calculateTestCoverage(ConnectorConfiguration
																		  connector, CommitDescriptor sourceCommit, MergeBaseInfo mergeBase)
			throws StorageException {
		// Null, not an empty delta, when no test coverage option is enabled.
		if (!CcpIntegrationFeatureEnablements.isAnyTestCoverageOptionEnabled(connector)) {
			return null;
		}
		// The threshold comes from a connector option as a string; when it is absent the default
		// of 60 is used.
		String coverageThresholdValue = connector.getOptionValue("Line coverage threshold");
		int threshold;
		if (coverageThresholdValue == null) {
			LOGGER.warn(
					"Could not find value for coverage threshold in connector {}. Falling back to default value {}.",
					connector.getIdentifier(), 60);
			threshold = 60;
		} else {
			// Integer.parseInt throws NumberFormatException for a value that is not a plain
			// integer, such as 60.5; that exception is not caught here.
			threshold = Integer.parseInt(coverageThresholdValue);
		}
		return MergeRequestLineCoverageCalculator.getLineCoverageDelta(openProjectStorageSystem(), sourceCommit,
				mergeBase, threshold);
	}

	private CommitAlertsInfo calculateCommitAlertsInfo(ConnectorConfiguration connector,
													   MergeRequestIdentifier mergeRequestIdentifier,
													   MergeBaseInfo mergeBase)
			throws StorageException {
		// Stays null with a total of 0 when commit alerts integration is disabled;
		// CommitAlertsInfo receives that null.
		List<CommitAlerts> commitAlerts = null;
		int totalCommitAlertsFromAllCommits = 0;

		if (CcpIntegrationFeatureEnablements.isCommitAlertsIntegrationEnabled(connector)) {
			CommitAlertIndex commitAlertIndex = openIndexInProject(CommitAlertIndex.class);
			// Only commits not already covered by the previously stored delta get alert comments,
			// so alerts are not commented again on each run.
			commitAlerts = commitAlertIndex.getEntries(getRelevantCommitsForAlertComments(
					mergeRequestIdentifier, mergeBase));

			// Null entries are dropped before use, in both this list and the full list below.
			commitAlerts.removeIf(Objects::isNull);

			// The total counts alerts over all relevant commits. Example: relevant commits A, B, C
			// with A and B already covered: comments for C only, total over A, B and C.
			List<CommitAlerts> allCommitAlerts = commitAlertIndex.getEntries(mergeBase.getRelevantCommits());
			allCommitAlerts.removeIf(Objects::isNull);

			for (CommitAlerts alerts : allCommitAlerts) {
				totalCommitAlertsFromAllCommits += alerts.getAlertCount();
			}
		}
		return new CommitAlertsInfo(commitAlerts, totalCommitAlertsFromAllCommits);
	}

	@Override
	protected void persistVotingInput(MergeRequestAnnotationInput input) throws StorageException {
		FindingDeltaWithExclusions findingDelta = input.getFindingDeltaWithExclusions();
		// The categorized churn list and finding counts are derived once here and stored, so later
		// readers such as the webhook use these counts instead of recomputing them.
		MergeRequestFindingChurnList categorizedChurnList = MergeRequestFindingChurnList.fromFindingDeltaWithExclusions(
				findingDelta, input.sourceCommit);
		MergeRequestFindingCount precomputedCounts = findingDelta.countFindings();
		// Test gap states stay null when no test gap info was computed.
		CounterSet<ETestGapState> testGapStates = null;
		if (input.testGapInfo != null) {
			testGapStates = input.testGapInfo.testGapStates();
		}
		// The stored delta includes this run's merge base, which
		// getRelevantCommitsForAlertComments compares against in the next run.
		mergeRequestDeltaIndex.updateDelta(input.mergeRequest.identifier,
				input.mergeBase, categorizedChurnList, input.impactedSpecItemsDelta, testGapStates,
				input.criticalChangeInfo, precomputedCounts);
	}

	@Override
	protected EVotingState performVoting(SchedulingParameters schedulingParams,
										 MergeRequestAnnotationInput input)
			throws StorageException, VotingException, ExecutionCanceledException,
			ServiceCallException {
		EVotingState votingState = EVotingState.UNVOTED;
		// parseBoolean accepts only true, in any case; a missing option counts as false.
		if (Boolean.parseBoolean(
				schedulingParams.connector()
						.getOptionValue("Skip Voting on merge requests without relevant changes"))) {
			// If the merge request has no affected files between merge base and source, nothing is
			// annotated or voted and UNVOTED is returned.
			if (getMergeChurnFromTo(input.mergeBase).isEmpty()) {
				return votingState;
			}
		}

		// Annotation failures are collected instead of thrown, so the vote is still attempted;
		// null means both annotation steps succeeded.
		VotingException votingException = annotateMergeRequest(schedulingParams, input);
		try {
			// A cancellation is thrown straight through, and any collected annotation error is
			// then not thrown.
			verifyNotCanceled();
			votingState = addVoteToMergeRequest(schedulingParams, input);
		} catch (ServiceCallException e) {
			LOGGER.atError().withThrowable(e).withMarker(LoggingUtils.INTERACTION)
					.log("Could not annotate merge request {}.", input.mergeRequest.identifier);
			// A voting failure replaces any earlier annotation error; only one exception is
			// thrown.
			votingException = new VotingException.Error(schedulingParams.schedulingCommit(),
					"Could not annotate merge request " + input.mergeRequest.identifier + ": " + e.getMessage(), e);
		}
		// Thrown only after both annotating and voting have been attempted.
		if (votingException != null) {
			throw votingException;
		}
		return votingState;
	}

	@Override
	protected void handleVotingRecordPersisted(@Nullable MergeRequestAnnotationInput input) {
		// No webhook is sent without an input.
		if (input != null) {
			sendMergeRequestAnalyzedWebhook(input);
		}
	}

	/**
	 * Builds the webhook payload and sends it via {@link MergeRequestAnalyzedWebhookUtils}. The test coverage
	 * degrades to {@code null} (and logs a debug message) if it is not available.
	 */
	@VisibleForTesting
	protected void sendMergeRequestAnalyzedWebhook(MergeRequestAnnotationInput input) {
		try {
			// Reads the delta persisted earlier by persistVotingInput; it may be null if none is
			// stored.
			MergeRequestDelta delta = getMergeRequestDelta(input.mergeRequest.identifier);
			TestCoverageDeltaInfo testCoverage = getTestCoverageForWebhook(
					input.sourceCommit, input.mergeBase, input.mergeRequest.identifier);
			UserResolvedMergeRequest userResolvedMergeRequest =
					buildUserResolvedMergeRequest(input.mergeRequest, delta);
			// Storage and service failures are only logged, so a failed webhook does not undo or
			// fail the vote.
			MergeRequestAnalyzedWebhookUtils.send(serverOptionIndex, getPrimaryPublicId(),
					userResolvedMergeRequest, delta, testCoverage);
		} catch (StorageException | ServiceCallException e) {
			LOGGER.atError().withThrowable(e).withMarker(LoggingUtils.INTERACTION)
					.log("Could not send merge-request-analyzed webhook for {}.", input.mergeRequest.identifier);
		}
	}

	@VisibleForTesting
	protected UserResolvedMergeRequest buildUserResolvedMergeRequest(MergeRequest mergeRequest,
			@Nullable MergeRequestDelta delta) throws StorageException {
		// Finding counts stay null when no delta is stored.
		MergeRequestFindingCount findingCounts = null;
		if (delta != null) {
			findingCounts = delta.findingCounts();
		}

		// Combines the merge request with the newest voting record of its source branch and the
		// stored finding counts.
		ExtendedMergeRequest extendedMergeRequest = new ExtendedMergeRequest(mergeRequest,
				votingRecordIndex.getNewestRecordForBranch(mergeRequest.sourceBranch), findingCounts);

		// The users of the merge request are resolved through aliases kept in the global storage
		// system.
		UserAliasLookup lookup = UserAliasLookup.createInstance(openGlobalStorageSystem());
		MergeRequestUserResolution resolution = MergeRequestUserResolver.resolveAllUsers(mergeRequest, lookup);
		return new UserResolvedMergeRequest(extendedMergeRequest, resolution);
	}

	/** Returns {@code null} instead of throwing when the test coverage cannot be calculated. */
	private @Nullable TestCoverageDeltaInfo getTestCoverageForWebhook(CommitDescriptor sourceCommit,
			MergeBaseInfo mergeBase, MergeRequestIdentifier identifier) {
		try {
			// Uses the overload taking the merge request identifier instead of a coverage
			// threshold; any StorageException yields null so the webhook can still be sent.
			return MergeRequestLineCoverageCalculator.getLineCoverageDelta(
					openProjectStorageSystem(), sourceCommit, mergeBase, identifier);
		} catch (StorageException e) {
			LOGGER.atDebug().withThrowable(e).log("Test coverage not available for webhook payload: {}", e.getMessage());
			return null;
		}
	}

	/** Returns the stored delta of the given merge request for webhook payloads, or {@code null} if there is none. */
	@VisibleForTesting
	protected @Nullable MergeRequestDelta getMergeRequestDelta(MergeRequestIdentifier identifier) throws StorageException {
		return mergeRequestDeltaIndex.getDelta(identifier).orElse(null);
	}

	private VotingException annotateMergeRequest(SchedulingParameters schedulingParams,
												 MergeRequestAnnotationInput input)
			throws StorageException, ExecutionCanceledException {
		VotingException votingException = null;
		// Badges and comments are tried independently: a badge failure does not stop the comment
		// step.
		try {
			annotateMergeRequestWithBadges(schedulingParams, input);
		} catch (ServiceCallException e) {
			logCouldNotAnnotateMergeRequest(input, e);
			votingException = createCouldNotAnnotateError(schedulingParams, input, e);
		}

		try {
			// A cancellation check between the two steps; its exception propagates and discards a
			// badge error.
			verifyNotCanceled();
			annotateMergeRequestWithComments(schedulingParams, input);
		} catch (ServiceCallException | IOException | JsonSerializationException e) {
			logCouldNotAnnotateMergeRequest(input, e);
			// If both steps fail, the comment error overwrites the badge error and only it is
			// returned.
			votingException = createCouldNotAnnotateError(schedulingParams, input, e);
		}
		return votingException;
	}

	private static void logCouldNotAnnotateMergeRequest(MergeRequestAnnotationInput input, Exception e) {
		LOGGER.atError().withMarker(LoggingUtils.INTERACTION)
				.withThrowable(e).log("Could not annotate merge request {}.", input.mergeRequest.identifier);
	}

	private static VotingException.Error createCouldNotAnnotateError(SchedulingParameters
																			 schedulingParams, MergeRequestAnnotationInput input, Exception e) {
		// The error is tied to the scheduling commit, not to the source commit.
		return new VotingException.Error(schedulingParams
				.schedulingCommit(), "Could not annotate merge request %s.".formatted(input.mergeRequest.identifier), e);
	}

	/** Adds a line comment limit warning to the merge request description. */
	protected abstract void addLineCommentLimitWarningToDescription(SchedulingParameters schedulingParams,
																	MergeRequestAnnotationInput input,
																	String warningMessage, String warningMarkdown)
			throws ServiceCallException, StorageException;

	/**
	 * Returns the merge request annotation mechanisms configured for this connector.
	 *
	 * @return a set of annotation mechanisms
	 */
	protected abstract Set<MergeRequestAnnotationMechanism> getMergeRequestAnnotationMechanisms(
			ConnectorConfiguration connector);

	/**
	 * Retrieves all existing Melnevo inline comments and deletes them from the review platform.
	 */
	protected abstract void deleteInlineFindingsCommentsAfterCommentLimitExceeded(SchedulingParameters schedulingParams,
																				  MergeRequestAnnotationInput input)
			throws ServiceCallException, StorageException, ExecutionCanceledException;

	/**
	 * Retrieves all existing Melnevo test gap inline comments and deletes them from the review platform.
	 */
	protected abstract void deleteInlineTestGapCommentsAfterCommentLimitExceeded(SchedulingParameters schedulingParams,
																				 MergeRequestAnnotationInput input)
			throws ServiceCallException, StorageException, ExecutionCanceledException;

	private List<TokenElementChurnWithOriginInfo> getMergeChurnFromTo(MergeBaseInfo mergeBaseInfo)
			throws StorageException {
		// Collects the commits of the merge request from the repository log and then the files
		// they affect; an empty result makes performVoting skip the merge request.
		List<CommitDescriptor> relevantCommits = MergeRequestUtils.determineRelevantCommitsInMergeRequest(repositoryLogIndex,
				mergeBaseInfo);
		return AffectedFilesUtils.getAffectedFiles(openProjectStorageSystem(), relevantCommits, null);
	}

	private MergeBaseInfo determineMergeBase(CommitDescriptor sourceCommit, CommitDescriptor targetCommit,
											 String repositoryIdentifier)
			throws StorageException, CommitResolutionException {
		// An empty result means no common ancestor is known, for example when the analyzed history
		// does not reach back far enough.
		MergeBaseInfo resolvedMergeParentInfo = MergeBaseResolver.computeMergeBaseInfo(sourceCommit, targetCommit,
						commitDescriptorIndex)
				.orElseThrow(() -> new StorageException("Could not find a common ancestor commit for " + sourceCommit
						+ " and " + targetCommit + ". Maybe the analyzed history is too short?"));
		// Ancestors of the source from other repositories are dropped so they cannot contribute
		// churn or findings.
		return removeCodeCommitsFromOtherRepositories(resolvedMergeParentInfo, repositoryIdentifier);
	}

	private MergeBaseInfo removeCodeCommitsFromOtherRepositories(MergeBaseInfo mergeBaseInfo,
																 String repositoryIdentifier)
			throws StorageException {
		// Merge base, branch point and oldest non-merge ancestor are kept; only the list of source
		// ancestors is filtered.
		return new MergeBaseInfo(mergeBaseInfo.getMergeBase(), mergeBaseInfo.getBranchPoint().orElse(null),
				mergeBaseInfo.getOldestNonMergeAncestorOfSource().orElse(null),
				CollectionUtils.filterWithException(mergeBaseInfo.getAncestorsOfSource(),
						commit -> isCommitRelevantForMergeRequest(repositoryIdentifier, commit)));
	}

	private boolean isCommitRelevantForMergeRequest(String repositoryIdentifier, CommitDescriptor commit)
			throws StorageException {
		RepositoryLogEntryAggregate commitLogEntry = repositoryLogIndex.getEntry(commit);
		// Without a log entry the commit is treated as not relevant, with a warning.
		if (commitLogEntry == null) {
			LOGGER.warn(
					"Could not determine if commit is relevant for merge request. Log entry not yet available for commit "
							+ "{} on repository {}. Assuming that commit is not relevant.", commit,
					repositoryIdentifier);
			return false;
		}
		Set<ECommitType> commitTypes = commitLogEntry.getCommitTypes();
		// Commits whose known types include no code commit are kept regardless of repository; code
		// commits, or commits with unknown types, must carry this connector's identifier.
		if (commitTypes != null && commitTypes.stream().noneMatch(type -> type == ECommitType.CODE_COMMIT)) {
			return true;
		}
		return commitLogEntry.containsConnectorIdentifier(repositoryIdentifier);
	}

	private FindingDelta determineFindingDelta(MergeBaseInfo mergeBase, CommitDescriptor sourceCommit,
											   CommitDescriptor targetCommit, String repositoryId)
			throws StorageException {
		// The project storage system is opened through the index layer using the job's internal
		// project id.
		ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(
				jobDescriptor.getInternalProjectId());
		FindingsCalculationInfo calculationInfo = new FindingsCalculationInfo(
				indexLayer.resolveProject(getProjectId()).getPrimaryPublicId(), projectStorageSystem, indexLayer);

		BasicFindingsFilterSettings filterSettings = new BasicFindingsFilterSettings();
		// Blacklisting option ALL is passed to the churn calculation; blacklist categorization
		// happens later in MergeRequestFindingsCategorizer with the blacklist index.
		filterSettings.setBlacklistingOption(EBlacklistingOption.ALL);

		FilteredFindingDelta findingDelta = MergeRequestFindingChurnCalculator.getFindingDeltaForMerge(
				sourceCommit, targetCommit, filterSettings, calculationInfo, mergeBase);

		// Findings from files of other repositories are removed so only this repository's changes
		// count.
		return VotingConnectorUtils.filterFindingsOfOtherRepositories(openProjectStorageSystem(), sourceCommit,
				mergeBase, findingDelta.toFindingDelta(),
				repositoryId);
	}

	/**
	 * Returns the commits for which alerts should be commented. This includes only commits, for which alerts were
	 * not yet posted on the Merge Request (meaning the commit
	 * is part of the {@link MergeBaseInfo#getRelevantCommits()},
	 * but not part of the merge base of an already existing
	 * {@link MergeRequestDelta MergeRequestDelta}).
	 */
	private List<CommitDescriptor> getRelevantCommitsForAlertComments(MergeRequestIdentifier mergeRequestIdentifier,
																	  MergeBaseInfo mergeBase) throws StorageException {
		Optional<MergeRequestDelta> mergeRequestDelta = mergeRequestDeltaIndex.getDelta(mergeRequestIdentifier);
		// Copied into a new list so that removeAll does not alter the merge base's own list.
		List<CommitDescriptor> relevantCommitDescriptors = new ArrayList<>(mergeBase.getRelevantCommits());

		if (mergeRequestDelta.isPresent()) {
			MergeBaseInfo deltaMergeBase = mergeRequestDelta.get().mergeBase();
			// With no stored delta, or a delta without merge base, all relevant commits are
			// returned.
			if (deltaMergeBase != null) {
				// Removal uses equality of the commit descriptors, so a commit already covered in
				// a previous run is excluded.
				relevantCommitDescriptors.removeAll(deltaMergeBase.getRelevantCommits());
			}
		}
		return relevantCommitDescriptors;
	}

	/**
	 * Adds the badges to the merge request based on the given input data, unless badges are configured to be posted
	 * as a merge request comment.
	 */
	@VisibleForTesting
	public void annotateMergeRequestWithBadges(SchedulingParameters schedulingParams,
											   MergeRequestAnnotationInput input)
			throws ServiceCallException, StorageException {
		// Runs only if some badge is enabled and none is set to appear as a comment; comment
		// badges are posted by annotateMergeRequestWithComments.
		if (CcpIntegrationFeatureEnablements.isAnyBadgeEnabled(schedulingParams.connector()) && !CcpIntegrationFeatureEnablements.isAnyBadgeAsMergeRequestCommentEnabled(
				schedulingParams.connector())) {
			// Goes through the one-entry cache, so createTestCoverageVote later reuses this result
			// for the same input and parameters.
			LineCoverageVotingInfo lineCoverageVotingInfo = getLineCoverageVotingInfo(schedulingParams, input);

			String badgeAsMarkdown = buildMergeRequestMarkdownContent(input, schedulingParams.linkProvider(),
					lineCoverageVotingInfo);
			addBadgesToMergeRequest(schedulingParams, input, badgeAsMarkdown);
		}
	}

	private EVotingState addVoteToMergeRequest(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input)
			throws ServiceCallException, StorageException {
		// A positive, negative or incomplete-build state is returned unchanged.
		EVotingState state = determineVotingStatesAndAddVotes(schedulingParams, input);
		// Disabled or plain voted states become COMMENTED when line comments for findings or any
		// test gap comment option is enabled. Example: findings voting off but detailed findings
		// comments on gives COMMENTED.
		if ((state == EVotingState.VOTING_DISABLED) || (state == EVotingState.VOTED)) {
			if (shouldCommentOnMergeRequest(schedulingParams)) {
				state = EVotingState.COMMENTED;
			}
		}
		return state;
	}

	/**
	 * Determines the voting states for each type of vote and adds the votes to the merge request
	 *
	 * @return the combined voting state from all votes
	 */
	protected EVotingState determineVotingStatesAndAddVotes(SchedulingParameters schedulingParams,
															MergeRequestAnnotationInput input) throws ServiceCallException, StorageException {
		// Varargs are evaluated eagerly in order findings, test gaps, coverage, so each vote is
		// created even when an earlier one is negative.
		return combineVotingStates(
				createFindingsVote(schedulingParams, input),
				createTestGapsVote(schedulingParams, input),
				createTestCoverageVote(schedulingParams, input)
		);
	}

	protected boolean shouldAddFindingsVoteOnMergeRequest(SchedulingParameters schedulingParams) {
		// Overridable hook; the default follows the connector's findings-voting option.
		return CcpIntegrationFeatureEnablements.isVotingForFindingsEnabled(schedulingParams.connector());
	}

	private EVotingState createFindingsVote(SchedulingParameters schedulingParameters,
															MergeRequestAnnotationInput input) throws ServiceCallException, StorageException {
		if (!shouldAddFindingsVoteOnMergeRequest(schedulingParameters)) {
			return EVotingState.VOTING_DISABLED;
		}

		// Added red and yellow findings are passed with the flag for ignoring yellow findings; how
		// they become a vote is up to the subclass.
		FindingsVotingInfo findingsVotingInfo = new FindingsVotingInfo(
				input.getAddedRedFindings(),
				input.getAddedYellowFindings(),
				CcpIntegrationFeatureEnablements.isIgnoreYellowFindingsForVotesEnabled(schedulingParameters.connector())
		);
		return addFindingsVote(findingsVotingInfo, schedulingParameters, input);
	}

	private EVotingState createTestGapsVote(SchedulingParameters schedulingParameters,
															MergeRequestAnnotationInput input) throws StorageException, ServiceCallException {
		// A disabled test gap integration yields VOTING_DISABLED without calling addTestGapsVote.
		TestGapVotingInfo testGapVotingInfo = VotingConnectorUtils.computeTestGapVotingInfo(openProjectStorageSystem(),
				getExternalUploadsVotingCondition(), schedulingParameters, input);
		if (testGapVotingInfo.getVotingRequirementsCheckerResult()
				== ETestingIntegrationRequirementsCheckerResult.TEST_GAP_INTEGRATION_DISABLED) {
			return EVotingState.VOTING_DISABLED;
		}
		return addTestGapsVote(testGapVotingInfo, schedulingParameters, input);
	}

	/**
	 * Vote based on the test gap voting input, including whether the build scanned with Melnevo was considered
	 * incomplete
	 */
	protected EVotingState addTestGapsVote(
			TestGapVotingInfo testGapVotingInfo, SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input)
			throws ServiceCallException {
		// Default: a positive vote and every result other than an incomplete build give
		// VOTING_DISABLED; the incomplete build case gives VOTED_INCOMPLETE_BUILD, which outranks
		// every other state when combined.
		if (testGapVotingInfo.isPositiveVote()) {
			return EVotingState.VOTING_DISABLED;
		} else if (testGapVotingInfo.getVotingRequirementsCheckerResult()
				== ETestingIntegrationRequirementsCheckerResult.BUILD_INCOMPLETE) {
			return EVotingState.VOTED_INCOMPLETE_BUILD;
		} else {
			return EVotingState.VOTING_DISABLED;
		}
	}

	private LineCoverageVotingInfo getLineCoverageVotingInfo(SchedulingParameters schedulingParameters,
														   MergeRequestAnnotationInput input)
			throws StorageException {
		// The info is created lazily on the first call and then memoized for the given parameters
		// and input. It is recreated when a call passes different parameters or input.
		if (lineCoverageVotingInfoSupplier == null || lineCoverageVotingInfoInput != input
				|| lineCoverageVotingInfoSchedulingParameters != schedulingParameters) {
			// Because the fields are compared by reference, an equal but new input object still
			// causes a recomputation.
			lineCoverageVotingInfoInput = input;
			lineCoverageVotingInfoSchedulingParameters = schedulingParameters;
			lineCoverageVotingInfoSupplier = SupplierWithException.memoize(
					() -> VotingConnectorUtils.computeLineCoverageVotingInfo(
							openProjectStorageSystem(), getExternalUploadsVotingCondition(),
							schedulingParameters, input));
		}
		// The computation runs on the first get after the supplier was replaced; later calls
		// return the same object.
		return lineCoverageVotingInfoSupplier.get();
	}

	private EVotingState createTestCoverageVote(SchedulingParameters schedulingParameters,
											   MergeRequestAnnotationInput input) throws StorageException, ServiceCallException {
		// Reuses the info already computed for the badges when input and parameters are the same
		// objects.
		LineCoverageVotingInfo lineCoverageVotingInfo = getLineCoverageVotingInfo(schedulingParameters, input);
		if (lineCoverageVotingInfo.getVotingRequirementsCheckerResult()
				== ETestingIntegrationRequirementsCheckerResult.TEST_COVERAGE_VOTING_DISABLED) {
			return EVotingState.VOTING_DISABLED;
		}
		return addTestCoverageVote(lineCoverageVotingInfo, schedulingParameters, input);
	}

	protected EVotingState addTestCoverageVote(
			LineCoverageVotingInfo coverageVotingInfo, SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input) throws ServiceCallException {
		// Default posts nothing and reports VOTING_DISABLED; platforms that vote on coverage
		// override this.
		return EVotingState.VOTING_DISABLED;
	}

	/**
	 * Combine given voting states by taking the most important one. Considers priorities: VOTED_INCOMPLETE_BUILD > VOTED_NEGATIVE > VOTED_POSITIVE > VOTED > VOTING_DISABLED
	 */
	private static EVotingState combineVotingStates(EVotingState... votingStates) {
		// Duplicates vanish in the set; states outside the list, such as UNVOTED or COMMENTED,
		// fall through to VOTING_DISABLED. Example: {VOTED_POSITIVE, VOTED_NEGATIVE,
		// VOTING_DISABLED} gives VOTED_NEGATIVE.
		Set<EVotingState> states = Arrays.stream(votingStates).collect(Collectors.toSet());

		if (states.contains(EVotingState.VOTED_INCOMPLETE_BUILD)) {
			return EVotingState.VOTED_INCOMPLETE_BUILD;
		} else if (states.contains(EVotingState.VOTED_NEGATIVE)) {
			return EVotingState.VOTED_NEGATIVE;
		} else if (states.contains(EVotingState.VOTED_POSITIVE)) {
			return EVotingState.VOTED_POSITIVE;
		} else if (states.contains(EVotingState.VOTED)) {
			return EVotingState.VOTED;
		} else {
			return EVotingState.VOTING_DISABLED;
		}
	}

	private static boolean shouldCommentOnMergeRequest(SchedulingParameters schedulingParameters) {
		// The non-short-circuit | evaluates both checks; the result is the same as a logical or.
		return CcpIntegrationFeatureEnablements.isDetailedLineCommentsForFindingsEnabled(
				schedulingParameters.connector()) | CcpIntegrationFeatureEnablements.isAnyTestGapCommentOptionEnabled(
				schedulingParameters.connector());
	}

	/**
	 * Adds the enabled kinds of comments to the merge request for each configured annotation mechanism.
	 */
	@VisibleForTesting
	public void annotateMergeRequestWithComments(SchedulingParameters schedulingParams,
												 MergeRequestAnnotationInput input)
			throws StorageException, ServiceCallException, ExecutionCanceledException, IOException, JsonSerializationException {
		// Each mechanism gets a full pass: comments are recomputed, posted, and summary and badge
		// comments handled again; with no mechanisms nothing is posted.
		for (MergeRequestAnnotationMechanism mechanism : getMergeRequestAnnotationMechanisms(schedulingParams.connector())) {
			// A new mutable list; findings and test gap comments are appended to it in this order.
			List<IReviewComment> reviewComments = calculateCommitAlertsComments(schedulingParams, input);
			if (CcpIntegrationFeatureEnablements.isDetailedLineCommentsForFindingsEnabled(
					schedulingParams.connector())) {
				reviewComments.addAll(calculateFindingsComments(schedulingParams, input));
			}

			// Stays empty when test gap requirements are not met, which later makes
			// addTestGapSummaryComment delete existing summary comments.
			List<IReviewComment> testGapComments = new ArrayList<>();
			if (canAddTestGapLineComments(schedulingParams, input)) {
				testGapComments = createTestGapComments(input, schedulingParams.linkProvider());
			}

			// Inline test gap comments need both existing gaps and the line comment option; the
			// summary below uses the same list independently of that option.
			if (!testGapComments.isEmpty() && CcpIntegrationFeatureEnablements.isTestGapLineCommentsEnabled(
					schedulingParams.connector())) {
				reviewComments.addAll(calculateTestGapLineComments(schedulingParams, input, testGapComments));
			}

			// Called even with an empty list; the subclass decides what an empty list means for
			// existing comments.
			addInlineComments(schedulingParams, input, reviewComments, mechanism);

			if (CcpIntegrationFeatureEnablements.isTestGapSummaryCommentEnabled(schedulingParams.connector())) {
				addTestGapSummaryComment(schedulingParams, input, testGapComments);
			}

			if (CcpIntegrationFeatureEnablements.isAnyBadgeAsMergeRequestCommentEnabled(schedulingParams.connector())) {
				addBadgesAsMergeRequestComment(schedulingParams, input);
			}
		}

	}

	/**
	 * Adds the badges as a comment to the Merge Request.
	 *
	 * @throws ServiceCallException when adding the comment fails.
	 */
	protected void addBadgesAsMergeRequestComment(SchedulingParameters schedulingParams,
												  MergeRequestAnnotationInput input)
			throws ServiceCallException {
	}

	public ETestingIntegrationRequirementsCheckerResult checkTestGapLineCommentsRequirements(
			SchedulingParameters schedulingParameters, MergeRequestAnnotationInput input) throws StorageException {
		// The checker works on the scheduling commit and the external uploads condition of this
		// trigger.
		TestingIntegrationRequirementsChecker requirementsChecker = new TestingIntegrationRequirementsChecker(
				openProjectStorageSystem(), schedulingParameters.schedulingCommit(),
				getExternalUploadsVotingCondition());
		return requirementsChecker.checkLineCommentsRequirements(schedulingParameters, input);
	}

	/**
	 * Check whether all requirements for commenting test gaps on the MergeRequest are met. {@link
	 * #checkTestGapLineCommentsRequirements(SchedulingParameters, MergeRequestAnnotationInput)}.
	 *
	 * @return true if the requirements for test gap line comments are fulfilled.
	 */
	@VisibleForTesting
	public boolean canAddTestGapLineComments(SchedulingParameters schedulingParameters,
											 MergeRequestAnnotationInput input)
			throws StorageException {
		// Only the fulfilled flag is used; the specific reason for failing requirements is not
		// used here.
		return checkTestGapLineCommentsRequirements(schedulingParameters, input)
				.isRequirementsFulfilled();
	}

	/**
	 * Calculate findings comments.
	 *
	 * @return A list of review comments for the findings, in case the amount of possible comments
	 * is not exceeded. Otherwise, all existing Melnevo comments are removed, a summary comment is added to the
	 * merge request and an empty list is returned
	 */
	@VisibleForTesting
	public List<IReviewComment> calculateFindingsComments(SchedulingParameters schedulingParams,
																   MergeRequestAnnotationInput input) throws StorageException, ServiceCallException, ExecutionCanceledException {
		// Comments are built before the limit check, so the limit applies to the number of
		// comments after any clustering.
		List<IReviewComment> reviewComments = createFindingsComments(schedulingParams, input);

		// The limit check is strict. Example: limit 50: 50 comments are posted; 51 remove existing
		// inline findings comments, add the warning and return an empty list.
		if (isTooManyFindingsAnnotations(reviewComments.size(), schedulingParams)) {
			deleteInlineFindingsCommentsAfterCommentLimitExceeded(schedulingParams, input);
			// The warning counts added findings, which can differ from the number of comments when
			// aggregation is enabled.
			addLineCommentLimitWarningToDescription(schedulingParams, input,
					String.format("There are %s added findings. This number exceeds the set limit for findings to be shown as individual comments. Please navigate to [Melnevo](%s) instead for more findings details.",
							input.getAddedFindingsForLineComments().size(),
							schedulingParams.linkProvider().createMergeRequestDetailsLink(input.mergeRequest.identifier)),
					"There are %s added findings. This number exceeds the set limit for findings to be shown as individual comments. Please navigate to [Melnevo](%s) instead for more findings details.");
			return Collections.emptyList();
		}
		return reviewComments;
	}

	@VisibleForTesting
	public List<IReviewComment> createFindingsComments(SchedulingParameters schedulingParams,
																MergeRequestAnnotationInput input)
			throws StorageException {
		CommitDescriptor sourceCommit = input.sourceCommit;
		ReviewCommentTriggerParameters reviewCommentTriggerParameters = createReviewCommentTriggerParameters(
				sourceCommit);
		// Clustering of findings into shared comments depends on the connector's comment
		// aggregation option.
		IFindingClusterStrategy findingClusterStrategy = IFindingClusterStrategy.create(
				CcpIntegrationFeatureEnablements.isCommentAggregationEnabled(schedulingParams.connector()),
				reviewCommentTriggerParameters);
		List<TrackedFinding> addedFindingsForVoting = input.getAddedFindingsForLineComments();
		ReviewCommentEngine reviewCommentEngine = ReviewCommentEngine.create(reviewCommentTriggerParameters,
				findingClusterStrategy, repositoryPathView, sourceCommit,
				schedulingParams.linkProvider());
		List<IReviewComment> reviewComments = reviewCommentEngine.getReviewComments(addedFindingsForVoting);
		// Logs which findings were commented for the source commit.
		logCommentedFindingsForCommit(sourceCommit, addedFindingsForVoting);
		return reviewComments;
	}

	@VisibleForTesting
	public List<IReviewComment> calculateTestGapLineComments(SchedulingParameters schedulingParams,
																	  MergeRequestAnnotationInput input,
																	  List<IReviewComment> testGapComments) throws StorageException, ExecutionCanceledException, ServiceCallException {
		// Strict comparison with the connector's test gap limit, as for findings.
		if (isTooManyTestGapAnnotations(testGapComments.size(), schedulingParams)) {
			deleteInlineTestGapCommentsAfterCommentLimitExceeded(schedulingParams, input);
			addLineCommentLimitWarningToDescription(schedulingParams, input,
					String.format("There are %s test gaps. This number exceeds the set limit for test gaps to be shown as individual comments. Please navigate to [Melnevo](%s) instead for more test gap details.",
							Objects.requireNonNull(input.testGapInfo).untestedMethods().size(),
							schedulingParams.linkProvider().createMergeRequestDetailsLink(input.mergeRequest.identifier)),
					"There are %s test gaps. This number exceeds the set limit for test gaps to be shown as individual comments. Please navigate to [Melnevo](%s) instead for more test gap details.");
			return Collections.emptyList();
		}
		return testGapComments;
	}

	/**
	 * Creates review comments for test gaps (uncovered methods in new or changed code).
	 * Should only be called when the requirements for test gap comments are met.
	 */
	@VisibleForTesting
	public List<IReviewComment> createTestGapComments(MergeRequestAnnotationInput input,
															   MelnevoCommitLinkProvider linkProvider)
			throws StorageException {
		CommitDescriptor sourceCommit = input.sourceCommit;
		// Throws if no test gap info exists; callers invoke this only after
		// canAddTestGapLineComments succeeded.
		List<AssessedMethodData> untestedMethods = Objects.requireNonNull(input.testGapInfo).untestedMethods();

		ReviewCommentTriggerParameters reviewCommentTriggerParameters = createReviewCommentTriggerParameters(sourceCommit);
		// Test gap comments are never clustered.
		IFindingClusterStrategy findingClusterStrategy = IFindingClusterStrategy.create(false,
				reviewCommentTriggerParameters);
		ReviewCommentEngine reviewCommentEngine = ReviewCommentEngine.create(reviewCommentTriggerParameters,
				findingClusterStrategy, repositoryPathView, sourceCommit, linkProvider);
		List<IReviewComment> reviewComments = reviewCommentEngine.getReviewCommentsForTestGaps(untestedMethods,
				input.mergeRequest.identifier);
		logCommentedTestGapsForCommit(sourceCommit, untestedMethods);
		return reviewComments;
	}

	@VisibleForTesting
	public static boolean isTooManyFindingsAnnotations(int
															   amountOfAnnotations, SchedulingParameters schedulingParams) {
		// True only when the count is strictly above the connector's limit for findings.
		return amountOfAnnotations > VotingConnectorUtils.getDetailedLineCommentsLimitForFindings(
				schedulingParams.connector());
	}

	@VisibleForTesting
	public static boolean isTooManyTestGapAnnotations(int
															  amountOfAnnotations, SchedulingParameters schedulingParams) {
		// True only when the count is strictly above the connector's limit for test gaps.
		return amountOfAnnotations > VotingConnectorUtils.getDetailedLineCommentsLimitForTestGaps(
				schedulingParams.connector());
	}

	/**
	 * Calculates the review comments for alerts related to the supplied input
	 *
	 * @return - A list of {@link IReviewComment} for the supplied alerts.
	 */
	@VisibleForTesting
	public List<IReviewComment> calculateCommitAlertsComments(SchedulingParameters schedulingParams,
															  MergeRequestAnnotationInput input)
			throws StorageException {
		List<IReviewComment> reviewComments = new ArrayList<>();
		// A null or empty alert list gives an empty mutable list.
		if (input.commitAlerts != null && !input.commitAlerts.isEmpty()) {
			for (CommitAlerts alerts : input.commitAlerts) {
				// Trigger parameters come from the alerted commit, while the engine links against
				// the merge request's source commit.
				ReviewCommentTriggerParameters reviewCommentTriggerParameters = createReviewCommentTriggerParameters(
						alerts.getCommit());
				IFindingClusterStrategy findingClusterStrategy = IFindingClusterStrategy.create(false,
						reviewCommentTriggerParameters);
				ReviewCommentEngine reviewCommentEngine = ReviewCommentEngine.create(reviewCommentTriggerParameters,
						findingClusterStrategy, repositoryPathView, input.sourceCommit,
						schedulingParams.linkProvider());
				reviewComments.addAll(reviewCommentEngine.getReviewCommentsForAlerts(alerts));
				logCommentedAlertsForCommit(alerts.getCommit(), alerts);
			}

		}
		return reviewComments;
	}

	/**
	 * Adds a test gap summary comment to the merge request. If no test gaps exist, any existing summary comments
	 * are deleted instead.
	 */
	private void addTestGapSummaryComment(
			SchedulingParameters schedulingParams, MergeRequestAnnotationInput input,
			List<IReviewComment> testGapComments)
			throws ServiceCallException, JsonSerializationException, IOException {
		// No gaps means any summary left from an earlier run is removed.
		if (testGapComments.isEmpty()) {
			deleteExistingTestGapSummaryComments(schedulingParams, input);
			return;
		}

		String commentContent = CcpCommentUtils.createTestGapSummaryCommentMarkdownContent(schedulingParams,
				testGapComments, input.mergeRequest.identifier);

		// With the default hasTestGapSummaryComment always false, the base class always deletes
		// and reposts the summary.
		if (hasTestGapSummaryComment(input, commentContent)) {
			return;
		}

		// Deleting before posting leaves at most one summary comment from this trigger on the
		// merge request.
		deleteExistingTestGapSummaryComments(schedulingParams, input);
		postTestGapSummaryComment(schedulingParams, input.mergeRequest.getId(), commentContent);
	}

	/**
	 * Checks whether an existing test gap summary comment with the same content exists.
	 */
	protected boolean hasTestGapSummaryComment(MergeRequestAnnotationInput input, String commentContent)
			throws ServiceCallException {
		// Default never finds a match; subclasses that can read existing comments override this to
		// avoid reposting unchanged content.
		return false;
	}

	/**
	 * Deletes all existing test gap summary comments from the merge request.
	 */
	protected abstract void deleteExistingTestGapSummaryComments(SchedulingParameters schedulingParameters,
																 MergeRequestAnnotationInput input)
			throws ServiceCallException, JsonSerializationException, IOException;

	/**
	 * Posts a new test gap summary comment on the merge request.
	 */
	protected abstract void postTestGapSummaryComment(SchedulingParameters schedulingParameters, long mergeRequestId,
													  String commentContent) throws ServiceCallException, IOException;

	/**
	 * Adds the given review comments to the merge request.
	 */
	protected abstract void addInlineComments(SchedulingParameters schedulingParameters,
											  MergeRequestAnnotationInput input,
											  List<IReviewComment> reviewComments,
											  MergeRequestAnnotationMechanism mechanism) throws StorageException, ServiceCallException;

	/**
	 * Adds the badges to the merge request.
	 */
	protected abstract void addBadgesToMergeRequest(SchedulingParameters schedulingParameters,
																	MergeRequestAnnotationInput input, String badgeAsMarkdown)
			throws StorageException, ServiceCallException;

	/**
	 * Adds the findings vote for the supplied findings to the merge request.
	 */
	protected abstract EVotingState addFindingsVote(FindingsVotingInfo findingsVotingInfo,
			SchedulingParameters schedulingParameters,
			MergeRequestAnnotationInput input)
			throws StorageException, ServiceCallException;

	/**
	 * Retrieves the repository path from the connector options
	 *
	 * @param connectorConfiguration the connector configuration
	 * @return the entered repository path
	 */
	public static String getRepositoryPath(ConnectorConfiguration connectorConfiguration) {
		// Returns the raw value of the connector's Repository Path option.
		return connectorConfiguration.getOptionValue("Repository Path");
	}

	@Override
	public Set<String> getReadStores() {
		// Adds the commit descriptor store to the stores declared by the base class.
		return CollectionUtils.unionSet(super.getReadStores(), CollectionUtils.asHashSet("commit-descriptors"));
	}

	@Override
	public Set<String> getWriteStores() {
		// Adds the merge request delta and merge request stores to the base class's write stores.
		return CollectionUtils.unionSet(super.getWriteStores(), CollectionUtils.asHashSet("merge-request-delta",
				"merge-requests"));
	}

	public boolean canCauseSchedulingConflicts() {
		return false;
	}

	/**
	 * Builds the markdown content of the merge request as badge image.
	 *
	 * @param input               the supplied input data including e.g., the number of added findings.
	 * @param linkProvider        the link provider that provides the base url.
	 * @return the markdown image for the merge request
	 */
	@VisibleForTesting
	public String buildMergeRequestMarkdownContent(MergeRequestAnnotationInput input, MelnevoCommitLinkProvider linkProvider) {
		// Builds the badges without line coverage voting info.
		return buildMergeRequestMarkdownContent(input, linkProvider, null);
	}

	/**
	 * Builds the markdown content of the merge request as badge image.
	 *
	 * @param input                  the supplied input data including e.g., the number of added findings.
	 * @param linkProvider           the link provider that provides the base url.
	 * @param lineCoverageVotingInfo the info regarding the line coverage assessment.
	 * @return the markdown image for the merge request
	 */
	protected String buildMergeRequestMarkdownContent(MergeRequestAnnotationInput input, MelnevoCommitLinkProvider linkProvider, @Nullable LineCoverageVotingInfo lineCoverageVotingInfo) {
		boolean projectHasRequirementsConnector = hasProjectRequirementsConnector();
		// Subclass hooks decide which badges appear and how the markdown image is shaped.
		return input.buildMergeBadgesAsMarkdown(linkProvider, projectHasRequirementsConnector, shouldIncludeTestGapBadge(),
				shouldIncludeCriticalChangeBadges(), appendSizeValuesToMarkdownImage(), omitTitleInMarkdownImage(), lineCoverageVotingInfo);
	}

	/**
	 * Checks whether the project has a requirements connector configured.
	 *
	 * @return true if a requirements connector exists, false otherwise
	 */
	@VisibleForTesting
	public boolean hasProjectRequirementsConnector() {
		try {
			// A storage failure is logged and treated as no requirements connector, so the badges
			// are still built.
			return VotingConnectorUtils.projectHasRequirementsConnector(openIndexInProject(MetaIndex.class), LOGGER);
		} catch (StorageException e) {
			LOGGER.error("Error opening MetaIndex for project, assuming no requirements connector enabled", e);
			return false;
		}
	}

	/**
	 * Checks if the findings badge is configured to be at the top of the merge request body.
	 *
	 * @param connector the connector configuration
	 * @return true if the badges are set to be at the top, false otherwise
	 */
	protected static boolean isBadgeSetToTopPosition(ConnectorConfiguration connector) {
		// Compares the connector's configured findings badge position with TOP.
		return VotingConnectorUtils.getFindingsBadgePosition(connector) == EFindingsBadgePosition.TOP;
	}

	/**
	 * Check if the badge should contain values for the sizes of the expandable sections. Typically these values are
	 * included in the title of the sections.
	 *
	 * @return default false, behaviour can be overwritten in subclass
	 */
	protected boolean appendSizeValuesToMarkdownImage() {
		return false;
	}

	/**
	 * Check if the markdown image should omit its title, default is false, behaviour can be overwritten in subclass
	 *
	 * @return default false, behaviour can be overwritten in subclass
	 */
	protected boolean omitTitleInMarkdownImage() {
		return false;
	}

	/**
	 * Check if the test gap badge should be included, default is true, behaviour can be overwritten in subclass
	 *
	 * @return default true, behaviour can be overwritten in subclass
	 */
	protected boolean shouldIncludeTestGapBadge() {
		return true;
	}

	/**
	 * Check if the critical-change badges should be included, default is true, behaviour can be overwritten in subclass
	 *
	 * @return default true, behaviour can be overwritten in subclass
	 */
	protected boolean shouldIncludeCriticalChangeBadges() {
		return true;
	}

	@Override
	protected MergeRequest getMergeRequest(MergeRequestAnnotationInput mergeRequestAnnotationInput) {
		// Returns the merge request stored in the input.
		return mergeRequestAnnotationInput.mergeRequest;
	}

	@Override
	protected List<CommitTreeNode> getCommitTreeNodes(MergeRequestAnnotationInput mergeRequestAnnotationInput) throws StorageException {
		// Ignores the input and returns the memoized nodes of the current scheduling connector's
		// repository, so initializeForSchedulingParameters must have run.
		return commitTreeNodesSupplier.get();
	}

	@Override
	protected BuildCompletenessStatus getBuildCompletenessStatus(MergeRequestAnnotationInput input) {
		// Build completeness is taken from the pipeline info stored with the merge request.
		return input.mergeRequest.buildPipelineInfo.getBuildCompletenessStatus();
	}

	/**
	 * The ways in which a merge request may be annotated.
	 */
	public enum MergeRequestAnnotationMechanism {
		/**
		 * Each constant returned by getMergeRequestAnnotationMechanisms causes one pass of
		 * annotateMergeRequestWithComments.
		 */
		INLINE_COMMENTS,
		PLATFORM_SPECIFIC
	}
}
