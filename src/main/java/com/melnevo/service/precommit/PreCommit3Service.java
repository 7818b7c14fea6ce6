package com.melnevo.service.precommit;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.repository.PreCommitUtils;
import org.solmerio.engine.index.run.progress.BranchAnalysisStateIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PreCommit3Result;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.CodeUniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPath;

import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.index.external.update.EExternalUploadType;
import com.melnevo.index.findings.calculation.CodeFindingsRetriever;
import com.melnevo.index.precommit.ActivePreCommitRequestsIndex;
import com.melnevo.index.precommit.PreCommitLimitsOption;
import com.melnevo.index.precommit.PreCommitRequest;
import com.melnevo.index.precommit.PreCommitUploadData;
import com.melnevo.index.precommit.PrecommitStatisticsIndex;
import com.melnevo.index.precommit.PrecommitStatisticsIndex.EPrecommitTaskTerminationReason;
import com.melnevo.index.precommit.RepositoryConnectorShallowConfig;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.repository.base.RepositoryConnectorDescriptorBase;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.precommit.filters.PreCommitUploadDataFilteringChain;

import io.swagger.v3.oas.annotations.Operation;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

/**
 * Pre-commit analysis (3.0) of a developer's uncommitted changes: the upload passes the server's pre-commit filters and
 * is staged as request on the user's pre-commit branch, based on the latest commit of the given branch; the answer is
 * a token with which the findings of the uploaded files are fetched once the branch's analysis has reached the
 * request.
 */
@Path("api/projects/{project}/pre-commit3")
public class PreCommit3Service extends ApiBase {

	/** Filters and stages the uploaded changes for analysis; answers with the token or the filters' error. */
	@PUT
	@Operation(summary = "Request a pre-commit analysis", description = "Uploads changed files for a pre-commit analysis on the given branch (default: the default branch) and returns a token to poll the findings with.", tags = {
			"Pre-Commit" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public PreCommit3Result requestPreCommitAnalysis(@QueryParam("branch") @Nullable String branch,
			PreCommitUploadData uploadData) throws StorageException, ProjectConfigurationException {
		return stage(branch == null ? UnresolvedCommitDescriptor.DEFAULT_HEAD
				: UnresolvedCommitDescriptor.latestOnBranch(branch), uploadData);
	}

	/**
	 * Returns the findings of the uploaded files once the analysis of the request of the token is done, else the token
	 * again; an error if the request is gone (no eligible base commit, or the pre-commit branch was purged).
	 */
	@GET
	@Path("results/{token}")
	@Operation(summary = "Get the results of a pre-commit analysis", description = "Returns the findings of a pre-commit analysis, or the token while it is still running.", tags = {
			"Pre-Commit" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public PreCommit3Result getPreCommitResults(@PathParam("token") String token) throws StorageException {
		CommitDescriptor commit = parseToken(token);
		PrecommitStatisticsIndex statisticsIndex = openGlobalIndex(PrecommitStatisticsIndex.class);
		statisticsIndex.logPollingEvent(getInternalProjectId(), token, getUser());
		Optional<PreCommitRequest> request = openProjectIndex(ActivePreCommitRequestsIndex.class, null)
				.getRequest(commit);
		if (request.isEmpty()) {
			statisticsIndex.terminateTask(getInternalProjectId(), token, getUser(),
					EPrecommitTaskTerminationReason.PRECOMMIT_BRANCH_PURGED);
			return new PreCommit3Result(null, "The pre-commit request is no longer available: no analysed commit "
					+ "of its branch was found to base it on, or the pre-commit branch was purged.", null);
		}
		if (!openProjectIndex(BranchAnalysisStateIndex.class, null)
				.isCommitProcessed(new UnresolvedCommitDescriptor(commit))) {
			return new PreCommit3Result(token, null, null);
		}
		CodeFindingsRetriever findingsRetriever = new CodeFindingsRetriever(getProjectStorageSystem());
		List<TrackedFinding> findings = new ArrayList<>();
		for (String path : request.get().getModifiedPaths()) {
			findings.addAll(findingsRetriever.getFindings(UniformPath.parse(path), commit));
		}
		statisticsIndex.terminateTask(getInternalProjectId(), token, getUser(),
				EPrecommitTaskTerminationReason.SUCCESSFUL_TERMINATION);
		return new PreCommit3Result(null, null, findings);
	}

	/**
	 * Runs the upload through the server's pre-commit filters and stages the retained changes as the user's pre-commit
	 * request on the given base commit, scheduling the project's pre-commit change retriever. Answers with the token of
	 * the request, or with the filters' errors if they retained nothing.
	 */
	/* package */ PreCommit3Result stage(UnresolvedCommitDescriptor baseCommit, PreCommitUploadData uploadData)
			throws StorageException, ProjectConfigurationException {
		ActivePreCommitRequestsIndex requestsIndex = openProjectIndex(ActivePreCommitRequestsIndex.class, null);
		CommitDescriptor commit = new CommitDescriptor(
				PreCommitUtils.createPrecommitBranchName(getUser().getUsername()), System.currentTimeMillis());
		Map<CodeUniformPath, @Nullable String> changes = new HashMap<>();
		uploadData.getUniformPathToContentMap().forEach((path, content) -> changes.put(toCodePath(path), content));
		uploadData.getDeletedUniformPaths().forEach(path -> changes.put(toCodePath(path), null));

		ProjectConfiguration configuration = ProjectConfigurationUtils.getProjectConfiguration(getProjectStorageSystem());
		PreCommitUploadDataFilteringChain filters = PreCommitUploadDataFilteringChain.defaultFilterChain(
				getLastUpload(requestsIndex, commit.getBranchName()), Instant.ofEpochMilli(commit.getTimestamp()),
				ServerOptionRegistry.getInstance().getServerOption(PreCommitLimitsOption.OPTION_ID,
						PreCommitLimitsOption.class, openGlobalIndex(ServerOptionIndex.class)),
				getConnectorConfigs(configuration), configuration.getConfiguredLanguages());
		Map<CodeUniformPath, @Nullable String> retained = filters.filter(changes);
		if (retained.isEmpty() && !changes.isEmpty()) {
			return new PreCommit3Result(null, filters.getAccumulatedErrors().stream()
					.map(error -> error.message).collect(Collectors.joining("\n")), null);
		}

		Map<String, @Nullable String> retainedChanges = new HashMap<>();
		retained.forEach((path, content) -> retainedChanges.put(path.toString(), content));
		PreCommitRequest request = new PreCommitRequest(retainedChanges, getRevisionHints(resolveExact(baseCommit)),
				false);
		requestsIndex.addRequest(commit, request);
		String token = String.valueOf(commit.getTimestamp());
		openGlobalIndex(PrecommitStatisticsIndex.class).storeNewTask(getInternalProjectId(),
				serviceInfo.getPrimaryPublicId(), token, getUser(), request, commit.getBranchName());
		ISchedulerCommunicator.getInstance().scheduleExternallyStartedTrigger(getIndexLayer(), getInternalProjectId(),
				EExternalUploadType.PRE_COMMIT.getChangeRetriever().getFullName());
		return new PreCommit3Result(token, null, null);
	}

	/** Returns the commit of the user's pre-commit request of the given token. */
	private CommitDescriptor parseToken(String token) {
		try {
			return new CommitDescriptor(PreCommitUtils.createPrecommitBranchName(getUser().getUsername()),
					Long.parseLong(token));
		} catch (NumberFormatException e) {
			throw new NotFoundException("Unknown pre-commit token " + token);
		}
	}

	/** Returns the time of the user's last staged pre-commit request (the epoch if there is none). */
	private static Instant getLastUpload(ActivePreCommitRequestsIndex requestsIndex, String preCommitBranch)
			throws StorageException {
		return requestsIndex.getPreCommitCommits().stream()
				.filter(commit -> commit.getBranchName().equals(preCommitBranch))
				.map(commit -> Instant.ofEpochMilli(commit.getTimestamp())).max(Instant::compareTo)
				.orElse(Instant.EPOCH);
	}

	/** Returns the revision of the given commit as hint for the base commit of the request (none if unknown). */
	private List<String> getRevisionHints(CommitDescriptor baseCommit) throws StorageException {
		RepositoryLogEntryAggregate entry = openProjectIndex(RepositoryLogIndex.class, null).getEntry(baseCommit);
		if (entry == null) {
			return List.of();
		}
		return List.of(entry.getRevision());
	}

	/** Returns the parts of the configuration of the project's repository connectors that the filters need. */
	private List<RepositoryConnectorShallowConfig> getConnectorConfigs(ProjectConfiguration configuration)
			throws StorageException, ProjectConfigurationException {
		ConfigurationInitializationContext context = new ConfigurationInitializationContext(getIndexLayer(),
				openGlobalIndex(ExternalAccountIndex.class));
		boolean severalConnectors = RepositoryConnectorDescriptorBase
				.hasMultipleNonArtifactStoreRepositoryConnectors(configuration.getConnectors());
		List<RepositoryConnectorShallowConfig> connectorConfigs = new ArrayList<>();
		for (ConnectorConfiguration connector : configuration.getConnectors()) {
			if (connector.isRepositoryConnector() && ConnectorUtils.loadConnector(connector, context,
					configuration.getInternalId()) instanceof RepositoryConnectorDescriptorBase descriptor) {
				connectorConfigs.add(new RepositoryConnectorShallowConfig(descriptor.sourceLibraryConnector,
						descriptor.getRepositoryType(), descriptor.prependConnectorIdentifier.isEnabled(severalConnectors)
								? descriptor.getConnectorIdentifier()
								: null,
						descriptor.codeIncludePatterns, descriptor.codeExcludePatterns,
						descriptor.getContentExcludePatterns()));
			}
		}
		return connectorConfigs;
	}

	private static CodeUniformPath toCodePath(String path) {
		return (CodeUniformPath) UniformPath.parse(UniformPath.EType.CODE, path);
	}
}
