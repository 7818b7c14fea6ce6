package com.melnevo.index.merge_request;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.accounts.IExternalAccountProvider;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.index.CommitAssociatedObjectBase;
import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.log.interaction.InteractionLogMessage;
import org.solmerio.engine.index.run.progress.AnalysisState;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.run.progress.BranchAnalysisStateIndex;
import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.findings.calculation.AffectedFilesUtils;
import com.melnevo.index.findings.calculation.TokenElementChurnInfo;
import com.melnevo.index.findings.calculation.TokenElementChurnWithOriginInfo;
import com.melnevo.index.repository.MergeBaseInfo;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import org.solmerio.engine.index.shared.ECommitType;
import org.solmerio.engine.index.shared.EElementHistoryChangeType;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import com.melnevo.index.repository.RepositoryLogFileIndex;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.index.repository.git.cross_repo_merge_requests.CrossRepositoryMergeRequestSourceBranch;
import com.melnevo.index.utils.ExternalUploadUtils;
import com.melnevo.wia.MelnevoIssueId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.RunnableWithException;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Utility class for merge request related behavior
 */
public final class MergeRequestUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String INFO_LOG_CALL_MESSAGE = "Performing call to ";
	private static final String ERROR_DURING_LOG_CALL_MESSAGE = "Could not perform call to ";


	/**
	 * Get all {@link RepositoryLogFileEntry} for a merge request.
	 *
	 * @param mergeBaseInfo the {@link MergeBaseInfo} of the merge request
	 */
	public static List<RepositoryLogFileEntry> determineRepositoryLogFileEntriesInMergeRequest(RepositoryLogIndex repositoryLogIndex,
					RepositoryLogFileIndex repositoryLogFileIndex, MergeBaseInfo mergeBaseInfo) throws StorageException {

		// Only code commits count here, so a merge request whose commits are all coverage uploads
		// yields no file entries.
		List<CommitDescriptor> relevantCommits = determineRelevantCommitsInMergeRequest(repositoryLogIndex, mergeBaseInfo);
		return repositoryLogFileIndex.getEntriesByCommits(relevantCommits);
	}

	/**
	 * Returns the file changes of the log file entries, leaving out those of external uploads (e.g. of analysis
	 * results). A file that the entry deletes counts as deleted, any other as edited.
	 */
	public static List<TokenElementChurnInfo> filterExternalUploadLogFileEntries(
			List<RepositoryLogFileEntry> logFileEntries) {
		return logFileEntries.stream().filter(entry -> entry.getCommitType() != ECommitType.EXTERNAL_ANALYSIS)
				.map(entry -> new TokenElementChurnInfo(entry.getUniformPath().toStringAsMigrationFrontier(),
						entry.isDeleted() ? EElementHistoryChangeType.DELETE : EElementHistoryChangeType.EDIT))
				.toList();
	}

	/**
	 * Returns all relevant code commits of a merge request.
	 * <p>
	 * This includes all {@code relevantCommits} from the {@link MergeBaseInfo}, except test coverage commits.
	 */
	public static @NonNull List<CommitDescriptor> determineRelevantCommitsInMergeRequest(RepositoryLogIndex repositoryLogIndex,
					MergeBaseInfo mergeBaseInfo) throws StorageException {

		List<CommitDescriptor> relevantCommits = mergeBaseInfo.getRelevantCommits();

		// Removes test coverage commits
		List<RepositoryLogEntryAggregate> logEntries = repositoryLogIndex.getEntries(relevantCommits);
		// Null entries are dropped because the log index may return no aggregate for some
		// requested commits; a commit is kept only if one of its connector identifiers passes
		// isCodeCommit.
		return logEntries.stream().filter(Objects::nonNull).filter(log -> log.containsConnectorIdentifier(ExternalUploadUtils::isCodeCommit))
						.map(CommitAssociatedObjectBase::getCommit).collect(Collectors.toList());
	}

	/**
	 * Returns a list of test coverage partitionIds that were updated during the merge request. A test coverage partition was updated
	 * during a merge request when its last uploaded commit is after or equal the last code commit in the merge request.
	 */
	public static List<String> getUpdatedTestCoveragePartitions(ExternalResultsPartitionLastUpdateIndex externalResultsPartitionLastUpdateIndex,
					List<CommitDescriptor> relevantCommits, List<String> allTestCoveragePartitions) throws StorageException {

		// Get last relevant commit in merge request and last update of partitions
		Map<String, CommitDescriptor> partitionToLastUpdateMap = externalResultsPartitionLastUpdateIndex
						.getPartitionToLastUpdateMap(allTestCoveragePartitions);
		// The latest code commit by CommitDescriptor ordering; empty when the merge request has no
		// relevant commits.
		Optional<CommitDescriptor> lastMergeRequestCodeCommit = relevantCommits.stream().max(CommitDescriptor::compareTo);

		// Make a list of partitions that were updated during the merge request
		List<String> updatedPartitions = new ArrayList<>();
		// With no code commit present, no partition counts as updated and the result is empty.
		// Partitions missing from the map are never reported.
		partitionToLastUpdateMap.forEach((partition, lastUpdateCommit) -> {
			if (lastMergeRequestCodeCommit.isPresent()) {
				// Equality counts as updated: a coverage upload at the same commit as the last
				// code commit, e.g. both at timestamp 500, covers that code.
				if (lastUpdateCommit.compareTo(lastMergeRequestCodeCommit.get()) >= 0) {
					updatedPartitions.add(partition);
				}
			}
		});

		return updatedPartitions;
	}

	/**
	 * Executes a service call with the given callback and performs logging around it.
	 *
	 * @param logMessage            a human-readable description of the service call to be included in the error log if exceptions occur
	 * @param targetUri             the Client-Server target URL of the server that the service call is performed with
	 * @param targetMergeRequestId  a unique merge request id that offers an easy to correlate task logs with specific merge requests
	 * @param serviceCallCallback   the callback that performs the service call in the server
	 * @param <T>                   the return type of the service call
	 * @return the return value of the service call, if not exception was thrown.
	 */
	public static <T> T performServiceCallWithLogging(String logMessage, String targetUri, String targetMergeRequestId,
					SupplierWithException<T, Exception> serviceCallCallback) throws ServiceCallException {
		// The info line is written before the call, so a failing call leaves both the attempt and
		// the error in the interaction log.
		LOGGER.info(LoggingUtils.INTERACTION, new InteractionLogMessage(INFO_LOG_CALL_MESSAGE + logMessage, targetUri, targetMergeRequestId));
		try {
			// The callback may throw any Exception; everything, including errors, is caught below
			// so the caller only sees ServiceCallException.
			return serviceCallCallback.get();
		} catch (Throwable e) {
			LOGGER.error(LoggingUtils.INTERACTION, new InteractionLogMessage(ERROR_DURING_LOG_CALL_MESSAGE + logMessage + ": " + e,
							targetUri, targetMergeRequestId), e);
			// Wrapping keeps an existing ServiceCallException as is instead of nesting it inside
			// another one.
			throw asServiceCallException(e);
		}
	}

	/**
	 * Executes a service call with the given callback and performs logging around it.
	 * <p>
	 * Also captures exceptions thrown by the {@code serviceCallCallback}, logs them, and re-throws them as possibly wrapped
	 * {@link ServiceCallException}.
	 */
	public static void performServiceCallWithLogging(String logMessage, String targetUri, String targetMergeRequestId,
					RunnableWithException<Exception> serviceCallCallback) throws ServiceCallException {
		// Same logging contract as the value-returning overload, for callbacks with no result.
		LOGGER.info(LoggingUtils.INTERACTION, new InteractionLogMessage(INFO_LOG_CALL_MESSAGE + logMessage, targetUri, targetMergeRequestId));
		try {
			serviceCallCallback.run();
		} catch (Throwable e) {
			LOGGER.error(LoggingUtils.INTERACTION, new InteractionLogMessage(ERROR_DURING_LOG_CALL_MESSAGE + logMessage + ": " + e,
							targetUri, targetMergeRequestId), e);
			// The original throwable was already logged with its stack trace, so the rethrow adds
			// no second log entry.
			throw asServiceCallException(e);
		}
	}

	/**
	 * Converts the passed {@code throwable} into a {@link ServiceCallException}.
	 */
	private static ServiceCallException asServiceCallException(Throwable throwable) {
		// Returns the same instance so callers can still inspect its original details.
		if (throwable instanceof ServiceCallException) {
			return (ServiceCallException) throwable;
		}

		return new ServiceCallException(throwable);
	}
	/**
	 * Executes a service call with the given callback and performs logging around it.
	 *
	 * @param logMessage           a human-readable description of the service call to be included in the error log if exceptions occur
	 * @param targetUri            the Client-Server target URL of the server that the service call is performed with
	 * @param targetMergeRequestId a unique merge request id that offers an easy to correlate task logs with specific merge requests
	 * @param serviceCallCallback  the callback that performs the service call in the server
	 * @param <T>                  the return type of the service call
	 * @return the return value of the service call, if not exception was thrown.
	 */
	public static <T> T performServiceCallWithLogging(String logMessage, String targetUri, long targetMergeRequestId,
					SupplierWithException<T, Exception> serviceCallCallback) throws ServiceCallException {
		// The numeric id is logged in its decimal string form, e.g. 42 becomes "42", so logs match
		// those of the String overload.
		return performServiceCallWithLogging(logMessage, targetUri, Long.toString(targetMergeRequestId), serviceCallCallback);
	}

	/**
	 * Checks whether the commit that is associated with the latest commit of the merge request is already processed and should be used for
	 * performing live analysis.
	 * <p>
	 * The commit can be used for live analysis if the commit was previously processed by Melnevo and if the analysis state of the
	 * branch is currently still on
	 * LIVE_ANALYSIS.
	 *
	 * @param mergeRequest                 the merge request for which the latest commit is retrieved
	 * @param repositoryRevisionIndex      the {@link RepositoryRevisionIndex}
	 * @param branchAnalysisStateIndex     the {@link BranchAnalysisStateIndex}
	 * @param crossRepositorySourceBranch  the {@link CrossRepositoryMergeRequestSourceBranch} if there is one
	 * @return the latest commit of a merge request, if it can be used for live analysis
	 */
	public static Optional<CommitDescriptor> retrieveMergeRequestHeadCommitIfLive(MergeRequest mergeRequest,
					RepositoryRevisionIndex repositoryRevisionIndex, BranchAnalysisStateIndex branchAnalysisStateIndex,
					@Nullable CrossRepositoryMergeRequestSourceBranch crossRepositorySourceBranch) throws StorageException {

		// Get the first commit in the Melnevo project for a merge request.
		// The source head might have been processed as a commit on the target branch earlier
		Optional<CommitDescriptor> commit = repositoryRevisionIndex.getFirstProcessedCommit(mergeRequest.sourceHead);
		// A source head never processed by the project cannot be live analysed yet.
		if (commit.isEmpty()) {
			LOGGER.debug("No processed commit found for merge request {}. ", mergeRequest.identifier);
			return Optional.empty();
		}
		CommitDescriptor commitDescriptor = commit.get();

		// The first processed occurrence may lie on the target branch, for instance after a
		// fast-forward merge, so its branch must be checked before use.
		if (!isCommitOnCorrectBranch(mergeRequest, crossRepositorySourceBranch, commitDescriptor)) {
			LOGGER.debug("Commit {} is not on the correct branch for merge request {}", commitDescriptor, mergeRequest.identifier);
			return Optional.empty();
		}

		// If the analysis was incremental, then the analysis of the branch will be on the live state
		AnalysisState analysisState = branchAnalysisStateIndex.getAnalysisState(commitDescriptor.getBranchName());
		// A branch that has never been analysed has no state entry.
		if (analysisState == null) {
			LOGGER.debug("Source branch {} of merge request {} has no analyzed commit.", commitDescriptor.getBranchName(),
							mergeRequest.identifier);
			return Optional.empty();
		}

		// Any state other than LIVE_ANALYSIS means the branch is still catching up, so its results
		// would not reflect the head commit.
		if (analysisState.getState() != EAnalysisState.LIVE_ANALYSIS) {
			LOGGER.debug("Analysis state of source branch {} of merge request {} is not LIVE (is: {}).",
							commitDescriptor.getBranchName(), mergeRequest.identifier, analysisState.getState());
			return Optional.empty();
		}

		return commit;
	}

	/**
	 * For same-repository merge requests, checks if the commit is on the source branch of the merge request.
	 * For cross-repository merge requests, checks if the commit is on the associated local tracking branch of the
	 * source branch in the external repository.
	 */
	private static boolean isCommitOnCorrectBranch(MergeRequest mergeRequest, @Nullable CrossRepositoryMergeRequestSourceBranch crossRepositorySourceBranch,
					CommitDescriptor commitDescriptor) {
		// Cross-repository sources are mirrored into a local branch, so the merge request's own
		// source branch name would not match there.
		if (crossRepositorySourceBranch != null) {
			// Checks if the commit is on the associated local tracking branch of the source branch in the external repository
			return commitDescriptor.isOnBranch(crossRepositorySourceBranch.localBranchName());
		}

		return commitDescriptor.isOnBranch(mergeRequest.getSourceBranch());
	}

	/**
	 * Retrieves a list of connector identifiers from the given {@link ProjectStorageSystem} where the repository path or identifier
	 * matches the one of the given
	 * merge request.
	 *
	 * @param projectStorageSystem    the {@link ProjectStorageSystem} which contains all connectors of a project
	 * @param mergeRequestIdentifier       the identifier of the merge request whose repository path is matched
	 * @return a list of matching connector identifiers (if multiple project connectors are
	 * pointing to the same source code repository as the merge request)
	 */
	public static List<String> getMatchingConnectorIdentifiersFromProject(
					ProjectStorageSystem projectStorageSystem,
					MergeRequestIdentifier mergeRequestIdentifier) throws StorageException {
		// The repository path of the identifier is compared against both connector paths and
		// connector identifiers.
		String mergeRequestRepositoryIdentOrName = mergeRequestIdentifier.repositoryPath();

		return getMatchingConnectorIdentifiersForRepositoryIdOrName(projectStorageSystem, mergeRequestRepositoryIdentOrName);
	}

	/**
	 * Returns all connector identifiers whose source code revision repository paths or connector identifiers match the given
	 * mergeRequestRepositoryIdentOrName when compared case-insensitively.
	 */
	private static @NonNull List<String> getMatchingConnectorIdentifiersForRepositoryIdOrName(ProjectStorageSystem projectStorageSystem,
					String mergeRequestRepositoryIdentOrName) throws StorageException {
		// Fails fast with a NullPointerException when the project has no configuration instead of
		// returning an empty list.
		return Objects.requireNonNull(ProjectConfigurationUtils.getProjectConfiguration(projectStorageSystem),
						"Missing project configuration.")
				.getConnectors()
				.stream()
				.filter(connector -> connectorHasRepositoryPathOrId(connector, mergeRequestRepositoryIdentOrName))
				.map(ConnectorConfiguration::getIdentifier)
				.toList();
	}

	/**
	 * Tries to determine the connector configuration from the project which configures the given merge request's teams' repository in
	 * the project configuration.
	 *
	 * @param indexLayer            the {@link IndexLayer} of the current project
	 * @param melnevoProjectId    the {@link IProjectId} of the current project
	 * @param repositoryNameOrId    the identifier of the repository for which to guess the connector
	 * @return an Optional containing the matching connector configuration or an empty optional
	 * if no connector could be found.
	 * @throws StorageException if the indexes cannot be opened
	 */
	public static Optional<ConnectorConfiguration> guessConnectorFromProject(IndexLayer indexLayer,
					IProjectId melnevoProjectId,
					String repositoryNameOrId) throws StorageException {
		// No extra filters, so the first connector matching the name or id is chosen.
		return guessConnectorFromProject(indexLayer, melnevoProjectId, repositoryNameOrId, Collections.emptyList());
	}

	/**
	 * Tries to determine the connector configuration from the project which configures the given merge request's teams' repository in
	 * the project configuration.
	 *
	 * @param indexLayer        the {@link IndexLayer} of the current project
	 * @param melnevoProjectId    the {@link IProjectId} of the current project
	 * @param repositoryNameOrId    the identifier of the repository for which to guess the connector
	 * @return an Optional containing the matching connector configuration or an empty optional
	 * if no connector could be found.
	 * @throws StorageException if the indexes cannot be opened
	 */
	public static Optional<ConnectorConfiguration> guessConnectorFromProject(@NonNull IndexLayer indexLayer,
					IProjectId melnevoProjectId,
					String repositoryNameOrId,
					List<Predicate<ConnectorConfiguration>> additionalFilters) throws StorageException {
		try {
			// Opening the account index may throw StorageException, which is rethrown below with
			// the repository name attached.
			IExternalAccountProvider externalAccountProvider = indexLayer.openGlobalIndex(ExternalAccountIndex.class);
			ConfigurationInitializationContext context = new ConfigurationInitializationContext(
							null, indexLayer, externalAccountProvider, ConfigurationInitializationContext.EInitializationReason.OTHER);
			// A missing configuration raises NullPointerException, not StorageException, so the
			// catch below does not wrap it.
			ProjectConfiguration projectConfiguration =
							Objects.requireNonNull(ProjectConfigurationUtils.getProjectConfiguration(melnevoProjectId, indexLayer),
											"No project configuration exists for project '%s'.".formatted(melnevoProjectId));
			// Only source code repository connectors are considered, and when several match, the
			// first in configuration order wins.
			return ConnectorUtils.getSourceCodeRepositoryConnectors(projectConfiguration, context).stream()
							.filter(connector -> connectorHasRepositoryPathOrId(connector, repositoryNameOrId))
							.filter(additionalFilters.stream().reduce(configuration -> true, Predicate::and))
							.findFirst();
		} catch (StorageException exception) {
			throw new StorageException("Error while opening indexes to get connector for repository name '"
							+ repositoryNameOrId + "'.", exception);
		}

	}

	/**
	 * Checks whether the given connector repository's {@code path} or {@code identifier} in the configuration matches the given {@code
	 * identifier} or {@code path}.
	 *
	 * @param connector            the connector configuration
	 * @param repositoryPathOrId the repository identifier
	 * @return {@code true} if the connector path or identifier matches the given identifier, otherwise {@code false}
	 */
	private static boolean connectorHasRepositoryPathOrId(ConnectorConfiguration connector, String repositoryPathOrId) {
		// The comparison ignores case; an option missing on a connector compares as unequal rather
		// than failing.
		return repositoryPathOrId
						.equalsIgnoreCase(connector.getOptionValue("Repository Path")) ||
						repositoryPathOrId
								.equalsIgnoreCase(connector.getOptionValue("Connector Identifier"));
	}

	/**
	 * Returns a list of code files affected by the merge request represented by the given {@code mergeBase}.
	 *
	 * @param mergeBase                 MergeBaseInfo of the merge request
	 * @param repositoryLogIndex        to get the list of commits of the merge request
	 * @param targetProjectStorageSystem ProjectStorageSystem of the target project
	 */
	public static List<TokenElementChurnWithOriginInfo> getMergeRequestAffectedCodeFiles(MergeBaseInfo mergeBase,
					RepositoryLogIndex repositoryLogIndex,
					ProjectStorageSystem targetProjectStorageSystem) throws StorageException {
		List<CommitDescriptor> relevantCommits = determineRelevantCommitsInMergeRequest(repositoryLogIndex, mergeBase);
		// An early return avoids querying affected files when there are no code commits.
		if (relevantCommits.isEmpty()) {
			return Collections.emptyList();
		}

		return AffectedFilesUtils.getAffectedCodeFiles(targetProjectStorageSystem, relevantCommits);
	}

	/**
	 * Returns a list of linked issues of the given {@code mergeBase}.
	 *
	 * @param mergeBase                 MergeBaseInfo of the merge request
	 * @param repositoryLogIndex        to get the list of commits of the merge request
	 * @param repositoryCommitIssueMappingIndex to get the issues linked to the commits
	 */
	public static List<MelnevoIssueId> getLinkedIssuesForMergeRequest(MergeBaseInfo mergeBase, RepositoryLogIndex repositoryLogIndex,
					RepositoryCommitIssueMappingIndex repositoryCommitIssueMappingIndex) throws StorageException {
		List<CommitDescriptor> relevantCommits = determineRelevantCommitsInMergeRequest(repositoryLogIndex, mergeBase);
		// An early return avoids an index lookup when there are no code commits.
		if (relevantCommits.isEmpty()) {
			return Collections.emptyList();
		}

		// Commits with no issue mapping give null, which is skipped; an issue linked from several
		// commits appears once per commit.
		// The mapping index stores the issues by their internal id ("connectorId|externalId").
		return repositoryCommitIssueMappingIndex.getIssuesForCommits(relevantCommits).stream().filter(Objects::nonNull)
						.flatMap(Collection::stream).map(MelnevoIssueId::fromInternalId).toList();
	}


	/**
	 * Throwing also blocks instantiation through reflection.
	 */
	private MergeRequestUtils() {
		// Private constructor to avoid instantiation of UtilsClass
		throw new UtilsInstantiationNotSupportedException();
	}
}
