/*
 * Maps a repository connector type to the branch retriever for it. Each retriever is built from
 * the connector configuration plus the extra context its constructor takes: the external account,
 * the global storage system, the server option index opened from that storage, or the path suffix
 * option. The single public method switches over the connector constants, and the connector types
 * without branch support produce null. That null is wrapped in an empty Optional so callers can
 * tell the two outcomes apart. The two private helpers are called only inside the switch arms that
 * need them.
 */
package com.melnevo.index.repository.retrievers;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.option.server.ServerOptionIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.artifact_store.artifactory.ArtifactoryBranchRetriever;
import com.melnevo.index.repository.artifact_store.s3.S3BranchRetriever;
import com.melnevo.index.repository.filesystem.multiversion.MultiVersionFileSystemBranchRetriever;
import com.melnevo.index.repository.git.GitBranchRetriever;
import com.melnevo.index.repository.git.azure_devops.AzureDevOpsGitBranchRetriever;
import com.melnevo.index.repository.git.bitbucket.cloud.retrievers.BitbucketCloudBranchRetriever;
import com.melnevo.index.repository.git.bitbucket.server.BitbucketServerBranchRetriever;
import com.melnevo.index.repository.git.gerrit.GerritBranchRetriever;
import com.melnevo.index.repository.git.gitea.GiteaBranchRetriever;
import com.melnevo.index.repository.git.github.retrievers.GitHubBranchRetriever;
import com.melnevo.index.repository.git.gitlab.GitLabBranchRetriever;
import com.melnevo.index.repository.git.scm_manager.ScmManagerBranchRetriever;
import com.melnevo.index.repository.sap.abapsystem.repository.AbapBranchRetriever;
import com.melnevo.index.repository.svn.SvnBranchRetriever;
import com.melnevo.index.repository.tfs.TfsBranchRetriever;

import java.util.Optional;

import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NullMarked;

@NullMarked
public class BranchesRetrieverFactory {

    /**
     * @return An {@link Optional} containing the
     * corresponding branch retriever, if available for the given connector type. Returns an empty {@link Optional} if
     * the connector does not support branches.
     */
    public static Optional<IBranchRetriever> getBranchRetriever(
            ConnectorConfiguration connectorConfiguration, ERepositoryConnector repositoryConnector, GlobalStorageSystem storageSystem,
            SupplierWithException<ExternalAccount, StorageException> accountSupplier
    ) throws StorageException, RepositoryException, ProjectConfigurationException {
        IBranchRetriever branchRetriever;
        // A switch expression over the enum without a default must cover every constant, so a new
        // ERepositoryConnector value will not compile until it gets an arm here.
        branchRetriever = switch (repositoryConnector) {
            // The ABAP retriever takes no account, so the account supplier is never invoked for
            // this connector.
            case ABAP_GIT -> new AbapBranchRetriever(connectorConfiguration,
                    openServerOptionIndex(storageSystem));
            // accountSupplier.get() runs only in arms whose constructor takes an account. A
            // StorageException from the supplier therefore surfaces only for those connectors,
            // never for Bitbucket Cloud, GitHub or the multi-version file system.
            case AZURE_DEVOPS_GIT -> new AzureDevOpsGitBranchRetriever(connectorConfiguration, accountSupplier.get(),
                    openServerOptionIndex(storageSystem));
            // Bitbucket Cloud and GitHub receive the whole storage system instead of an account
            // and work out what they need from it themselves.
            case BITBUCKET -> new BitbucketCloudBranchRetriever(storageSystem, connectorConfiguration);
            case BITBUCKET_SERVER -> new BitbucketServerBranchRetriever(connectorConfiguration, accountSupplier.get());
            // Arguments are evaluated left to right, so the account is fetched before the option
            // index is opened. If fetching the account fails, the index is never opened.
            case GERRIT -> new GerritBranchRetriever(
                    connectorConfiguration,
                    accountSupplier.get(),
                    openServerOptionIndex(storageSystem),
                    readPathSuffixOption(
                            connectorConfiguration
                    ));
            // Plain Git takes the same four inputs as Gerrit, including the path suffix, which is
            // an empty string when the option is unset.
            case GIT -> new GitBranchRetriever(
                    connectorConfiguration, accountSupplier.get(),
                    openServerOptionIndex(storageSystem), readPathSuffixOption(connectorConfiguration)
            );
            case GITHUB -> new GitHubBranchRetriever(storageSystem, connectorConfiguration);
            case GITLAB -> new GitLabBranchRetriever(connectorConfiguration, accountSupplier.get());
            case SCM_MANAGER -> new ScmManagerBranchRetriever(connectorConfiguration, accountSupplier.get());
            case GITEA -> new GiteaBranchRetriever(connectorConfiguration, accountSupplier.get());
            case ARTIFACTORY -> new ArtifactoryBranchRetriever(connectorConfiguration, accountSupplier.get());
            case MULTI_VERSION_FILE_SYSTEM -> new MultiVersionFileSystemBranchRetriever(connectorConfiguration);
            case S3 -> new S3BranchRetriever(connectorConfiguration, accountSupplier.get());
            case SVN -> new SvnBranchRetriever(connectorConfiguration, accountSupplier.get());
            case TFS -> new TfsBranchRetriever(
                    connectorConfiguration,
                    accountSupplier.get());
            // These two types yield null, which the next line turns into an empty Optional instead
            // of a retriever.
            case FILE_SYSTEM, ARTIFICIAL_MERGE_REQUEST -> null;
        };
        return Optional.ofNullable(branchRetriever);
    }

    private static String readPathSuffixOption(ConnectorConfiguration connectorConfiguration) {
        // A missing "Path suffix" option becomes an empty string, so the Git and Gerrit retrievers
        // never receive null. The key must match the configured option name exactly.
        return StringUtils.emptyIfNull(connectorConfiguration.getOptionValue("Path suffix"));
    }

    private static ServerOptionIndex openServerOptionIndex(GlobalStorageSystem storageSystem) throws StorageException {
        // The index is opened anew on every call, once for each arm that needs it.
        return storageSystem.openGlobalIndex(ServerOptionIndex.class);
    }
}
