/*
 * Resolves revision strings, tags and ref prefixes against one Git repository connector by opening
 * a new GitRepositoryConnection for each call, built from the connector descriptor, the
 * credentials and indexes in the global and project storage. Every public lookup first checks for
 * credentials, then opens the connection in try-with-resources, optionally synchronizes with the
 * remote, and maps a commit to a branch through the connector's GitRepositoryInfoIndex. When that
 * commit-to-branch map has no entry, resolveRevision falls back to running the path-building
 * algorithm and reading the map again. Branch names are renamed with the descriptor's branch
 * transformation. Repository, configuration and missing-element failures are logged and become
 * empty results, while StorageException propagates to the caller.
 */
package com.melnevo.index.repository.git;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.connectors.authentication.CredentialsConnectorModule;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.RepositoryCloneOption;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.core.runtime.impl.rollback.PostponedRollbackIndex;
import com.melnevo.index.repository.IRevisionResolver;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.index.repository.base.RepositoryConnectorBaseParameterStep;
import org.solmerio.engine.index.repository.committree.BranchRenamingCommitTreeFacade;
import com.melnevo.index.repository.git.autogc.PendingGarbageCollectionIndex;
import com.melnevo.index.repository.git.cross_repo_merge_requests.CrossRepositoryMergeRequestSourceBranchesIndex;

import java.nio.file.Path;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.core.cancel.RescheduleRequestedException;
import org.solmerio.engine.core.optional.OptionalWithException;
import org.solmerio.engine.core.pattern.StringTransformation;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.cache.StorageCacheProvider;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.transaction.TransactionalStorageSystem;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;

/**
 * Git repositories can contain other commit objects (from a submodule) within their revision history. Furthermore,
 * commits may not be part of the main connector branches (e.g. when creating a dashboard for a merge request in the
 * editor).
 */
public class GitRevisionResolver implements IRevisionResolver {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Supplies the repository URI, branch patterns, branch transformation, private key id and the
	 * connector identifier that names this connector's project indexes.
	 */
	private final GitRepositoryConnectorDescriptorBase gitConnectorDescriptor;
	private final GlobalStorageSystem globalStorageSystem;
	/**
	 * Backs every project index used here, including the info index, the branch pointer layer and
	 * the indexes handed to each connection.
	 */
	private final ProjectStorageSystem projectStorageSystem;
	private final ExternalAccount credentials;
	private final String repositoryPath;
	/**
	 * Read once from the server options in the constructor, so every connection this instance
	 * creates clones into this same directory.
	 */
	private final Path cloneDirectory;

	/**
	 * Constructor.
	 */
	public GitRevisionResolver(GitRepositoryConnectorDescriptorBase gitConnectorDescriptor, String repositoryPath,
							   InternalProjectId project,
							   ExternalAccount credentials,
							   IndexLayer indexLayer) throws StorageException {
		this.gitConnectorDescriptor = gitConnectorDescriptor;
		globalStorageSystem = indexLayer.openGlobalStorageSystem();
		StorageCacheProvider.StorageSystemCacheProvider storageSystemCacheProvider =
				indexLayer.getStorageSystemCacheProvider(project.toString());
		// Project storage is wrapped in a TransactionalStorageSystem that shares the project's
		// cache provider, with InMemoryStore::new passed as its store factory.
		TransactionalStorageSystem transactionStorageSystem = new TransactionalStorageSystem(
				indexLayer.openProjectStorageSystem(project), storageSystemCacheProvider, InMemoryStore::new);
		projectStorageSystem = new ProjectStorageSystem(transactionStorageSystem, storageSystemCacheProvider);
		this.repositoryPath = repositoryPath;
		this.credentials = credentials;
		// The clone directory comes from the global ServerOptionIndex at construction time and is
		// kept for the lifetime of this resolver.
		cloneDirectory = RepositoryCloneOption.getRepositoryCloneDirectory(
				indexLayer.openGlobalIndex(ServerOptionIndex.class));
	}

	@Override
	public Optional<CommitDescriptor> resolveToCommitDescriptor(
			String revision) throws StorageException {
		// Without credentials no connection is attempted; hasCredentials has already logged the
		// missing account.
		if (!hasCredentials()) {
			return Optional.empty();
		}
		GitRepositoryInfoIndex gitInfoIndex = openGitInfoIndex();
		// The same info index is handed to the connection and to resolveRevision, so labels added
		// by path building are visible to the later lookup.
		try (GitRepositoryConnection connection = getConnection(gitInfoIndex)) {
			// Synchronizing first lets commits pushed since the last fetch be found; a failed
			// synchronization is only logged and resolution continues on the local state.
			synchronizeRepository(connection);
			return resolveRevision(connection, gitInfoIndex, revision, gitConnectorDescriptor.getBranchTransformation());
		} catch (RepositoryException | ProjectConfigurationException | NoSuchElementException e) {
			LOGGER.warn(
					"GitRevisionResolver failed to find revision in this repository connector. This can happen, as we sometimes try to find the revision in _any_ of the configured connectors in a project."
							+ "Tried to find revision '{}' using repository connector '{}'. Tried connecting with credentials '{}'.",
					revision, gitConnectorDescriptor.getConnectorIdentifier(), credentials.accountName);
			return Optional.empty();
		}
	}

	@Override
	public Optional<Long> findRevisionTimestamp(
			String revision) throws StorageException {
		// Only a full hexadecimal object id is accepted, so branch names and abbreviated hashes
		// return empty without opening a connection.
		if (hasCredentials() && ObjectId.isId(revision)) {
			try (GitRepositoryConnection connection = getConnection(openGitInfoIndex())) {
				// The local repository is tried first, and a fetch happens only on a miss, so
				// commits already cloned need no network access.
				Optional<Long> timestamp = GitUtils.getTimestampFromRevision(connection.getRepository(), revision);
				if (timestamp.isPresent()) {
					return timestamp;
				}
				synchronizeRepository(connection);
				return GitUtils.getTimestampFromRevision(connection.getRepository(), revision);
			} catch (RepositoryException | ProjectConfigurationException | NoSuchElementException e) {
				// Logged at debug level because a revision missing from this connector is a normal
				// outcome.
				LOGGER.atDebug().withThrowable(e).log("Revision '{}' not found in repository connector '{}'.", revision,
						gitConnectorDescriptor.getConnectorIdentifier());
			}
		}
		return Optional.empty();
	}

	/**
	 * Uses only the stored commit-to-branch map, with no synchronization or path building, so a
	 * commit without a stored label yields empty even if it exists in the repository.
	 */
	public Optional<CommitDescriptor> resolveLabeledCommit(String revision) throws StorageException {
		if (hasCredentials() && ObjectId.isId(revision)) {
			GitRepositoryInfoIndex gitInfoIndex = openGitInfoIndex();
			// The map is keyed by the full commit name, which the ObjectId.isId check above
			// guarantees the revision is.
			String branchName = gitInfoIndex.getBranchNamesByCommitName().get(revision);
			if (branchName == null) {
				return Optional.empty();
			}
			// The stored branch name is renamed with the descriptor's branch transformation before
			// it goes into the returned descriptor.
			String renamedBranchName =
					gitConnectorDescriptor.getBranchTransformation().applyWithoutMatchingEmptyString(branchName);
			try (GitRepositoryConnection connection = getConnection(gitInfoIndex)) {
				// Empty when the commit is not in the local clone, since no synchronization is
				// done here.
				return GitUtils.getTimestampFromRevision(connection.getRepository(), revision).map(
						timestamp -> new CommitDescriptor(renamedBranchName, timestamp));
			} catch (RepositoryException | ProjectConfigurationException | NoSuchElementException e) {
				LOGGER.atDebug().withThrowable(e).log("Revision '{}' not found in repository connector '{}'.", revision,
						gitConnectorDescriptor.getConnectorIdentifier());
			}
		}
		return Optional.empty();
	}

	/**
	 * Used by the three revision methods; the tag and ref methods test the field directly and
	 * return empty without logging.
	 */
	private boolean hasCredentials() {
		if (credentials != null) {
			return true;
		}

		LOGGER.error(
				"Credentials of account '{}' for GitRevisionResolver for repository '{}' in connector '{}' are missing.",
				CredentialsConnectorModule.getAccountIdentifier(gitConnectorDescriptor).orElse(null), repositoryPath,
				gitConnectorDescriptor.getConnectorIdentifier());
		return false;
	}

	/**
	 * Resolve the given tag to a {@link CommitDescriptor} if present.
	 */
	public Optional<CommitDescriptor> resolveTagToCommitDescriptor(String tagName) throws StorageException {
		// Tags are looked up without synchronizing, so only tags already present in the local
		// clone can be resolved.
		if (credentials == null) {
			return Optional.empty();
		}
		try (GitRepositoryConnection connection = getConnection(openGitInfoIndex())) {
			// orElseThrow raises NoSuchElementException for an unknown tag, which the catch below
			// turns into an empty result after a warning.
			String revision = GitUtils.getTaggedRevision(connection.getRepository(), tagName).orElseThrow();
			// The tagged commit then takes the same path as a plain revision: stored label,
			// otherwise path building, then timestamp.
			return resolveRevision(connection, openGitInfoIndex(), revision, gitConnectorDescriptor.getBranchTransformation());
		} catch (RepositoryException | ProjectConfigurationException | NoSuchElementException e) {
			LOGGER.warn("Could not resolve tag: {} in Git repository at URI: {}", tagName, credentials.uri, e);
			return Optional.empty();
		}
	}

	/**
	 * Extracts all refs that start with the given requestedPrefixes text.
	 *
	 * @param requestedRefs Map from ref name to a regex pattern used to extract the display name of the ref. For
	 *                      example, for a requested ref of "refs/heads", you might want to extract the name of the
	 *                      branches (i.e., "refs/heads/master" is a reference, but you only want to display "master").
	 * @param synchronizeRepository Whether to synchronize the Git repository first to retrieve remotely available refs
	 * @return Pairs of full refs and their display names.
	 */
	public PairList<String, String> getRefsByPrefix(Map<String, Pattern> requestedRefs,
													boolean synchronizeRepository) throws StorageException {
		if (credentials == null) {
			return new PairList<>();
		}
		try (GitRepositoryConnection connection = getConnection(openGitInfoIndex())) {
			// Callers choose whether to fetch first; without it only refs already in the local
			// clone are listed.
			if (synchronizeRepository) {
				synchronizeRepository(connection);
			}
			PairList<String, String> resultRefs = new PairList<>();
			// Refs are appended per requested prefix in the map's iteration order, so a ref
			// matching two prefixes appears once for each.
			for (Map.Entry<String, Pattern> requestedRefsEntry : requestedRefs.entrySet()) {
				connection.getRefsByPrefix(requestedRefsEntry.getKey()).stream()
						.map(ref -> asRefNamePair(ref, requestedRefsEntry)).forEach(resultRefs::add);
			}
			return resultRefs;
		} catch (RepositoryException | ProjectConfigurationException | NoSuchElementException e) {
			LOGGER.warn("Failed to read requested refs from Git repository at URI: {}", credentials.uri, e);
			return new PairList<>();
		}
	}

	private static Pair<String, String> asRefNamePair(Ref ref, Map.Entry<String, Pattern> requestedRefsEntry) {
		// find() matches anywhere in the ref name, and the pattern must define a capturing group
		// 1; for example "refs/heads/(.+)" on "refs/heads/master" yields the display name
		// "master".
		Matcher matcher = requestedRefsEntry.getValue().matcher(ref.getName());
		String displayName = null;
		if (matcher.find()) {
			// If the pattern matches, we use the group(1)
			displayName = matcher.group(1);
		}
		// When the pattern does not match or group 1 captured nothing, the full ref name is used,
		// so a ref such as "refs/tags/v1" under a non-matching pattern displays as "refs/tags/v1".
		if (StringUtils.isEmpty(displayName)) {
			LOGGER.debug("Pattern `{}` for extracting display name failed to extract a display name for ref '{}'.",
					matcher.pattern(), ref.getName());
			displayName = ref.getName();
		}
		return new Pair<>(ref.getName(), displayName);
	}

	/**
	 *
	 * @param revision the revision name, to find the matching branch name
	 * @throws RepositoryException if the operation failed
	 */
	private static Optional<CommitDescriptor> resolveRevision(GitRepositoryConnection connection,
															  GitRepositoryInfoIndex gitInfoIndex, String revision,
															  StringTransformation branchTransformations)
			throws RepositoryException, StorageException, ProjectConfigurationException {
		// Each call gets a new commit tree backed by its own InMemoryStore; the facade applies the
		// branch transformation when renaming the found branch.
		BranchRenamingCommitTreeFacade commitTree =
				new BranchRenamingCommitTreeFacade(branchTransformations, new CommitTreeIndex(new InMemoryStore()));
		// The stored map is consulted first, and path building runs only when the revision has no
		// stored branch.
		return OptionalWithException.ofNullable(gitInfoIndex.getBranchNamesByCommitName().get(revision)).or(() -> {
					return resolveBranchWithBranchLabeler(connection, gitInfoIndex, revision, commitTree);
				})
				.flatMap(branch -> GitUtils.getTimestampFromRevision(connection.getRepository(), revision)
						.map(timestamp -> new CommitDescriptor(commitTree.renameBranch(branch), timestamp)));
	}

	private static Optional<String> resolveBranchWithBranchLabeler(GitRepositoryConnection connection,
																   GitRepositoryInfoIndex gitInfoIndex, String revision,
																   BranchRenamingCommitTreeFacade commitTree)
			throws RepositoryException {
		try {
			// The info index is read again after the path-building run, so a label appears here
			// only if that run added one for the revision.
			connection.runPathBuildingAlgorithmAndPersistResults(commitTree);
			return Optional.ofNullable(gitInfoIndex.getBranchNamesByCommitName().get(revision));
		} catch (StorageException e) {
			// Wrapping storage failures as RepositoryException makes the public callers' catch
			// blocks turn them into empty results instead of propagating them.
			throw new RepositoryException(e);
		}
	}

	private void synchronizeRepository(
			GitRepositoryConnection connection) throws RepositoryException, ProjectConfigurationException {
		// Repositories reached through the FILE protocol are local and are not synchronized.
		EGitProtocol protocol = GitPreviewUtils.getGitProtocol(connection.repository.getLocation());
		if (protocol != EGitProtocol.FILE) {
			try {
				// RescheduleRequestedException is swallowed as well, so a resolution never gets
				// rescheduled because of a failed fetch.
				connection.synchronize();
			} catch (RepositoryException | RescheduleRequestedException e) {
				// just log the problem, but try to continue with current repository state
				LOGGER.warn("Could not synchronize repository before revision resolution (Uri: {}): {}", credentials.uri,
						e.getMessage(), e);
			}
		}
	}

	private GitRepositoryConnection getConnection(GitRepositoryInfoIndex gitInfoIndex)
			throws RepositoryException, ProjectConfigurationException, StorageException {
		ServerOptionIndex serverOptionIndex = globalStorageSystem.openGlobalIndex(ServerOptionIndex.class);
		Optional<GitPrivateKeyOption> keyOption = Optional.empty();
		// The private key option is looked up only when the descriptor names a key id; otherwise a
		// null key goes into the credentials.
		if (gitConnectorDescriptor.getPrivateKeyId() != null) {
			keyOption =
					GitRepositoryConnector.getPrivateKeyOption(serverOptionIndex, gitConnectorDescriptor.getPrivateKeyId());
		}
		GitCredentials gitCredentials =
				new GitCredentials(credentials, GitRepositoryConnector.adjustGitUrlAndConvertToUri(
						gitConnectorDescriptor.getRepositoryUri().toString()), keyOption.orElse(null));
		// The connection uses a cancelable that is never canceled, so its operations run to
		// completion or failure.
		return new GitRepositoryConnection(buildBaseParameters(), buildGitParameters(getIndices(serverOptionIndex, gitInfoIndex)),
				gitCredentials, ICancelable.neverCanceled());
	}

	private RepositoryConnectorBaseParameterStep buildBaseParameters() {
		RepositoryConnectorBaseParameterStep.RepositoryConnectorBaseParameterStepBuilder parameterBuilder =
				RepositoryConnectorBaseParameterStep.builder("temp", gitConnectorDescriptor.getDefaultBranchName())
						.withBranchPattern(gitConnectorDescriptor.branchIncludePatterns,
								gitConnectorDescriptor.branchExcludePatterns)
						.withBranchingEnabled(gitConnectorDescriptor.branchingEnabled)
						.withStartRevision(gitConnectorDescriptor.getStartRevision())
						.withEndRevision(gitConnectorDescriptor.getEndRevision());
		return parameterBuilder.build();
	}

	private GitRepositoryConnectorParameterStep buildGitParameters(GitIndices gitIndices) throws StorageException {
		GitRepositoryConnectorParameterStep.GitRepositoryConnectorBuilder gitRepositoryConnectorBuilder =
				GitRepositoryConnectorParameterStep.builder(gitIndices,
								projectStorageSystem.openBranchingLayer(
										GitBranchPointerIndex.createIndexName(gitConnectorDescriptor.getConnectorIdentifier()),
										GitBranchPointerIndex.class))
						.withImportantBranchPatterns(gitConnectorDescriptor.importantBranchPatterns)
						.withCloneDirectory(cloneDirectory)
						.withIsIncludeSubModules(gitConnectorDescriptor.isIncludeSubModules())
						.withSubModuleRecursionDepth(gitConnectorDescriptor.getSubModuleRecursionDepth())
						.withSshKeyIdentifier(gitConnectorDescriptor.getPrivateKeyId())
						.withUserRequestedRefSpecs(gitConnectorDescriptor.getUserRequestedRefSpecs())
						.withConnectorType(gitConnectorDescriptor.getRepositoryType());
		return gitRepositoryConnectorBuilder.build();
	}

	private GitIndices getIndices(ServerOptionIndex serverOptionIndex,
			GitRepositoryInfoIndex gitInfoIndex)
			throws StorageException {
		// Access tokens and pending garbage collection come from global storage, while rollback,
		// revision and merge-request branch data come from the project's storage.
		return new GitIndices(gitInfoIndex, serverOptionIndex, globalStorageSystem.openGlobalIndex(AccessTokenIndex.class),
				projectStorageSystem.openProjectIndex(PostponedRollbackIndex.class, null),
				projectStorageSystem.openProjectIndex(RepositoryRevisionIndex.class, null),
				globalStorageSystem.openGlobalIndex(PendingGarbageCollectionIndex.class),
				openCrossRepositoryMergeRequestSourceBranchesIndex());
	}

	private GitRepositoryInfoIndex openGitInfoIndex() throws StorageException {
		// The index name is derived from the connector identifier, so each connector of a project
		// keeps its own commit-to-branch map.
		return projectStorageSystem.openProjectIndex(GitRepositoryInfoIndex.class,
				GitRepositoryInfoIndex.createIndexName(gitConnectorDescriptor.getConnectorIdentifier()), null);
	}

	private CrossRepositoryMergeRequestSourceBranchesIndex openCrossRepositoryMergeRequestSourceBranchesIndex()
			throws StorageException {
		return projectStorageSystem.openProjectIndex(CrossRepositoryMergeRequestSourceBranchesIndex.class,
				CrossRepositoryMergeRequestSourceBranchesIndex.createIndexName(
						gitConnectorDescriptor.getConnectorIdentifier()), null);
	}
}
