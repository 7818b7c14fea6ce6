/*
 * Lists the files of an SCM-Manager repository. The clone URI is resolved through the server's
 * REST API, and the listing itself is done by GitPreviewUtils against that URI. The same account,
 * connector configuration and server options are given at construction and used for both steps.
 */
package com.melnevo.index.repository.git.scm_manager;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.option.server.ServerOptionIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.git.GitPreviewUtils;
import com.melnevo.index.repository.retrievers.IFilesRetriever;

import java.util.Collection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.NonNull;

public final class ScmManagerFilesRetriever implements IFilesRetriever {

    private static final Logger LOGGER = LogManager.getLogger();
    private final @NonNull ServerOptionIndex serverOptionIndex;
    private final @NonNull ConnectorConfiguration connectorConfiguration;
    /**
     * The same account authenticates the REST lookup of the clone URI and the later Git access.
     */
    private final @NonNull ExternalAccount credentials;

    public ScmManagerFilesRetriever(@NonNull ServerOptionIndex serverOptionIndex, @NonNull ConnectorConfiguration connectorConfiguration, @NonNull ExternalAccount credentials) {
        this.serverOptionIndex = serverOptionIndex;
        this.connectorConfiguration = connectorConfiguration;
        this.credentials = credentials;
    }


    @Override
    public @NonNull Collection<@NonNull String> fetchFiles() throws RepositoryException, ProjectConfigurationException {
        // The clone URI is resolved anew on each call, so every fetch first makes a REST request;
        // a missing "Repository Path" option or a failed lookup ends the fetch with
        // ProjectConfigurationException or RepositoryException before any Git work starts.
        return GitPreviewUtils.retrieveFilesFromGit(
                ScmManagerGitUtils.getRepositoryUri(credentials, connectorConfiguration, LOGGER),
                connectorConfiguration,
                serverOptionIndex,
                credentials,
                false
        );
    }

}
