/*
 * Finds which GitHub App installation can reach a named repository, and from it derives the app's
 * description, an app client, installation access tokens and the repository's metadata. These are
 * computed lazily through chained memoizing suppliers. The application description needs the
 * installation ID, the app client needs the description, and the repository fetch needs a token
 * and the description. The installation lookup reads the installation index and runs a full index
 * synchronisation when the owner has no installations or none of them lists the repository.
 * Failures are turned into the caller's exception type X through the supplied factory, while
 * storage errors pass through as StorageException.
 */
package com.melnevo.index.repository.git.github;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.authenticate.github.GitHubAppUtils;
import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.client.GitHubAppClient;
import com.melnevo.core.authenticate.github.dto.GitHubRepository;
import com.melnevo.index.repository.git.github.GitHubInstallationIndex;
import com.melnevo.core.authenticate.github.index.GitHubInstallationIndexSynchronizer;
import com.melnevo.core.authenticate.github.index.LongKey;
import com.melnevo.core.authenticate.github.index.OrgOrUserInstallationsKey;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.github.client.GitHubPullRequestClient;
import com.melnevo.index.repository.git.github.client.GitHubRepositoriesClient;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.SupplierWithTwoExceptions;
import org.jspecify.annotations.Nullable;

/**
 * Helper to work with a GitHub repository using the GitHub App
 */
public class GitHubAppBasedRepositoryAccessHelper<X extends Exception> {

    private final String gitHubServerUrl;
    private final String repositoryName;
    private final GitHubInstallationIndex installationIndex;
    private final ServerOptionIndex serverOptionIndex;
    private final AccessTokenIndex accessTokenIndex;
    /**
     * Builds the caller's exception type from a message; every lookup failure in this class is
     * reported through it rather than through a fixed exception class.
     */
    private final Function<String, X> exceptionFactory;

    /**
     * Each value is cached once per helper instance. A memoizer keeps retrying until its supplier
     * succeeds, so a thrown exception leaves the next call free to try again.
     */
    private final MemoizingSupplierWithExceptions<Long> installationId;
    private final MemoizingSupplierWithExceptions<GitHubApplicationDescription> applicationDescription;
    private final MemoizingSupplierWithExceptions<GitHubAppClient> gitHubAppClient;
    private final MemoizingSupplierWithExceptions<GitHubRepository> gitHubRepository;
    private final Logger logger;

    /**
     * Opens the three global indexes from storage and delegates to the main constructor; opening
     * an index may throw StorageException.
     */
    public GitHubAppBasedRepositoryAccessHelper(String gitHubServerUrl, String repositoryName,
                                                GlobalStorageSystem globalStorageSystem,
                                                Function<String, X> exceptionFactory, Logger logger) throws StorageException {
        this(gitHubServerUrl, repositoryName,
                globalStorageSystem.openGlobalIndex(GitHubInstallationIndex.class),
                globalStorageSystem.openGlobalIndex(ServerOptionIndex.class),
                globalStorageSystem.openGlobalIndex(AccessTokenIndex.class),
                exceptionFactory, logger);
    }

    /**
     * Works like the storage-based constructor, but takes the server URL from the connector's
     * "GitHub Server URL" option.
     */
    public static <X extends Exception> GitHubAppBasedRepositoryAccessHelper<X> createRepositoryAccessHelper(
            GlobalStorageSystem globalStorage, ConnectorConfiguration connectorConfiguration, Logger interactionLogger,
            String repositoryName, Function<String, X> exceptionFactory) throws StorageException {
        return new GitHubAppBasedRepositoryAccessHelper<>(connectorConfiguration.getOptionValue("GitHub Server URL"),
                repositoryName, globalStorage.openGlobalIndex(GitHubInstallationIndex.class),
                globalStorage.openGlobalIndex(ServerOptionIndex.class),
                globalStorage.openGlobalIndex(AccessTokenIndex.class), exceptionFactory, interactionLogger);
    }

    public GitHubAppBasedRepositoryAccessHelper(String gitHubServerUrl, String repositoryName,
                                                GitHubInstallationIndex installationIndex,
                                                ServerOptionIndex serverOptionIndex, AccessTokenIndex accessTokenIndex,
                                                Function<String, X> exceptionFactory, Logger logger) {
        this.gitHubServerUrl = gitHubServerUrl;
        this.repositoryName = repositoryName;
        this.installationIndex = installationIndex;
        this.serverOptionIndex = serverOptionIndex;
        this.accessTokenIndex = accessTokenIndex;
        this.exceptionFactory = exceptionFactory;
        this.logger = logger;

        // Only suppliers are wired here; no index read or network call happens until a getter is
        // first used.
        installationId = new MemoizingSupplierWithExceptions<>(this::findInstallationForRepository);
        applicationDescription = new MemoizingSupplierWithExceptions<>(this::retrieveApplicationDescription);
        // The app client depends on the description memoizer, which in turn forces the
        // installation lookup.
        gitHubAppClient = new MemoizingSupplierWithExceptions<>(
                () -> new GitHubAppClient(applicationDescription.get(), accessTokenIndex, logger));
        gitHubRepository = new MemoizingSupplierWithExceptions<>(this::fetchRepository);
    }

    public long getInstallationId() throws X, StorageException {
        return installationId.get();
    }

    public GitHubApplicationDescription getApplicationDescription() throws X, StorageException {
        return applicationDescription.get();
    }

    public GitHubAppClient getAppClient() throws X, StorageException {
        return gitHubAppClient.get();
    }

    public GitHubRepository getGitHubRepository() throws X, StorageException {
        return gitHubRepository.get();
    }

    /**
     * Resolves the app client and installation ID, both cached, and asks the client for a token
     * for that installation. The token itself is not cached by this class.
     */
    public String getInstallationAccessToken() throws X, ServiceCallException, StorageException {
        return getAppClient().getOrCreateInstallationToken(getInstallationId());
    }

    /**
     * Builds a new client on each call, using the cached description and a token requested at that
     * moment.
     */
    public GitHubPullRequestClient createGitHubPullRequestClient()
            throws X, StorageException, ServiceCallException {
        return new GitHubPullRequestClient(applicationDescription.get(), getInstallationAccessToken(), logger);
    }

    public GitHubRepositoriesClient createGitHubRepositoriesClient()
            throws X, StorageException, ServiceCallException {
        return new GitHubRepositoriesClient(applicationDescription.get(), getInstallationAccessToken(), logger);
    }

    /**
     * Only the first call per helper contacts GitHub; later calls reuse the memoized repository.
     */
    public String getRepositoryCloneUrl() throws X, StorageException, ServiceCallException {
        return getGitHubRepository().cloneUrl();
    }

    public String getRepositoryHtmlUrl() throws X, StorageException, ServiceCallException {
        return getGitHubRepository().htmlUrl();
    }

    /**
     * Derives the owner from the repository path, then searches that owner's installations for one
     * whose indexed repository list contains the repository. If the owner has no indexed
     * installations, the index is synchronised before searching. If the search finds nothing and
     * no sync has happened yet, it syncs and searches once more.
     */
    private long findInstallationForRepository() throws X, StorageException {
        String organizationOrUser = PlatformRepositoryIdentifier
                .fromRepositoryPath(repositoryName, exceptionFactory)
                .getOwner();
        OrgOrUserInstallationsKey orgOrUserInstallationsKey = new OrgOrUserInstallationsKey(
                gitHubServerUrl, organizationOrUser);

        Set<Long> installationsForOrganization = installationIndex
                .getInstallationsForOrganization(orgOrUserInstallationsKey);
        // Ensures at most one full synchronisation per lookup.
        boolean performedFullSync = false;
        if (installationsForOrganization.isEmpty()) {
            GitHubInstallationIndexSynchronizer.performFullInstallationIndexSynchronisation(serverOptionIndex,
                    installationIndex, accessTokenIndex, logger);
            performedFullSync = true;
        }

        Long installationId = findInstallationForRepository(orgOrUserInstallationsKey);
        // Example: the index lists installation 7 for the owner, but 7 does not list the
        // repository. Nothing has been synced yet, so one sync runs and the search is repeated
        // once; a second miss ends in the exception below.
        if (installationId == null && !performedFullSync) {
            GitHubInstallationIndexSynchronizer.performFullInstallationIndexSynchronisation(serverOptionIndex,
                    installationIndex, accessTokenIndex, logger);
            installationId = findInstallationForRepository(orgOrUserInstallationsKey);
        }

        if (installationId != null) {
            return installationId;
        }

        throw exceptionFactory.apply(
                "No GitHub app installation for organization or user '%s' and GitHub URL '%s' with access to repository '%s' found. Maybe you need to install the GitHub App first."
                        .formatted(organizationOrUser, gitHubServerUrl, repositoryName));
    }

    /**
     * Returns an installation whose indexed repository set contains the exact repository name, or
     * null if none does. It throws X when the owner has no installations at all, which after a
     * caller-side sync ends the lookup with this more specific message.
     */
    private @Nullable Long findInstallationForRepository(OrgOrUserInstallationsKey orgOrUserInstallationsKey)
            throws StorageException, X {
        Set<Long> installationsForOrganization = installationIndex
                .getInstallationsForOrganization(orgOrUserInstallationsKey);
        if (installationsForOrganization.isEmpty()) {
            throw exceptionFactory.apply(
                    "No GitHub app installation found for organization or user '%s' and GitHub URL '%s'. Maybe you need to install the GitHub App first."
                            .formatted(orgOrUserInstallationsKey.organizationOrUser(),
                                    orgOrUserInstallationsKey.gitHubServerUrl()));
        }
        // If several installations list the repository, the one met first in the set's iteration
        // order wins.
        for (long installationId : installationsForOrganization) {
            Set<String> availableRepositories = installationIndex.getRepositoriesForInstallation(installationId);
            if (availableRepositories.contains(repositoryName)) {
                return installationId;
            }
        }
        return null;
    }

    /**
     * First obtains a repositories client, which needs an installation token, then asks GitHub for
     * the repository. Errors at either step become X with the service message appended.
     */
    private GitHubRepository fetchRepository() throws X, StorageException {
        GitHubRepositoriesClient repositoriesClient;
        try {
            repositoriesClient = createGitHubRepositoriesClient();
        } catch (ServiceCallException e) {
            throw exceptionFactory.apply(
                    "Failed to obtain an installation access token for repository '%s'. The GitHub App may have been uninstalled or its permissions revoked.\n%s"
                            .formatted(repositoryName, e.getMessage()));
        }
        try {
            PlatformRepositoryIdentifier repositoryIdentifier =
                    PlatformRepositoryIdentifier.fromRepositoryPath(repositoryName, exceptionFactory);
            return repositoriesClient.getRepository(repositoryIdentifier);
        } catch (ServiceCallException e) {
            // The token step above has already memoized this, so no second lookup runs.
            long installationId = getInstallationId();
            // A moved (301) or missing (404) repository is dropped from this installation's
            // indexed list. A later lookup then no longer picks this installation for it and falls
            // back to synchronising the index.
            if (e.getStatusCode() == HttpURLConnection.HTTP_MOVED_PERM ||
                    e.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                installationIndex.removeRepositoriesFromInstallation(installationId, List.of(repositoryName));
            }
            throw exceptionFactory.apply(
                    "Failed to access repository '%s' via installation %d. The repository either does not exist or is not accessible by the GitHub app installation.\n%s"
                            .formatted(repositoryName, installationId, e.getMessage()));
        }
    }

    /**
     * Looks up in the index which app owns the resolved installation, then loads that app's
     * configuration for this server URL; throws X if the index has no app for the installation.
     */
    private GitHubApplicationDescription retrieveApplicationDescription() throws X, StorageException {
        Long resolvedInstallationId = installationId.get();
        long appId = installationIndex.getAppId(new LongKey(resolvedInstallationId))
                                      .orElseThrow(() -> exceptionFactory.apply(
                                              "No configured App found on the provided GitHub instance: %s with access to repository '%s' and installation ID '%s'. Maybe you need to install the GitHub App first."
                                              .formatted(gitHubServerUrl, repositoryName, resolvedInstallationId)));
        return GitHubAppUtils
                .loadConfiguredApplication(Long.toString(appId), gitHubServerUrl, serverOptionIndex, exceptionFactory);
    }

    /**
     * Computes a value once and caches it; get is synchronized, so concurrent callers share one
     * computation per memoizer. The supplier is cleared only after it returns, so a failed
     * computation is retried later.
     */
    private class MemoizingSupplierWithExceptions<T> implements SupplierWithTwoExceptions<T, X, StorageException> {
        private T value;
        private @Nullable SupplierWithTwoExceptions<T, X, StorageException> supplier;

        private MemoizingSupplierWithExceptions(SupplierWithTwoExceptions<T, X, StorageException> supplier) {
            this.supplier = supplier;
        }

        @Override
        public synchronized T get() throws X, StorageException {
            // A null supplier marks the value as computed, which also covers a supplier that
            // returned null.
            if (supplier != null) {
                value = supplier.get();
                supplier = null;
            }
            return value;
        }
    }
}
