package com.melnevo.index.repository.git.github;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.trigger.MaintenanceTriggerBase;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.index.merge_request.MergeRequestUtils;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.github.client.GitHubPullRequestClient;
import com.melnevo.index.repository.git.github.data.CheckRun;
import com.melnevo.index.repository.git.github.index.GitHubCheckRunIndex;
import com.melnevo.index.repository.git.github.index.GitHubCheckRunInfo;

/**
 * Skips (concludes) the check runs Melnevo posted on GitHub that are still in progress after more than a day, e.g.
 * because their analysis never finished. Scheduled by the {@link GitHubCheckRunCleanupOption}.
 */
public class GitHubCheckRunMaintenanceTrigger extends MaintenanceTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Check runs in progress for at least this long are skipped. */
	private static final Duration MAXIMUM_PENDING_DURATION = Duration.ofDays(1);

	@Override
	public void execute() throws StorageException {
		Instant threshold = Instant.now().minus(MAXIMUM_PENDING_DURATION);
		for (InternalProjectId projectId : indexLayer.openGlobalIndex(ProjectIndex.class).getAllInternalProjectIds()) {
			try {
				closeCheckRunsInProject(indexLayer, projectId, checkRun -> isStartedAfter(checkRun, threshold),
						this::isCanceled);
			} catch (InterruptedException e) {
				LOGGER.info("Cleanup of pending GitHub check runs was canceled.");
				return;
			}
		}
	}

	/** Whether the check run was started after the given time; a run without start time counts as old. */
	private static boolean isStartedAfter(CheckRun checkRun, Instant threshold) {
		return checkRun.startedAt() != null && Instant.parse(checkRun.startedAt()).isAfter(threshold);
	}

	/** Skips all check runs of the project that Melnevo posted and that are still in progress. */
	public static void closeCheckRunsInProject(IndexLayer indexLayer, InternalProjectId projectId)
			throws StorageException, InterruptedException {
		closeCheckRunsInProject(indexLayer, projectId, checkRun -> false, () -> false);
	}

	/**
	 * Skips the check runs of the project that Melnevo posted and that are still in progress, except those for which
	 * {@code keepOpen} holds. Concluded or vanished check runs are removed from the {@link GitHubCheckRunIndex}.
	 *
	 * @throws InterruptedException if {@code isCanceled} reports a cancellation
	 */
	public static void closeCheckRunsInProject(IndexLayer indexLayer, IProjectId projectId, Predicate<CheckRun> keepOpen,
			BooleanSupplier isCanceled) throws StorageException, InterruptedException {
		GitHubCheckRunIndex checkRunIndex = indexLayer.openProjectIndex(projectId, GitHubCheckRunIndex.class, null);
		Map<PlatformRepositoryIdentifier, List<GitHubCheckRunInfo>> checkRunsByRepository = new LinkedHashMap<>();
		for (GitHubCheckRunInfo info : checkRunIndex.readAll()) {
			checkRunsByRepository.computeIfAbsent(info.getRepositoryIdentifier(), key -> new ArrayList<>())
					.add(info);
		}
		GlobalStorageSystem globalStorage = indexLayer.openGlobalStorageSystem();
		for (Map.Entry<PlatformRepositoryIdentifier, List<GitHubCheckRunInfo>> entry : checkRunsByRepository.entrySet()) {
			PlatformRepositoryIdentifier repositoryIdentifier = entry.getKey();
			Optional<GitHubPullRequestClient> client = createClient(indexLayer, globalStorage, projectId,
					repositoryIdentifier);
			if (client.isEmpty()) {
				continue;
			}
			for (GitHubCheckRunInfo info : entry.getValue()) {
				if (isCanceled.getAsBoolean()) {
					throw new InterruptedException("Closing GitHub check runs was canceled.");
				}
				closeCheckRun(checkRunIndex, client.get(), repositoryIdentifier, info, keepOpen);
			}
		}
	}

	private static void closeCheckRun(GitHubCheckRunIndex checkRunIndex, GitHubPullRequestClient client,
			PlatformRepositoryIdentifier repositoryIdentifier, GitHubCheckRunInfo info, Predicate<CheckRun> keepOpen)
			throws StorageException {
		Optional<CheckRun> checkRun = client.getCheckRunById(repositoryIdentifier, info.getCheckRunId());
		if (checkRun.isPresent() && keepOpen.test(checkRun.get())) {
			return;
		}
		if (checkRun.isEmpty() || client.closeCheckRun(checkRun.get(), repositoryIdentifier,
				"Skipped because the analysis did not finish",
				"Melnevo did not conclude this check run in time. A new check run is posted once the merge request is analyzed again.")) {
			checkRunIndex.removeCheckRun(info.getRevision(), repositoryIdentifier, info.getCheckRunType());
		}
	}

	/** Creates a client for the repository from the project's GitHub connector, if there is one. */
	private static Optional<GitHubPullRequestClient> createClient(IndexLayer indexLayer,
			GlobalStorageSystem globalStorage, IProjectId projectId, PlatformRepositoryIdentifier repositoryIdentifier)
			throws StorageException {
		Predicate<ConnectorConfiguration> isGitHubConnector = configuration -> ConnectorUtils
				.tryCreateConnectorDescriptor(configuration)
				.filter(descriptor -> descriptor instanceof GitHubRepositoryConnectorDescriptor).isPresent();
		Optional<ConnectorConfiguration> connector = MergeRequestUtils.guessConnectorFromProject(indexLayer,
				projectId, repositoryIdentifier.asRepositoryPath(), List.of(isGitHubConnector));
		if (connector.isEmpty()) {
			LOGGER.warn("No GitHub connector for repository {} in project {}, its check runs are left open.",
					repositoryIdentifier, projectId);
			return Optional.empty();
		}
		try {
			return Optional.of(GitHubAppBasedRepositoryAccessHelper.createRepositoryAccessHelper(globalStorage,
					connector.get(), LOGGER, repositoryIdentifier.asRepositoryPath(), StorageException::new)
					.createGitHubPullRequestClient());
		} catch (ServiceCallException e) {
			LOGGER.atError().withThrowable(e).log("Could not create a GitHub client for repository {}.",
					repositoryIdentifier);
			return Optional.empty();
		}
	}
}
