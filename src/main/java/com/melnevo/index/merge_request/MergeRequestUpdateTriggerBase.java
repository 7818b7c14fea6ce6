/*
 * Runs one merge request update job: it reads the merge request identifier from the job's JSON
 * parameters, opens the project indexes into fields, gets a platform provider from the subclass,
 * and passes both to the overridable execute. Processing uses MergeRequestProcessor to compare the
 * stored merge request with the one the provider returns. For an open merge request, it then
 * either records a postponed vote when the head commit is not live, or schedules
 * post-build-completeness triggers and runs the annotation trigger inline. The final execute sets
 * most index fields, so the other instance methods depend on it having run first. Static helpers
 * find a connector configuration by repository path and load its external account credentials.
 */
package com.melnevo.index.merge_request;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.api.scheduling.SchedulingReason;
import com.melnevo.core.runtime.impl.analysis.ISchedulingCommit;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import org.solmerio.engine.index.run.progress.BranchAnalysisStateIndex;
import com.melnevo.index.merge_request.voting.PostponedVotingIndex;
import com.melnevo.index.merge_request.voting.VotingRecord;
import com.melnevo.index.merge_request.voting.VotingRecordIndex;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.index.repository.RepositoryUpdateUtils;
import com.melnevo.index.repository.git.cross_repo_merge_requests.CrossRepositoryMergeRequestSourceBranch;
import com.melnevo.index.repository.git.cross_repo_merge_requests.CrossRepositoryMergeRequestSourceBranchesIndex;
import com.melnevo.index.user.UserRecentMergeRequestsIndex;

import jakarta.enterprise.inject.Instance;
import jakarta.enterprise.inject.spi.CDI;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * Base class for merge request update triggers. Platform-specific subclasses provide the merge request provider and
 * the annotation trigger class.
 */
public abstract class MergeRequestUpdateTriggerBase<PROVIDER extends MergeRequestProvider<PLATFORM_SPECIFIC_MERGE_REQUEST, PLATFORM_SPECIFIC_BUILD_JOB>, PLATFORM_SPECIFIC_MERGE_REQUEST, PLATFORM_SPECIFIC_BUILD_JOB>
	extends PrivilegedTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Each run of execute() assigns these fields, and the helper methods below read them, so none
	 * of them may be used before execute() has opened the indexes.
	 */
	private MergeRequestIndex mergeRequestIndex;
	private BranchAnalysisStateIndex branchAnalysisStateIndex;
	private RepositoryRevisionIndex repositoryRevisionIndex;
	/**
	 * This field is set only when the platform reports a cross-repository merge request; otherwise
	 * it is still null when it is passed to MergeRequestProcessor.
	 */
	private CrossRepositoryMergeRequestSourceBranchesIndex crossRepositoryMergeRequestSourceBranchesIndex;
	private PostponedVotingIndex postponedVotingIndex;
	private UserRecentMergeRequestsIndex userRecentMergeRequestsIndex;

	@Override
	public boolean canCauseSchedulingConflicts() {
		// This trigger does not perform a write operation on repositories.
		// It can safely run in parallel with any other job on the same repository.
		return false;
	}

	/**
	 * The indexes have to be open before the provider is created and before the overridable
	 * execute runs, because processing reads the fields. A ServiceCallException from creating the
	 * provider or from processing is only logged, so the job ends normally; other exceptions
	 * propagate.
	 */
	@Override
	public final void execute() throws SolmeRioException {
		MergeRequestIdentifier mergeRequestIdentifier = getMergeRequestIdentifierFromJobParameters();

		GlobalStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();
		ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(
			jobDescriptor.getInternalProjectId());
		mergeRequestIndex = projectStorageSystem.openProjectIndex(MergeRequestIndex.class, null);
		branchAnalysisStateIndex = projectStorageSystem.openProjectIndex(BranchAnalysisStateIndex.class, null);
		repositoryRevisionIndex = projectStorageSystem.openProjectIndex(RepositoryRevisionIndex.class, null);
		postponedVotingIndex = projectStorageSystem.openProjectIndex(PostponedVotingIndex.class, null);
		userRecentMergeRequestsIndex =
			projectStorageSystem.openProjectIndex(UserRecentMergeRequestsIndex.class, null);

		try {
			PROVIDER mergeRequestRepositoryIntegrationHandler =
				createMergeRequestProvider(globalStorageSystem, projectStorageSystem,
					mergeRequestIdentifier.repositoryPath());
			execute(mergeRequestIdentifier, mergeRequestRepositoryIntegrationHandler);
		} catch (ServiceCallException e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

	/**
	 * Handles the important parts of this trigger, i.e. storing info on merge requests in the index and scheduling
	 * further triggers.
	 */
	protected void execute(MergeRequestIdentifier mergeRequestIdentifier,
						   PROVIDER mergeRequestRepositoryIntegrationHandler) throws StorageException,
		ServiceCallException {
		// The provider may return null here. A null skips the cross-repository check and is still
		// passed to processMergeRequest, whose parameter is nullable.
		PLATFORM_SPECIFIC_MERGE_REQUEST platformSpecificMergeRequest =
			mergeRequestRepositoryIntegrationHandler.getPlatformMergeRequest(mergeRequestIdentifier.id());
		if (platformSpecificMergeRequest != null
			&& mergeRequestRepositoryIntegrationHandler.isCrossRepositoryMergeRequest(platformSpecificMergeRequest)) {
			// This must happen before processMergeRequest, which hands the opened index to
			// MergeRequestProcessor.
			openCrossRepositoryMergeRequestSourceBranchesIndex(mergeRequestIdentifier);
		}

		processMergeRequest(mergeRequestIdentifier, platformSpecificMergeRequest,
			mergeRequestRepositoryIntegrationHandler);
	}

	/**
	 * General logic for processing a merge request to be used by platform-specific implementations of this trigger.
	 */
	protected void processMergeRequest(MergeRequestIdentifier mergeRequestIdentifier,
									   @Nullable PLATFORM_SPECIFIC_MERGE_REQUEST platformSpecificMergeRequest,
									   PROVIDER provider) throws StorageException, ServiceCallException {
		// The stored copy is read before the processor runs, so its build-pipeline state can later
		// be compared with the updated merge request.
		Optional<MergeRequest> oldMergeRequest = fetchMergeRequestFromIndex(mergeRequestIdentifier);

		MergeRequestProcessor.ProcessMergeRequestResult processMergeRequestResult =
			new MergeRequestProcessor<>(provider, mergeRequestIndex,
				crossRepositoryMergeRequestSourceBranchesIndex, postponedVotingIndex,
				userRecentMergeRequestsIndex).processMergeRequest(mergeRequestIdentifier, platformSpecificMergeRequest);

		MergeRequest updatedMergeRequest = processMergeRequestResult.updatedMergeRequest();

		// A null result or any status other than OPEN ends processing here: no vote is postponed
		// and no trigger is scheduled.
		if (updatedMergeRequest == null || updatedMergeRequest.status != EMergeRequestStatus.OPEN) {
			LOGGER.debug(
				"Merge request {} was not updated or is not open anymore, skipping scheduling of annotation trigger.",
				mergeRequestIdentifier);
			return;
		}

		CrossRepositoryMergeRequestSourceBranch crossRepositorySourceBranch =
			processMergeRequestResult.crossRepositorySourceBranch();
		// An empty result means the head commit is not live. That sends control to
		// handleAnalysisNotLive instead of toward voting.
		Optional<CommitDescriptor> headCommit = MergeRequestUtils.retrieveMergeRequestHeadCommitIfLive(
			updatedMergeRequest, repositoryRevisionIndex, branchAnalysisStateIndex, crossRepositorySourceBranch);
		boolean mergeRequestNeedsNewVote = processMergeRequestResult.mergeRequestComparisonResult()
			.mergeRequestNeedsNewVote();

		// There are three outcomes. If the head is not live, the postpone path runs. If the head
		// is live and the force flag, the need for a new vote or an updated cross-repository
		// source branch holds, triggers are scheduled. Otherwise only a debug line is logged.
		// Example: head live, forceVote false, no new vote needed and the branch unchanged gives
		// only the log.
		if (headCommit.isEmpty()) {
			handleAnalysisNotLive(mergeRequestIdentifier, processMergeRequestResult, updatedMergeRequest,
				mergeRequestNeedsNewVote);
		} else if (getMergeRequestForceVoteFlagFromJobParameters() || mergeRequestNeedsNewVote
			|| processMergeRequestResult.crossRepositorySourceBranchWasUpdated()) {
			// This runs before the annotation trigger, and the provider decides whether build
			// completeness gates voting.
			schedulePostBuildCompletenessTriggers(provider.requiresBuildCompletenessBeforeVoting(),
				oldMergeRequest.orElse(null), updatedMergeRequest);
			scheduleMergeRequestAnnotationTrigger(updatedMergeRequest,
				determineSchedulingCommit(headCommit.get()), mergeRequestNeedsNewVote);
		} else {
			LOGGER.debug("No voting-relevant change for merge request {}; skipping annotation phase.",
				mergeRequestIdentifier);
		}
	}

	/**
	 * A changed cross-repository source branch still schedules the repository's affected triggers,
	 * even though no annotation trigger runs. The postponed-vote decision is then made in every
	 * case.
	 */
	private void handleAnalysisNotLive(MergeRequestIdentifier mergeRequestIdentifier,
									   MergeRequestProcessor.ProcessMergeRequestResult processMergeRequestResult,
									   MergeRequest updatedMergeRequest, boolean mergeRequestNeedsNewVote) throws StorageException {
		if (processMergeRequestResult.crossRepositorySourceBranchWasUpdated()) {
			LOGGER.debug("Handling cross-repository merge request. Scheduling additional triggers.");
			RepositoryUpdateUtils.extractAndScheduleAffectedTriggers(mergeRequestIdentifier.repositoryPath(),
				indexLayer, SchedulingReason.of("Cross-repository merge request update"));
		}
		LOGGER.debug("Analysis did not reach live analysis, skipping scheduling of annotation trigger.");
		evaluateAndRecordPostponedVote(updatedMergeRequest.identifier, mergeRequestNeedsNewVote);
	}

	/**
	 * A postponed vote is recorded when the reason is FORCE_VOTE, or when it is WEBHOOK_RECEIVED
	 * and a new vote is needed. Every other reason only logs. Example: WEBHOOK_RECEIVED with
	 * mergeRequestNeedsNewVote false is not recorded, while FORCE_VOTE is recorded whatever the
	 * flag says.
	 */
	private void evaluateAndRecordPostponedVote(MergeRequestIdentifier identifier,
												boolean mergeRequestNeedsNewVote) throws StorageException {
		EMergeRequestUpdateTriggerSchedulingReason schedulingReason =
			EMergeRequestUpdateTriggerSchedulingReason.fromString(jobDescriptor.getSchedulingReason());

		if (schedulingReason != EMergeRequestUpdateTriggerSchedulingReason.FORCE_VOTE &&
			// For webhook-triggered updates, a postponed vote is only recorded if the merge request actually needs
			// a new vote.
			(schedulingReason != EMergeRequestUpdateTriggerSchedulingReason.WEBHOOK_RECEIVED || !mergeRequestNeedsNewVote)) {
			LOGGER.debug(
				"Did not record a postponed vote for merge request '{}'. Scheduling reason: '{}'. Merge request needs a new vote: '{}'",
				identifier, schedulingReason, mergeRequestNeedsNewVote
			);
		} else {
			postponedVotingIndex.addPostponedVote(identifier);
			LOGGER.debug("Recorded postponed vote for merge request '{}'. Reason: {}", identifier, schedulingReason);
		}
	}

	private CommitDescriptor determineSchedulingCommit(CommitDescriptor mergeRequestHeadCommit) {
		if (getSchedulingCommit() != null) {
			// An explicit scheduling commit takes precedence over the merge request head commit.
			return getSchedulingCommit();
		} else {
			return mergeRequestHeadCommit;
		}
	}

	private Optional<MergeRequest> fetchMergeRequestFromIndex(MergeRequestIdentifier mergeRequestIdentifier) throws StorageException {
		Optional<MergeRequest> storedMergeRequest = mergeRequestIndex.getMergeRequest(mergeRequestIdentifier);
		// The log4j supplier lambdas defer JSON serialization of the stored merge request until
		// debug logging is actually enabled.
		storedMergeRequest.ifPresentOrElse(
			mr -> LOGGER.debug("Fetched merge request {} from the index: {}", () -> mergeRequestIdentifier,
				() -> JsonUtils.serializeToJSON(mr)),
			() -> LOGGER.debug("Merge request {} was not found in the index", mergeRequestIdentifier)
		);
		return storedMergeRequest;
	}

	/**
	 * Triggers are scheduled only on the change to complete: the provider requires completeness,
	 * the stored copy is absent or incomplete, and the current copy is complete. Example: stored
	 * incomplete and current complete schedules them. Stored complete skips them even when the
	 * current copy is complete.
	 */
	private void schedulePostBuildCompletenessTriggers(boolean isBuildCompletenessRequired,
													   MergeRequest storedMergeRequest,
													   MergeRequest currentMergeRequest) throws StorageException {
		if (!isBuildCompletenessRequired) {
			LOGGER.debug(
					"Build completeness is not required before voting, skipping scheduling of post build triggers.");
			return;
		}

		if (storedMergeRequest != null && storedMergeRequest.buildPipelineInfo.isBuildComplete()) {
			LOGGER.debug("Pipelines were already completed before. " +
					"Assuming that we already processed the merge request and skipping scheduling of post build triggers.");
			return;
		}

		if (currentMergeRequest.buildPipelineInfo.isBuildComplete()) {
			ISchedulerCommunicator.getInstance().schedulePostBuildCompletenessAnalysisTriggers(indexLayer,
					jobDescriptor.getInternalProjectId(), SchedulingReason.of("Merge request build pipeline complete"));
		}
	}

	private void openCrossRepositoryMergeRequestSourceBranchesIndex(MergeRequestIdentifier mergeRequestIdentifier)
		throws StorageException {
		// The connector is inferred from the project and the repository path, and without a match
		// a StorageException stops the run. The index name is derived from the connector
		// identifier, so each connector gets its own source-branch index.
		String connectorIdentifier = MergeRequestUtils.guessConnectorFromProject(indexLayer,
			jobDescriptor.getInternalProjectId(), mergeRequestIdentifier.repositoryPath())
			.map(ConnectorConfiguration::getIdentifier).orElseThrow(() -> new StorageException(
				"Failed to find matching connector for merge request '" + mergeRequestIdentifier + "'."));
		crossRepositoryMergeRequestSourceBranchesIndex = indexLayer.openProjectIndex(
			jobDescriptor.getInternalProjectId(), CrossRepositoryMergeRequestSourceBranchesIndex.class,
			CrossRepositoryMergeRequestSourceBranchesIndex.createIndexName(connectorIdentifier), null);
	}

	protected abstract PROVIDER createMergeRequestProvider(
		GlobalStorageSystem globalStorageSystem, ProjectStorageSystem projectStorageSystem, String repositoryPath)
		throws StorageException, ServiceCallException;

	protected abstract Class<? extends MergeRequestAnnotationTriggerBase<PLATFORM_SPECIFIC_MERGE_REQUEST,
		PLATFORM_SPECIFIC_BUILD_JOB>> getMergeRequestAnnotationTriggerClass();

	/**
	 * The annotation trigger runs synchronously inside this job instead of being queued. It is
	 * skipped while no voting record exists for the commit, unless a vote is forced, and it is
	 * skipped for MERGED merge requests.
	 */
	private void scheduleMergeRequestAnnotationTrigger(MergeRequest mergeRequest, CommitDescriptor headCommit,
													   boolean mergeRequestNeedsNewVote) throws StorageException {
		boolean forceMergeRequestVote = getMergeRequestForceVoteFlagFromJobParameters();
		VotingRecordIndex votingRecordIndex = indexLayer.openProjectIndex(jobDescriptor.getInternalProjectId(),
			VotingRecordIndex.class, null);
		Optional<VotingRecord> votingRecord = votingRecordIndex.getVotingRecord(headCommit);
		if (votingRecord.isEmpty() && !forceMergeRequestVote) {
			LOGGER.debug(
				"Post revision triggers for {} did not run yet and no vote was forced, so we wait for analysis to finish instead of scheduling a vote here.",
				headCommit
			);
			return;
		}
		if (mergeRequest.status == EMergeRequestStatus.MERGED) {
			LOGGER.info("Skipping scheduling of merge request annotation trigger, as the merge request was merged.");
			return;
		}

		Class<? extends MergeRequestAnnotationTriggerBase<PLATFORM_SPECIFIC_MERGE_REQUEST, PLATFORM_SPECIFIC_BUILD_JOB>> annotationTriggerClass = getMergeRequestAnnotationTriggerClass();
		// Try-with-resources closes the CDI handle after execute, which releases the bean instance
		// obtained for this run.
		try (Instance.Handle<? extends MergeRequestAnnotationTriggerBase<PLATFORM_SPECIFIC_MERGE_REQUEST, PLATFORM_SPECIFIC_BUILD_JOB>> handle = CDI.current()
			.select(annotationTriggerClass).getHandle()) {
			MergeRequestAnnotationTriggerBase<PLATFORM_SPECIFIC_MERGE_REQUEST, PLATFORM_SPECIFIC_BUILD_JOB> annotationTrigger =
				handle.get();
			// The parameter string is "true" when a new vote is needed or forced. Example:
			// mergeRequestNeedsNewVote false and forceVote true gives "true".
			annotationTrigger.init(
				JobDescriptor.forProject(jobDescriptor.getInternalProjectId())
					.withPrivilegedTrigger(annotationTriggerClass)
					.withSchedulingReason("Scheduling annotation trigger from update trigger for merge request "
						+ mergeRequest.identifier + ": " + jobDescriptor.getSchedulingReason())
					.withCommit(ISchedulingCommit.plain(headCommit))
					.withParameter(Boolean.toString(mergeRequestNeedsNewVote || forceMergeRequestVote)).build(),
				lockProvider,
				instanceConfiguration,
				getContext()
			);

			LOGGER.debug("Executing annotation trigger for merge request {} with commit {}.",
				mergeRequest.identifier, headCommit);
			annotationTrigger.execute();
		}
	}

	/**
	 * Each call deserializes the job descriptor's JSON parameters again. Here a parse failure
	 * propagates, unlike the two lenient readers below.
	 */
	private MergeRequestIdentifier getMergeRequestIdentifierFromJobParameters()
		throws JsonSerializationException {
		return jobDescriptor.getParameterObject(JobParameter.class).identifier();
	}

	/**
	 * Returns an extra parameter that can be sent to the job. Each concrete MR update trigger can define its own
	 * meaning.
	 * <p>
	 * Returns null if the trigger was called without such an extra parameter.
	 */
	@VisibleForTesting
	public final @Nullable String getJobExtraParameter() {
		try {
			// A parameter parse failure is reported as null, which callers cannot tell apart from
			// a missing extra parameter.
			return jobDescriptor.getParameterObject(JobParameter.class).extraParam();
		} catch (JsonSerializationException e) {
			return null;
		}
	}

	private boolean getMergeRequestForceVoteFlagFromJobParameters() {
		try {
			// Unparsable parameters count as no forced vote. processMergeRequest and
			// scheduleMergeRequestAnnotationTrigger each re-read this flag.
			return jobDescriptor.getParameterObject(JobParameter.class).forceVote();
		} catch (JsonSerializationException e) {
			return false;
		}
	}

	/**
	 * This picks a connector of the given type whose "Repository Path" option equals
	 * repositoryPath, ignoring case, and with several matches findAny may return any one. With no
	 * match it throws and lists the existing paths, e.g. "only found 'a', 'b'", or "only found ''"
	 * when there are no connectors of that type.
	 */
	protected static ConnectorConfiguration extractConnectorConfiguration(ProjectStorageSystem projectStorageSystem,
																		  String repositoryPath,
																		  ERepositoryConnector connector) throws StorageException {
		MetaIndex metaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);

		List<ConnectorConfiguration> connectors =
			metaIndex.getValue(ProjectConfiguration.class).getConnectorsByType(connector);
		Optional<ConnectorConfiguration> configuration =
			connectors.stream().filter(c -> repositoryPath.equalsIgnoreCase(c.getOptionValue("Repository Path")))
				.findAny();
		if (configuration.isEmpty()) {
			throw new StorageException(
				"Failed to extract " + connector.getReadableName() + " connector for repository " + repositoryPath +
					". Tried to find '" + repositoryPath + "', but only found " +
					connectors.stream().map(c -> c.getOptionValue("Repository Path"))
						.collect(Collectors.joining("', '", "'", "'")));
		}
		return configuration.get();
	}

	/**
	 * Extracts the merge request integration authentication via the connector with the specified path.
	 */
	protected ExternalAccount extractCredentials(GlobalStorageSystem globalStorageSystem,
												 ProjectStorageSystem projectStorageSystem, String repositoryPath,
												 ERepositoryConnector connector) throws StorageException {
		// The connector is looked up by path first, then the credentials of its account. Either
		// step throws StorageException when it finds nothing.
		ConnectorConfiguration configuration = extractConnectorConfiguration(projectStorageSystem, repositoryPath,
			connector);

		return extractCredentials(configuration, globalStorageSystem);
	}

	/**
	 * Extract the credentials from the connector from the given global storage system.
	 */
	public static ExternalAccount extractCredentials(ConnectorConfiguration connectorConfiguration,
													 GlobalStorageSystem globalStorageSystem)
		throws StorageException {
		// The connector's "Account" option names the external account. A missing option and an
		// account not found in the global index both raise StorageException.
		String account = connectorConfiguration.getOptionValue("Account");
		if (account == null) {
			throw new StorageException(
				"Failed to extract account for connector with id " + connectorConfiguration.getIdentifier());
		}

		ExternalAccountIndex externalAccountIndex = globalStorageSystem.openGlobalIndex(ExternalAccountIndex.class);
		return externalAccountIndex.getExternalAccount(account)
			.orElseThrow(() -> new StorageException("Failed to find credentials for account " + account));
	}

	/**
	 * This is the JSON shape of the job parameter read by the three getters. forceVote is a
	 * primitive, so with Jackson's default settings it becomes false when absent.
	 */
	public record JobParameter(@JsonProperty MergeRequestIdentifier identifier, @JsonProperty boolean forceVote,
							   @JsonProperty @Nullable String extraParam) {
	}
}
