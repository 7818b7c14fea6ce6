/*
 * Turns user-supplied revision strings into CommitDescriptor values for one project by trying
 * three sources in order: the repository revision index, the per-project
 * RevisionResolverCacheIndex, and finally the VCS behind each configured repository connector. A
 * hit from the VCS is written back into the cache, so a repeated lookup stops at the second
 * source. Static entry points each build a short-lived instance holding the index layer, the
 * project id and an optional user name, which is used when connectors are loaded. An empty
 * connector id means every configured connector is searched in configuration order, otherwise only
 * the matching one. Git tags take a separate path that asks only Git-based connectors.
 */
package com.melnevo.index.repository;

import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.accounts.IExternalAccountProvider;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.utils.UnresolvedCommitDescriptorUtils;
import com.melnevo.index.repository.RepositoryRevisionIndex.RevisionAndRepository;
import com.melnevo.index.repository.base.RepositoryConnectorDescriptorBase;
import com.melnevo.index.repository.git.GitRepositoryConnectorDescriptorBase;
import com.melnevo.index.repository.git.GitRevisionResolver;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.stream.IStreamWithException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/** Resolves revisions (user-provided strings) to Melnevo commits (CommitDescriptor). */
@NullMarked
public final class RevisionResolver {

	private static final Logger LOGGER = LogManager.getLogger();

	private final IndexLayer indexLayer;
	private final InternalProjectId projectId;
	/**
	 * Passed into the ConfigurationInitializationContext whenever a connector is loaded.
	 * canResolveFromIndex passes null because its path never loads a connector.
	 */
	private final @Nullable String userName;

	private RevisionResolver(IndexLayer indexLayer, InternalProjectId projectId, @Nullable String userName) {
		this.indexLayer = indexLayer;
		this.projectId = projectId;
		this.userName = userName;
	}

	/**
	 * Resolves either the given revision or, if it is empty, the {@link UnresolvedCommitDescriptor} to a Melnevo
	 * {@link CommitDescriptor}.
	 */
	public static CommitDescriptor resolveRevisionOrCommit(UnresolvedCommitDescriptor commit,
			@Nullable String revision, @Nullable String connectorId, String userName, InternalProjectId projectId,
			IndexLayer indexLayer) throws StorageException {
		// A non-empty revision always wins over the commit argument; null and "" both fall through
		// to the else branch. If none of the three sources resolves the revision, a
		// NotFoundException is thrown.
		if (!StringUtils.isEmpty(revision)) {
			return new RevisionResolver(indexLayer, projectId, userName).resolveRevision(revision, connectorId)
					.orElseThrow(() -> createRevisionNotFoundException(revision, connectorId));
		} else {
			// The project storage system is handed over as a supplier rather than opened here.
			CommitDescriptor commitDescriptor = UnresolvedCommitDescriptorUtils.resolve(commit,
					() -> indexLayer.openProjectStorageSystem(projectId));
			if (commitDescriptor.isHeadCommit()) {
				// A HEAD commit is replaced by the current time on the same branch, so that it refers to a fixed
				// point in time instead of a moving HEAD.
				return new CommitDescriptor(commitDescriptor.getBranchName(), DateTimeUtils.millisNow());
			}
			return commitDescriptor;
		}
	}

	/** Resolves the given Git tag into a commit descriptor. */
	public static CommitDescriptor resolveRevisionFromGitTag(String gitTag, @Nullable String connectorId, String userName,
			InternalProjectId projectId, IndexLayer indexLayer) throws StorageException {
		RevisionResolver revisionResolver = new RevisionResolver(indexLayer, projectId, userName);
		// Connectors are filtered the same way as in getConnectorsToSearch, and the first
		// connector in configuration order that yields a commit decides the result. A miss
		// everywhere is reported as BadRequestException, not NotFoundException.
		return IStreamWithException.wrap(revisionResolver.getProjectConfiguration().getConnectors().stream())
				.withException(StorageException.class)
				.filter(connector -> StringUtils.isEmpty(connectorId) || connectorId.equals(connector.getIdentifier()))
				.flatMapStream(connector -> revisionResolver.resolveTagFromConnector(connector, gitTag).stream())
				.findFirst()
				.orElseThrow(() -> new BadRequestException(
						"Git tag '" + gitTag + "' could not be resolved to a commit in any configured Git repository "
								+ "connector."));
	}

	private Optional<CommitDescriptor> resolveTagFromConnector(ConnectorConfiguration connector, String gitTag)
			throws StorageException {
		// A connector that failed to load comes back as null, so the instanceof test below fails
		// and the connector yields nothing.
		ConnectorDescriptorBase descriptor = loadConnector(connector);
		if (descriptor instanceof GitRepositoryConnectorDescriptorBase gitDescriptor) {
			// Non-Git connectors, and Git connectors for which no resolver is available, give an
			// empty result so the caller moves on to the next connector.
			Optional<GitRevisionResolver> gitRevisionResolver = RevisionResolverFactory
					.getGitBasedRevisionResolver(gitDescriptor, projectId, indexLayer);
			if (gitRevisionResolver.isEmpty()) {
				return Optional.empty();
			}
			return gitRevisionResolver.get().resolveTagToCommitDescriptor(gitTag);
		}
		return Optional.empty();
	}

	/**
	 * Resolves the revision to a commit descriptor and the corresponding revision and repository id. Returns an empty
	 * optional if the revision could not be resolved.
	 */
	public static Optional<Pair<CommitDescriptor, RevisionAndRepository>> resolveRevisionAndRepository(
			String revision, @Nullable String connectorId, @Nullable String userName, InternalProjectId projectId,
			IndexLayer indexLayer) throws StorageException {
		// The null that the three-stage chain returns when every stage misses becomes an empty
		// Optional here.
		return Optional.ofNullable(new RevisionResolver(indexLayer, projectId, userName)
				.resolveRevisionToCommit(revision, connectorId));
	}

	/** Returns whether the given revision could be resolved from the index alone without querying the VCS. */
	public static boolean canResolveFromIndex(String revision, @Nullable String connectorId,
			InternalProjectId projectId, IndexLayer indexLayer) throws StorageException {
		// Uses only the first stage. The result is true when the revision is known in exactly one
		// repository, or when the connector id picks one of several.
		return new RevisionResolver(indexLayer, projectId, null)
				.resolveRevisionWithRepositoryRevisionIndex(revision, connectorId) != null;
	}

	/** Finds the timestamp of the given revision in the VCS repositories of the configured connectors. */
	public static Optional<Long> findRevisionTimestamp(String revision, @Nullable String connectorId,
			@Nullable String userName, InternalProjectId projectId, IndexLayer indexLayer) throws StorageException {
		return new RevisionResolver(indexLayer, projectId, userName).findRevisionTimestamp(revision, connectorId);
	}

	/** Creates a NotFoundException for cases when revisions may not be available. */
	public static NotFoundException createRevisionNotFoundException(@Nullable String revision,
			@Nullable String connectorId) {
		String message;
		// isEmpty treats both null and "" as "no connector", matching how getConnectorsToSearch
		// selects connectors.
		if (StringUtils.isEmpty(connectorId)) {
			message = "Revision " + revision
					+ " not found in either Melnevo or any of the available VCS repositories.";
		} else {
			message = "Revision " + revision + " not found in either Melnevo or VCS connector ID '" + connectorId
					+ "'";
		}
		return new NotFoundException(message);
	}

	/**
	 * Resolves an arbitrary user provided revision to a {@link CommitDescriptor}. This might include querying the
	 * VCS server but the results of such queries are cached locally.
	 *
	 * @param connectorId the connector id from which to resolve the revision. If null, all configured connectors are
	 *                    searched for the revision. If a connector id is given, only that connector is queried in the
	 *                    VCS.
	 */
	public Optional<CommitDescriptor> resolveRevision(String revision, @Nullable String connectorId)
			throws StorageException {
		Pair<CommitDescriptor, RevisionAndRepository> commit = resolveRevisionToCommit(revision, connectorId);
		if (commit == null) {
			return Optional.empty();
		}
		return Optional.of(commit.getFirst());
	}

	private @Nullable Pair<CommitDescriptor, RevisionAndRepository> resolveRevisionToCommit(
			String revision, @Nullable String connectorId) throws StorageException {
		// Stages run from cheapest to most expensive. The VCS query comes last, and because its
		// result is cached, a second call for the same revision and connector is answered by the
		// cache stage.
		Pair<CommitDescriptor, RevisionAndRepository> commit = resolveRevisionWithRepositoryRevisionIndex(revision,
				connectorId);
		if (commit == null) {
			commit = resolveRevisionWithCacheIndex(revision, connectorId);
		}
		if (commit == null) {
			commit = resolveRevisionFromRepository(revision, connectorId);
		}
		return commit;
	}

	private @Nullable Pair<CommitDescriptor, RevisionAndRepository> resolveRevisionWithRepositoryRevisionIndex(
			String revision, @Nullable String connectorId) throws StorageException {
		RepositoryRevisionIndex revisionPointIndex = indexLayer.openProjectIndex(projectId,
				RepositoryRevisionIndex.class, null);
		@SuppressWarnings("resource") PairList<CommitDescriptor, RevisionAndRepository> possibleRevisions = revisionPointIndex
				.getKnownRepositoryCommits(revision);
		int numberOfPossibleCommits = possibleRevisions.size();
		// With exactly one known commit it is returned whatever connectorId says. Zero matches, or
		// an ambiguous match without a connector id, return null so the cache and VCS stages get a
		// chance.
		if (numberOfPossibleCommits == 0) {
			LOGGER.warn("Revision {} not found in repository revision index.", revision);
			return null;
		} else if (numberOfPossibleCommits == 1) {
			return possibleRevisions.toList().getFirst();
		} else if (connectorId == null) {
			LOGGER.warn("Commits present in multiple repositories but no connector ID specified for revision '{}': {}",
					revision, possibleRevisions);
			return null;
		} else {
			// Example: revision "abc" known in repositories "frontend" and "backend" with
			// connectorId "backend" returns the backend pair. An id that matches none of them
			// returns null.
			for (Pair<CommitDescriptor, RevisionAndRepository> possibleRevision : possibleRevisions) {
				RevisionAndRepository revisionAndRepository = possibleRevision.getSecond();
				String repositoryIdentifier = revisionAndRepository.repositoryIdentifier();
				if (repositoryIdentifier.equals(connectorId)) {
					return possibleRevision;
				}
			}
			LOGGER.warn("Revision {} not found for connector {}", revision, connectorId);
			return null;
		}
	}

	private @Nullable Pair<CommitDescriptor, RevisionAndRepository> resolveRevisionWithCacheIndex(
			String revision, @Nullable String connectorId) throws StorageException {
		RevisionResolverCacheIndex index = indexLayer.openProjectIndex(projectId, RevisionResolverCacheIndex.class,
				null);
		// With a connector id only that connector's cache entry is consulted, and the returned
		// pair records the requested revision and that connector.
		if (connectorId != null) {
			return index.getCommit(revision, connectorId).map(value -> new Pair<>(value,
					new RevisionAndRepository(revision, connectorId))).orElse(null);
		}
		Map<String, CommitDescriptor> commitDescriptors = index.getCommits(revision);
		// Without a connector id the cache answers only when exactly one connector has an entry
		// for the revision. Zero or several entries return null, and toOnlyElement below then sees
		// a single entry.
		if (commitDescriptors.size() != 1) {
			return null;
		}
		return commitDescriptors.entrySet().stream()
				.map(entry -> new Pair<>(entry.getValue(), new RevisionAndRepository(revision, entry.getKey())))
				.collect(CollectionUtils.toOnlyElement());
	}

	private @Nullable Pair<CommitDescriptor, RevisionAndRepository> resolveRevisionFromRepository(
			String revision, @Nullable String connectorId) throws StorageException {
		if (StringUtils.isEmpty(connectorId)) {
			LOGGER.info("Revision {} not found in Melnevo. Resolving revision from all available VCS repositories.",
					revision);
		} else {
			LOGGER.info("Revision {} not found in Melnevo. Resolving revision from VCS repository identified in "
					+ "Melnevo as {}", revision, connectorId);
		}
		// Connectors are asked in configuration order, and the first one that resolves the
		// revision wins. An unknown connector id gives an empty list, so the method returns null.
		List<ConnectorConfiguration> connectorConfigurations = getConnectorsToSearch(connectorId);
		for (ConnectorConfiguration connectorConfiguration : connectorConfigurations) {
			Optional<IRevisionResolver> revisionResolver = getRevisionResolver(connectorConfiguration);
			// Skips connectors that failed to load, are not repository connectors, or have no
			// resolver.
			if (revisionResolver.isEmpty()) {
				continue;
			}
			CommitDescriptor resolvedCommit = revisionResolver.get().resolveToCommitDescriptor(revision).orElse(null);
			if (resolvedCommit != null) {
				// Stored under revision and connector identifier, which is exactly the key
				// resolveRevisionWithCacheIndex reads back on the next lookup.
				saveResolvedCommitToIndex(revision, connectorConfiguration.getIdentifier(), resolvedCommit);

				LOGGER.info("Revision {} successfully resolved to {}", revision, resolvedCommit);
				return new Pair<>(resolvedCommit,
						new RevisionAndRepository(revision, connectorConfiguration.getIdentifier()));
			}
		}
		return null;
	}

	/**
	 * Searches the same connectors as resolveRevisionFromRepository but asks only for a timestamp.
	 * It neither consults the indexes nor writes to the cache.
	 */
	private Optional<Long> findRevisionTimestamp(String revision, @Nullable String connectorId) throws StorageException {
		List<ConnectorConfiguration> connectorConfigurations = getConnectorsToSearch(connectorId);
		for (ConnectorConfiguration connectorConfiguration : connectorConfigurations) {
			Optional<IRevisionResolver> revisionResolver = getRevisionResolver(connectorConfiguration);
			if (revisionResolver.isEmpty()) {
				continue;
			}
			Optional<Long> revisionTimestamp = revisionResolver.get().findRevisionTimestamp(revision);
			if (revisionTimestamp.isPresent()) {
				LOGGER.info("Revision {} exists in the VCS repository of connector {}.", revision,
						connectorConfiguration.getIdentifier());
				return revisionTimestamp;
			}
		}
		return Optional.empty();
	}

	/**
	 * An empty or null id returns the full configured list. Any other id returns at most the
	 * connectors whose identifier equals it.
	 */
	private List<ConnectorConfiguration> getConnectorsToSearch(@Nullable String connectorId) throws StorageException {
		List<ConnectorConfiguration> connectors = getProjectConfiguration().getConnectors();
		if (StringUtils.isEmpty(connectorId)) {
			return connectors;
		}
		return connectors.stream().filter(config -> connectorId.equals(config.getIdentifier())).toList();
	}

	private Optional<IRevisionResolver> getRevisionResolver(ConnectorConfiguration connectorConfiguration)
			throws StorageException {
		ConnectorDescriptorBase connectorDescriptor = loadConnector(connectorConfiguration);
		if (connectorDescriptor instanceof RepositoryConnectorDescriptorBase repositoryConnector) {
			return RevisionResolverFactory.getRevisionResolver(repositoryConnector, projectId, indexLayer);
		}

		return Optional.empty();
	}

	/**
	 * Returns null instead of throwing when the connector configuration cannot be loaded, logging
	 * only the connector identifier. Exceptions other than ProjectConfigurationException
	 * propagate.
	 */
	private @Nullable ConnectorDescriptorBase loadConnector(ConnectorConfiguration connectorConfiguration)
			throws StorageException {
		try {
			// The context carries the user name and the global ExternalAccountIndex, cast to its
			// provider interface, for loading the connector.
			return ConnectorUtils.loadConnector(connectorConfiguration,
					new ConfigurationInitializationContext(userName, indexLayer,
							(IExternalAccountProvider) indexLayer.openGlobalIndex(ExternalAccountIndex.class),
							ConfigurationInitializationContext.EInitializationReason.OTHER),
					projectId);
		} catch (ProjectConfigurationException e) {
			LOGGER.warn("Failed to load connector {} during revision resolution.",
					connectorConfiguration.getIdentifier());
			return null;
		}
	}

	private void saveResolvedCommitToIndex(String revision, String connectorIdentifier,
			CommitDescriptor commitDescriptor) throws StorageException {
		indexLayer.openProjectIndex(projectId, RevisionResolverCacheIndex.class, null)
				.storeCommit(revision, connectorIdentifier, commitDescriptor);
	}

	private ProjectConfiguration getProjectConfiguration() throws StorageException {
		// A project without a configuration fails fast with a NullPointerException whose message
		// names the project id.
		return Objects.requireNonNull(ProjectConfigurationUtils.getProjectConfiguration(projectId, indexLayer),
				"Project configuration not found in project ID '%s'".formatted(projectId));
	}
}
