package com.melnevo.service.webhook;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.TriggerDescription;
import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.trigger.ChangeSynchronizerAnalysisStep;
import org.solmerio.engine.index.core.ProjectIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.analysis.TriggerIndex;
import com.melnevo.index.merge_request.EMergeRequestUpdateTriggerSchedulingReason;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.MergeRequestIdentifier;
import com.melnevo.index.merge_request.MergeRequestIndex;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerBase;
import com.melnevo.index.merge_request.MergeRequestUtils;
import com.melnevo.index.merge_request.webhook_health.ECcpWebhookEventType;
import com.melnevo.index.merge_request.webhook_health.UnmappedWebhookEventIndex;
import com.melnevo.index.merge_request.webhook_health.WebhookEvent;
import com.melnevo.index.merge_request.webhook_health.WebhookEventIndex;
import com.melnevo.index.merge_request.webhook_health.WebhookHealthMonitoringIndex;
import com.melnevo.index.merge_request.webhook_health.WebhookHealthMonitoringUtils;
import com.melnevo.index.repository.RepositoryChangeSynchronizerBase;
import com.melnevo.index.repository.base.RepositoryToTriggerMappingIndex;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.cross_repo_merge_requests.CrossRepositoryMergeRequestSourceBranch;
import com.melnevo.index.repository.git.cross_repo_merge_requests.CrossRepositoryMergeRequestSourceBranchesIndex;
import com.melnevo.service.base.ApiBase;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.intellij.lang.annotations.Language;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Provides functionality for handling webhook calls received from Git management platforms.
 */
public abstract class GitManagementPlatformWebhookServiceBase extends ApiBase {

	private static final Logger LOGGER = LogManager.getLogger();

	private final Class<? extends RepositoryChangeSynchronizerBase> changeSynchronizerClass;

	protected GitManagementPlatformWebhookServiceBase(
			Class<? extends RepositoryChangeSynchronizerBase> changeSynchronizerClass) {
		this.changeSynchronizerClass = changeSynchronizerClass;
	}

	/**
	 * Schedules a {@link MergeRequestUpdateTriggerBase} analysis for all merge requests with the given identifiers and all Melnevo projects associated with the given repository URL.
	 *
	 * @param repositoryHttpUrl - The repository HTTP url.
	 * @param repositoryPath    - The short repository path for the trigger.
	 * @param mergeRequestId    - The merge request id.
	 * @param triggerClass      - The {@link MergeRequestUpdateTriggerBase} that is scheduled.
	 * @param webhookActor      - The user who triggered the webhook event.
	 */
	protected void scheduleMergeRequestUpdateTriggers(String repositoryHttpUrl, String repositoryPath,
													  long mergeRequestId,
													  Class<? extends MergeRequestUpdateTriggerBase<?, ?, ?>> triggerClass,
													  @Nullable String webhookActor) throws StorageException {
		scheduleMergeRequestUpdateTriggers(repositoryHttpUrl, repositoryPath, mergeRequestId, null, triggerClass,
				webhookActor);
	}

	/**
	 * Schedules a {@link MergeRequestUpdateTriggerBase} analysis for all merge requests with the given identifiers and all Melnevo projects associated with the given repository URL.
	 *
	 * @param repositoryPath - The short repository path for the trigger.
	 * @param mergeRequestId - The merge request id.
	 * @param triggerClass   - The {@link MergeRequestUpdateTriggerBase} that is scheduled.
	 */
	protected void scheduleMergeRequestUpdateTriggers(String repositoryPath,
													  long mergeRequestId,
													  Class<? extends MergeRequestUpdateTriggerBase<?, ?, ?>> triggerClass) throws StorageException {
		scheduleMergeRequestUpdateTriggers(repositoryPath, repositoryPath, mergeRequestId, null, triggerClass, null);
	}

	/**
	 * Schedules a {@link MergeRequestUpdateTriggerBase} analysis for all merge requests with the given identifiers and all Melnevo projects associated with the given repository URL.
	 *
	 * @param repositoryHttpUrl - The repository HTTP url.
	 * @param repositoryPath    - The short repository path for the trigger.
	 * @param mergeRequestId    - The merge request id.
	 * @param extraJobParameter - Additional information about the job's context (e.g. the commit hash that caused the update trigger to be scheduled).
	 * @param triggerClass      - The {@link MergeRequestUpdateTriggerBase} that is scheduled.
	 * @param webhookActor      - The user who triggered the webhook event.
	 */
	@SuppressWarnings("SameParameterValue")
	protected void scheduleMergeRequestUpdateTriggers(String repositoryHttpUrl, String repositoryPath,
													  long mergeRequestId, @Nullable String extraJobParameter,
													  Class<? extends MergeRequestUpdateTriggerBase<?, ?, ?>> triggerClass,
													  @Nullable String webhookActor) throws StorageException {
		boolean foundMatchForAnyProject = runForEachProjectWithRepository(repositoryHttpUrl, (projectInfo, system) ->
				initAndScheduleJobForMergeRequest(new MergeRequestIdentifier(repositoryPath, mergeRequestId),
						extraJobParameter,
						projectInfo, triggerClass), webhookActor);
		if (!foundMatchForAnyProject) {
			LOGGER.debug(
					"Did not schedule any MergeRequestUpdateTrigger for webhook event with repositoryHttpUrl \"{}\" and mergeRequestId \"{}\"",
					repositoryHttpUrl,
					mergeRequestId);
		}
	}

	/**
	 * Schedules a {@link MergeRequestUpdateTriggerBase} analysis for all merge requests with the given source commit hash and all Melnevo projects associated with the given repository URL.
	 *
	 * @param repositoryHttpUrl - The repository HTTP url.
	 * @param repositoryPath    - The short repository path for the trigger.
	 * @param sourceCommitHash  - The source commit hash of the merge request.
	 * @param extraJobParameter - Additional information about the job's context (e.g. the commit hash that caused the update trigger to be scheduled).
	 * @param triggerClass      - The {@link MergeRequestUpdateTriggerBase} that is scheduled.
	 */
	protected void scheduleMergeRequestUpdateTriggers(String repositoryHttpUrl, String repositoryPath,
													  String sourceCommitHash, @Nullable String extraJobParameter,
													  Class<? extends MergeRequestUpdateTriggerBase<?, ?, ?>> triggerClass) throws StorageException {
		AtomicBoolean mergeRequestFound = new AtomicBoolean(false);

		boolean foundMatchForAnyProject = runForEachProjectWithRepository(repositoryHttpUrl, (projectInfo,
																							  projectStorageSystem) -> {
			try {
				MergeRequestIndex mergeRequestIndex =
						projectStorageSystem.openProjectIndex(MergeRequestIndex.class, null);
				Optional<MergeRequest> mr = mergeRequestIndex.getMergeRequest(sourceCommitHash);
				if (mr.isEmpty()) {
					LOGGER.debug(
							"Could not find a merge request with source commit hash {} in repository {} in project {}",
							sourceCommitHash, repositoryPath, projectInfo.getPrimaryPublicId());
					return;
				}
				mergeRequestFound.set(true);
				initAndScheduleJobForMergeRequest(mr.get().identifier, extraJobParameter, projectInfo, triggerClass);
			} catch (StorageException e) {
				LOGGER.atError().withThrowable(e)
						.log("Failed to look for merge request with commit {} in repository {} in project {}",
								sourceCommitHash, repositoryPath, projectInfo.getPrimaryPublicId());
			}
		}, null);

		if (!foundMatchForAnyProject) {
			LOGGER.debug(
					"Did not schedule any MergeRequestUpdateTrigger for webhook event with repositoryHttpUrl \"{}\" and commit hash \"{}\" because no Melnevo project could be found for the repository",
					repositoryHttpUrl,
					sourceCommitHash);
		} else if (!mergeRequestFound.get()) {
			LOGGER.debug(
					"Did not schedule any MergeRequestUpdateTrigger for webhook event with repositoryHttpUrl \"{}\" and commit hash \"{}\" because no merge request with this commit" +
							" as HEAD could be found. This is expected when the commit is not the HEAD commit of a merge request or the commit or merge request is not yet analyzed.",
					repositoryHttpUrl,
					sourceCommitHash);
		}
	}

	private void initAndScheduleJobForMergeRequest(MergeRequestIdentifier mergeRequestIdentifier,
												   @Nullable String extraJobParameter, ProjectInfo projectInfo,
												   Class<? extends MergeRequestUpdateTriggerBase<?, ?, ?>> triggerClass) {
		MergeRequestUpdateTriggerBase.JobParameter parameter = new MergeRequestUpdateTriggerBase.JobParameter(
				mergeRequestIdentifier, false, extraJobParameter);
		JobDescriptor job = JobDescriptor.forProject(projectInfo.getInternalId())
				.withPrivilegedTrigger(triggerClass)
				.withSchedulingReason(
						EMergeRequestUpdateTriggerSchedulingReason.WEBHOOK_RECEIVED.format(mergeRequestIdentifier.id()))
				.withParameter(parameter).build();
		try {
			ISchedulerCommunicator.getInstance().scheduleExternalJob(getIndexLayer(), job);
		} catch (StorageException e) {
			LOGGER.error("Failed to run update job for merge request {} in repository {}", mergeRequestIdentifier.id(),
					mergeRequestIdentifier.repositoryPath(), e);
		}
	}


	/**
	 * Records the given source branch in the cross-repository source branch index of the matching connector in all
	 * projects with the given repository. Failures are only logged.
	 */
	protected void updateCrossRepositorySourceBranchIndex(String repositoryName,
														  CrossRepositoryMergeRequestSourceBranch sourceBranch) {
		try {
			runForEachProjectWithRepository(repositoryName, (projectInfo, system) -> {
				try {
					Optional<ConnectorConfiguration> connector =
							MergeRequestUtils.guessConnectorFromProject(getIndexLayer(), projectInfo.getInternalId(),
									repositoryName);
					if (connector.isEmpty()) {
						LOGGER.debug(
								"Could not find matching connector for repository '{}' in project '{}'. Skipping " +
										"cross-repository source branch index update.",
								repositoryName,
								projectInfo.getPrimaryPublicId());
						return;
					}
					String indexName =
							CrossRepositoryMergeRequestSourceBranchesIndex.createIndexName(connector.get().getIdentifier());
					CrossRepositoryMergeRequestSourceBranchesIndex index =
							getIndexLayer().openProjectIndex(projectInfo.getInternalId(),
									CrossRepositoryMergeRequestSourceBranchesIndex.class, indexName,
									null);
					index.computeWithLock(access -> access.updateBranch(sourceBranch));
					LOGGER.debug(
							"Updated cross-repository source branch index for MR {} in repository '{}' in project '{}'.",
							sourceBranch.mergeRequestId(), repositoryName, projectInfo.getPrimaryPublicId());
				} catch (StorageException e1) {
					LOGGER.atError().withThrowable(e1)
							.log("Failed to update cross-repository source branch index for MR {} in repository '{}' in " +
											"project '{}'.", sourceBranch.mergeRequestId(), repositoryName,
									projectInfo.getPrimaryPublicId());
				}
			}, null);
		} catch (StorageException e) {
			LOGGER.atError().withThrowable(e)
					.log("Failed to update cross-repository source branch index for MR {} in repository '{}'. The " +
							"MergeRequestUpdateTrigger will update it later.", sourceBranch.mergeRequestId(),
							repositoryName);
		}
	}

	/**
	 * Deletes the merge request with the given identifier from the merge request index of all projects with its
	 * repository.
	 */
	protected void deleteMergeRequestsFromIndex(MergeRequestIdentifier identifier) throws StorageException {
		boolean foundMatchForAnyProject = runForEachProjectWithRepository(identifier.repositoryPath(),
				(info, projectStorageSystem) -> {
					try {
						MergeRequestIndex mergeRequestIndex =
								projectStorageSystem.openProjectIndex(MergeRequestIndex.class, null);
						mergeRequestIndex.removeMergeRequest(identifier);
					} catch (StorageException e) {
						LOGGER.atError().withThrowable(e)
								.log("Failed to delete merge request {} from {}", identifier.id(),
										identifier.repositoryPath());
					}
				}, null);
		if (!foundMatchForAnyProject) {
			LOGGER.debug("Did not delete any MergeRequest with MergeRequestIdentifier \"{}\"", identifier);
		}
	}

	/**
	 * Runs the given consumer for all projects that contain a {@link RepositoryChangeSynchronizerBase} for the given repository HTTP URL.
	 *
	 * @return {@code true} if a project was found for the repository.
	 */
	@SuppressWarnings("SameParameterValue")
	protected boolean runForEachProjectWithRepository(String repositoryHttpUrl,
													  BiConsumer<ProjectInfo, ProjectStorageSystem> projectAndProjectStorageSystemConsumer,
													  @Nullable String webhookActor) throws StorageException {
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);

		boolean foundForAnyProject = false;
		for (ProjectInfo projectInfo : projectIndex.getAllProjectInfos()) {
			if (projectInfo.isDeletingOrReanalyzing()) {
				continue;
			}
			try {
				if (hookWasCalledByMelnevo(projectInfo, webhookActor)) {
					continue;
				}
				ProjectStorageSystem projectStorageSystem = getProjectStorageSystem(projectInfo);
				if (hasGitManagementPlatformChangeSynchronizer(projectInfo, projectStorageSystem, repositoryHttpUrl)) {
					foundForAnyProject = true;
					projectAndProjectStorageSystemConsumer.accept(projectInfo, projectStorageSystem);
				}
			} catch (StorageException e) {
				LOGGER.atError().withThrowable(e).log(
						"Failed to handle webhook event for repository \"{}\" in project \"{}\". Continuing " +
								"with the remaining projects.", repositoryHttpUrl, projectInfo.getPrimaryPublicId());
			}
		}
		return foundForAnyProject;
	}

	/**
	 * If the platform provides information about the webhook calling user, we can use this method to check if the
	 * {@link MergeRequestUpdateTriggerBase} should actually be run.
	 */
	private boolean hookWasCalledByMelnevo(ProjectInfo projectInfo, @Nullable String webhookActor) throws StorageException {
		ERepositoryConnector repositoryConnectorType = getRepositoryConnectorType();
		if (repositoryConnectorType != null && webhookActor != null) {
			List<ConnectorConfiguration> relevantVotingConnectors =
					ConnectorUtils.getRepositoryConnectors(getProjectStorageSystem(projectInfo).openProjectIndex(MetaIndex.class, null), repositoryConnectorType);
			for (ConnectorConfiguration connector : relevantVotingConnectors) {
				if (isConfiguredWithHookCallingUser(connector, webhookActor)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the {@link ERepositoryConnector} used to index this {@link GitManagementPlatformWebhookServiceBase}. It is needed if we want to support the webhook calling user
	 * feature. If the platform provides information about the webhook calling user, we can return the
	 * {@link ERepositoryConnector} value used by the {@link MergeRequestUpdateTriggerBase} here so that we can
	 * check if we should actually process the webhook.
	 */
	protected ERepositoryConnector getRepositoryConnectorType() {
		return null;
	}

	/**
	 * Checks if the option 'Ignore webhooks from configured user' is set, and if the configured user is the same as the one calling the webhook. If so,
	 * then it means the webhook has been triggered by Melnevo itself, and we don't have to run the {@link MergeRequestUpdateTriggerBase}.
	 */
	private boolean isConfiguredWithHookCallingUser(ConnectorConfiguration loadedConnector,
													@NonNull String webhookActor) throws StorageException {
		if (!Boolean.parseBoolean(
				loadedConnector.getOptionValue("Ignore webhooks from configured user"))) {
			return false;
		}
		ExternalAccount credentials = getExternalAccountForConnector(loadedConnector);

		if (StringUtils.isEmpty(credentials.username)) {
			return false;
		}
		return credentials.username.equals(webhookActor);
	}

	private boolean hasGitManagementPlatformChangeSynchronizer(ProjectInfo projectInfo,
															   ProjectStorageSystem projectStorageSystem,
															   String repositoryHttpUrl) throws StorageException {
		RepositoryToTriggerMappingIndex mappingIndex =
				projectStorageSystem.openProjectIndex(RepositoryToTriggerMappingIndex.class, null);
		TriggerIndex triggerIndex = projectStorageSystem.openProjectIndex(TriggerIndex.class, null);
		List<TriggerId<? extends ChangeSynchronizerAnalysisStep>> triggerIdsForURL =
				new ArrayList<>(mappingIndex.getTriggerIdsForURL(repositoryHttpUrl));
		List<@Nullable TriggerDescription> triggerDescriptions = triggerIndex.getTriggers(triggerIdsForURL);

		LOGGER.debug("Reading stored descriptions for triggers \"{}\" in mapped to URL \"{}\" in project \"{}\": {}",
				triggerIdsForURL, repositoryHttpUrl, projectInfo.getPrimaryPublicId(), triggerDescriptions);
		logUnresolvedTriggerIds(projectInfo, repositoryHttpUrl, triggerIdsForURL, triggerDescriptions);

		return triggerDescriptions.stream()
				.filter(Objects::nonNull)
				.map(TriggerDescription::getTriggerId)
				.map(TriggerId::getStepClass)
				.anyMatch(changeSynchronizerClass::equals);
	}

	/**
	 * Logs a warning for the trigger IDs that are explicitly mapped to the given repository URL, but were not configured for the project (i.e. no {@link TriggerDescription} exists).
	 * This usually happens when the project could not be fully configured, for example because one of its connectors or its parent project could not be resolved;
	 * therefore, those triggers are silently skipped by this service. The warning makes the hint explicit so that the missing webhook notifications can be related
	 * to a configuration problem of the project.
	 */
	private static void logUnresolvedTriggerIds(ProjectInfo projectInfo, String repositoryHttpUrl,
												List<TriggerId<? extends ChangeSynchronizerAnalysisStep>> triggerIds,
												List<@Nullable TriggerDescription> triggerDescriptions) {
		List<TriggerId<? extends ChangeSynchronizerAnalysisStep>> unresolvedTriggerIds = new ArrayList<>();
		for (int i = 0; i < triggerIds.size(); i++) {
			if (triggerDescriptions.get(i) == null) {
				unresolvedTriggerIds.add(triggerIds.get(i));
			}
		}
		if (unresolvedTriggerIds.isEmpty()) {
			return;
		}
		LOGGER.warn("The triggers {} are mapped to URL \"{}\" in project \"{}\", but are not configured for that " +
						"project. The webhook event is ignored for these triggers. This usually means that the project " +
						"could not be fully configured, for example because one of its connectors or its parent " +
						"project could not be resolved.",
				unresolvedTriggerIds, repositoryHttpUrl, projectInfo.getPrimaryPublicId());
	}

	private ExternalAccount getExternalAccountForConnector(ConnectorConfiguration loadedConnector) throws StorageException {
		String accountIdentifier = loadedConnector.getOptionValue("Account");
		if (accountIdentifier == null) {
			throw new StorageException("Could not find external accounts for connector with id: "
					+ loadedConnector.getIdentifier() + ". This should never happen.");
		}
		return openGlobalIndex(ExternalAccountIndex.class).getExternalAccount(accountIdentifier)
				.orElseThrow(() -> new StorageException("Could not find external credentials with account identifier " +
						accountIdentifier + ". This should never happen."));
	}

	/**
	 * Updates the webhook health monitoring index and the webhook event index with infos from the webhook event
	 */
	protected void updateWebhookIndices(String uuid, String event, PlatformRepositoryIdentifier repositoryIdentifier,
											  @Language("JSON") String payload) throws StorageException {
		WebhookEvent receivedEvent = new WebhookEvent(uuid, event, getWebhookEventType(event),
				Instant.now().toEpochMilli(), repositoryIdentifier.asRepositoryPath(), payload);

		updateWebhookHealthMonitoringIndex(receivedEvent);
		updateWebhookEventIndex(receivedEvent);
	}

	/**
	 * Updates the webhook health monitoring index based on the given webhook event via
	 * {@link WebhookHealthMonitoringIndex#recordWebhookEvent(WebhookEvent)}.
	 */
	private void updateWebhookHealthMonitoringIndex(WebhookEvent event) throws StorageException {
		updateWebhookIndex(event, WebhookHealthMonitoringIndex.class,
				WebhookHealthMonitoringIndex::recordWebhookEvent);
	}

	/**
	 * Updates the webhook event index based on the given webhook event via
	 * {@link WebhookEventIndex#addWebhookEvent(WebhookEvent)}.
	 */
	private void updateWebhookEventIndex(WebhookEvent event) throws StorageException {
		updateWebhookIndex(event, WebhookEventIndex.class, WebhookEventIndex::addWebhookEvent);
	}

	/**
	 * Update an unmapped webhook event index based on the given webhook event
	 */
	protected void updateUnmappedWebhookEventIndex(WebhookEvent event) throws StorageException {
		UnmappedWebhookEventIndex unmappedWebhookEventIndex = openGlobalIndex(UnmappedWebhookEventIndex.class);
		unmappedWebhookEventIndex.addUnmappedWebhookEvent(event);
	}

	/**
	 * Runs the given operation on the given index of all projects with the event's repository, or records the event
	 * as unmapped if there is no such project. Does nothing if webhook health data should not be recorded.
	 */
	private <T extends IProjectIndex> void updateWebhookIndex(WebhookEvent event, Class<T> indexClass,
															  WebhookIndexOperation<T> indexOperation)
			throws StorageException {

		ServerOptionIndex serverOptionIndex = openGlobalIndex(ServerOptionIndex.class);

		if (!WebhookHealthMonitoringUtils.shouldRecordWebhookHealthData(serverOptionIndex)) {
			LOGGER.debug(
					"Shadow mode is enabled and webhook health monitoring feature toggle is disabled. Skipping " +
							"webhook index update for webhook with action '{}' for repository '{}'",
					event::action,
					event::repositoryPath);
			return;
		}

		boolean foundMatchForAnyProject = runForEachProjectWithRepository(
				event.repositoryPath(),
				(info, projectStorageSystem) -> {
					try {
						T index = projectStorageSystem.openProjectIndex(indexClass, null);
						indexOperation.execute(index, event);
					} catch (StorageException e) {
						LOGGER.error(
								"Failed to store webhook action '{}' for repository '{}'",
								event::action,
								event::repositoryPath);
					}
				},
				null);

		if (!foundMatchForAnyProject) {
			updateUnmappedWebhookEventIndex(event);

			LOGGER.debug(
					"Could not find any projects matching the received webhook action: '{}' for repository {}",
					event::action,
					event::repositoryPath);
		}
	}

	protected abstract ECcpWebhookEventType getWebhookEventType(String event);

	/**
	 * Strategy interface to configure the index access to the webhook health monitoring index and the webhook event index.
	 *
	 * @param <I> Type of the index to operate on. This allows to reuse the methods above
	 *            for different index types. This enables to use one call organisation for all webhook health monitoring indices.
	 *            In our case this allows to use {@link WebhookIndexOperation} for specific webhook handling related logic with data in two different indices.
	 */
	protected interface WebhookIndexOperation<I> {

		/**
		 * Performs the dedicated operations on the given index instance
		 */
		void execute(I index, WebhookEvent event) throws StorageException;
	}
}
