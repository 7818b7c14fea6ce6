/*
 * Builds the files retriever for a connector configuration. The factory holds an IndexLayer, from
 * which it opens on demand the server option index, the global storage system, project
 * configuration and project-level commit tree indexes. getFilesRetriever resolves the connector
 * type first, and then the matching arm pulls in only the dependencies its constructor takes. The
 * optional project id matters only for Artifactory and S3. They load the project configuration
 * with it and, when their timestamp interpretation refers to another connector, open that
 * connector's commit tree index. An unknown raw type raises IllegalArgumentException, and a
 * foreign reference without a project id raises BadRequestException.
 */
package com.melnevo.index.repository.retrievers;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.option.server.ServerOptionIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.artifact_store.artifactory.ArtifactoryFilesRetriever;
import com.melnevo.index.repository.artifact_store.revision_interpretation.ERevisionInterpretationFactory;
import com.melnevo.index.repository.artifact_store.s3.S3FilesRetriever;
import com.melnevo.index.repository.filesystem.FileSystemFilesRetriever;
import com.melnevo.index.repository.filesystem.multiversion.MultiVersionFileSystemFilesRetriever;
import com.melnevo.index.repository.git.GitFilesRetriever;
import com.melnevo.index.repository.git.azure_devops.AzureDevOpsGitFilesRetriever;
import com.melnevo.index.repository.git.bitbucket.cloud.retrievers.BitbucketCloudFilesRetriever;
import com.melnevo.index.repository.git.bitbucket.server.BitbucketServerFilesRetriever;
import com.melnevo.index.repository.git.gerrit.GerritFilesRetriever;
import com.melnevo.index.repository.git.gitea.GiteaFilesRetriever;
import com.melnevo.index.repository.git.github.retrievers.GitHubFilesRetriever;
import com.melnevo.index.repository.git.gitlab.GitLabFilesRetriever;
import com.melnevo.index.repository.git.scm_manager.ScmManagerFilesRetriever;
import com.melnevo.index.repository.sap.abapsystem.repository.AbapFilesRetriever;
import com.melnevo.index.repository.svn.SVNFilesRetriever;
import com.melnevo.index.repository.tfs.TfsFilesRetriever;

import jakarta.ws.rs.BadRequestException;

import java.util.Optional;

import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

@NullMarked
public class FilesRetrieverFactory {

    /**
     * This is the only source of storage for the factory. Every index, the storage system and the
     * project configuration are opened through it at call time.
     */
    private final IndexLayer indexLayer;

    public FilesRetrieverFactory(IndexLayer indexLayer) {
        this.indexLayer = indexLayer;
    }

    /**
     * Create a new {@link IFilesRetriever} based on the given repository connector type.
     * <p>
     * A project id non-null is required for repositories that depend on the configuration of the project to which the
     * connector is assigned.
     *
     * @throws IllegalArgumentException if the connector type is not supported.
     */
    public IFilesRetriever getFilesRetriever(@Nullable IProjectId projectId,
                                             SupplierWithException<ExternalAccount, StorageException> credentials,
                                             ConnectorConfiguration connectorConfiguration)
            throws ProjectConfigurationException, StorageException, RepositoryException {
        // Every enum constant has an arm, so once the type resolves, no connector is refused. The
        // IllegalArgumentException in the Javadoc can only come from getConnectorType.
        return switch (getConnectorType(connectorConfiguration)) {
            // With a null project id, Artifactory receives a null project configuration. It
            // receives a null commit tree index whenever its timestamp interpretation names no
            // foreign connector.
            case ARTIFACTORY -> new ArtifactoryFilesRetriever(loadProjectConfiguration(projectId),
                    connectorConfiguration,
                    credentials.get(), openForeignCommitTreeIndex(projectId, connectorConfiguration));
            case FILE_SYSTEM -> new FileSystemFilesRetriever(openServerOptionIndex(),
                    connectorConfiguration);
            case MULTI_VERSION_FILE_SYSTEM -> new MultiVersionFileSystemFilesRetriever(openServerOptionIndex(),
                    connectorConfiguration);
            // S3 takes the same inputs as Artifactory, in a different order, with the
            // configuration passed first.
            case S3 -> new S3FilesRetriever(connectorConfiguration,
                    loadProjectConfiguration(projectId), credentials.get(),
                    openForeignCommitTreeIndex(projectId, connectorConfiguration));
            case SVN -> new SVNFilesRetriever(connectorConfiguration, credentials.get());
            case TFS -> new TfsFilesRetriever(connectorConfiguration, credentials.get());
            case AZURE_DEVOPS_GIT -> new AzureDevOpsGitFilesRetriever(openServerOptionIndex(),
                    connectorConfiguration, credentials.get());
            // Bitbucket Cloud and GitHub take the global storage system rather than the option
            // index, and take no credentials, so the credentials supplier is never called for
            // them.
            case BITBUCKET -> new BitbucketCloudFilesRetriever(connectorConfiguration,
                    indexLayer.openGlobalStorageSystem());
            case BITBUCKET_SERVER -> new BitbucketServerFilesRetriever(openServerOptionIndex(),
                    connectorConfiguration, credentials.get());
            case GERRIT -> new GerritFilesRetriever(openServerOptionIndex(),
                    connectorConfiguration, credentials.get());
            // Artificial merge request connectors reuse the plain Git retriever with identical
            // inputs.
            case GIT, ARTIFICIAL_MERGE_REQUEST -> new GitFilesRetriever(openServerOptionIndex(),
                    connectorConfiguration, credentials.get());
            case GITHUB -> new GitHubFilesRetriever(indexLayer.openGlobalStorageSystem(), connectorConfiguration);
            case GITLAB -> new GitLabFilesRetriever(openServerOptionIndex(),
                    connectorConfiguration, credentials.get());
            case SCM_MANAGER -> new ScmManagerFilesRetriever(openServerOptionIndex(),
                    connectorConfiguration, credentials.get());
            // ABAP takes no credentials, like the file system arms above.
            case ABAP_GIT -> new AbapFilesRetriever(openServerOptionIndex(),
                    connectorConfiguration);
            case GITEA -> new GiteaFilesRetriever(openServerOptionIndex(),
                    connectorConfiguration, credentials.get());
        };
    }

    /**
     * This is the sole source of IllegalArgumentException. It is raised only when the raw type
     * string matches no ERepositoryConnector constant, and the message quotes that raw string.
     */
    private static ERepositoryConnector getConnectorType(ConnectorConfiguration connectorConfiguration)
            throws IllegalArgumentException {
        return connectorConfiguration.getRepositoryType()
                .orElseThrow(() -> new IllegalArgumentException(
                        "Unsupported connector '%s'.".formatted(connectorConfiguration.getRawType())));
    }

    /**
     * A null project id short-circuits to null, which the Artifactory and S3 constructors receive
     * as-is. No project lookup happens in that case.
     */
    private @Nullable ProjectConfiguration loadProjectConfiguration(@Nullable IProjectId projectId)
            throws StorageException {
        if (projectId == null) {
            return null;
        }
        return ProjectConfigurationUtils.getProjectConfiguration(projectId, indexLayer);
    }

    /**
     * The index is opened on each call, so an arm that needs it opens it independently of any
     * earlier request.
     */
    private ServerOptionIndex openServerOptionIndex() throws StorageException {
        return indexLayer.openGlobalIndex(ServerOptionIndex.class);
    }

    /**
     * Resolution stops at the first check that applies. If the "Timestamp Interpretation" option
     * is absent, the result is null. If the option's value references no connector, the result is
     * null. If it references a connector but there is no project id, a BadRequestException is
     * thrown. Otherwise the referenced connector's commit tree index is opened inside that
     * project.
     */
    private @Nullable CommitTreeIndex openForeignCommitTreeIndex(
            @Nullable IProjectId projectId,
            ConnectorConfiguration connectorConfiguration
    ) throws StorageException, RepositoryException {
        Optional<String> timestampInterpretationOption =
                Optional.ofNullable(connectorConfiguration.getOptionValue("Timestamp Interpretation"));
        if (timestampInterpretationOption.isEmpty()) {
            return null;
        }
        Optional<String> foreignConnectorIdentifier = ERevisionInterpretationFactory
                .getReferencedConnectorId(timestampInterpretationOption.get());
        if (foreignConnectorIdentifier.isEmpty()) {
            return null;
        }
        // The check on the project id comes after the reference lookup. A missing project is
        // therefore an error only when a foreign connector is actually referenced, and an S3 or
        // Artifactory retriever without a project still works otherwise.
        if (projectId == null) {
            throw new BadRequestException(
                    ("Revision interpretation option '%s' requires a project context to resolve revisions from" +
                            " referenced connection '%s'.")
                            .formatted(timestampInterpretationOption.get(), foreignConnectorIdentifier.get())
            );
        }
        // The index name is derived from the referenced connector's identifier. For a reference to
        // connector "a", the index named by getIndexNameForRepository("a") is opened within the
        // given project.
        return indexLayer.openProjectIndex(
                projectId,
                CommitTreeIndex.class,
                CommitTreeIndex.getIndexNameForRepository(foreignConnectorIdentifier.get()),
                null
        );
    }
}
