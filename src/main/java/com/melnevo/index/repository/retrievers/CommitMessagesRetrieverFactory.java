/*
 * Chooses the commit-message preview retriever for a connector configuration. The connector type
 * is read from the configuration itself rather than passed in. Both failure cases end in a JAX-RS
 * BadRequestException: a raw type that maps to no known connector, and a known connector that has
 * no preview support. This differs from the branch factory, which returns empty for types it does
 * not support. As in the other factories, the account supplier is invoked only by the arms whose
 * retriever takes an account.
 */
package com.melnevo.index.repository.retrievers;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.git.GitCommitMessagesRetriever;
import com.melnevo.index.repository.git.azure_devops.AzureDevOpsGitCommitMessagesRetriever;
import com.melnevo.index.repository.git.bitbucket.cloud.retrievers.BitbucketCloudCommitMessagesRetriever;
import com.melnevo.index.repository.git.bitbucket.server.BitbucketServerCommitMessagesRetriever;
import com.melnevo.index.repository.git.gerrit.GerritCommitMessagesRetriever;
import com.melnevo.index.repository.git.github.retrievers.GitHubCommitMessagesRetriever;
import com.melnevo.index.repository.git.gitlab.GitLabCommitMessagesRetriever;
import com.melnevo.index.repository.git.scm_manager.ScmManagerCommitMessagesRetriever;
import com.melnevo.index.repository.sap.abapsystem.repository.AbapCommitMessagesRetriever;
import com.melnevo.index.repository.svn.SvnCommitMessageRetriever;
import com.melnevo.index.repository.tfs.TfsCommitMessagesRetriever;

import jakarta.ws.rs.BadRequestException;

import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.SupplierWithException;

public class CommitMessagesRetrieverFactory {

    /**
     * Returns the appropriate commit messages retriever for the given connector configuration.
     */
    public static ICommitMessagesRetriever getCommitMessagesRetriever(
            ConnectorConfiguration connectorConfiguration,
            GlobalStorageSystem storageSystem,
            SupplierWithException<ExternalAccount, StorageException> accountSupplier
    ) throws ProjectConfigurationException, StorageException, RepositoryException {
        // getRepositoryType is empty when the raw type string maps to no enum constant. The error
        // message then quotes that raw string, because there is no readable name to show.
        ERepositoryConnector connectorType = connectorConfiguration.getRepositoryType()
                .orElseThrow(() -> new BadRequestException(
                        "Unsupported connector: " + connectorConfiguration.getRawType())
                );

        // The switch is exhaustive over the enum, so each connector type either gets a retriever
        // here or lands in the throwing arm at the end.
        return switch (connectorType) {
            case GIT -> new GitCommitMessagesRetriever(connectorConfiguration, storageSystem, accountSupplier.get());
            case GERRIT ->
                    new GerritCommitMessagesRetriever(connectorConfiguration, storageSystem, accountSupplier.get());
            case GITLAB -> new GitLabCommitMessagesRetriever(connectorConfiguration, accountSupplier.get());
            // GitHub, Bitbucket Cloud and ABAP receive the storage system but no account, so the
            // supplier is never called for them.
            case GITHUB -> new GitHubCommitMessagesRetriever(connectorConfiguration, storageSystem);
            case BITBUCKET -> new BitbucketCloudCommitMessagesRetriever(connectorConfiguration, storageSystem);
            case BITBUCKET_SERVER ->
                    new BitbucketServerCommitMessagesRetriever(connectorConfiguration, storageSystem, accountSupplier.get());
            case AZURE_DEVOPS_GIT ->
                    new AzureDevOpsGitCommitMessagesRetriever(connectorConfiguration, storageSystem, accountSupplier.get());
            // TFS and SVN receive only the configuration and the account, with no storage system.
            case TFS -> new TfsCommitMessagesRetriever(connectorConfiguration, accountSupplier.get());
            case SCM_MANAGER ->
                    new ScmManagerCommitMessagesRetriever(connectorConfiguration, storageSystem, accountSupplier.get());
            case SVN -> new SvnCommitMessageRetriever(connectorConfiguration, accountSupplier.get());
            case ABAP_GIT -> new AbapCommitMessagesRetriever(connectorConfiguration, storageSystem);
            // Gitea, Artifactory and S3 have branch retrievers but no commit-message retriever, so
            // previews for them are rejected. The message uses the readable name, for example
            // "...not supported for connector type 'Gitea'." if that is the enum's readable name.
            case FILE_SYSTEM, MULTI_VERSION_FILE_SYSTEM, S3, ARTIFACTORY, GITEA, ARTIFICIAL_MERGE_REQUEST ->
                    throw new BadRequestException(
                            "Commit message preview is not supported for connector type '%s'."
                                    .formatted(connectorType.getReadableName()));
        };
    }
}
