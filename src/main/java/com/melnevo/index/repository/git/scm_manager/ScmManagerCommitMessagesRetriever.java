/*
 * Supplies commit messages of an SCM-Manager repository by reusing every retrieval step of
 * GitCommitMessagesRetriever. The one piece specific to this server is the repository URI, which
 * is looked up through the server's REST API rather than read from configuration as a URL.
 */
package com.melnevo.index.repository.git.scm_manager;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.git.GitCommitMessagesRetriever;

import java.net.URI;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.NullMarked;

@NullMarked
public class ScmManagerCommitMessagesRetriever extends GitCommitMessagesRetriever {
    private static final Logger LOGGER = LogManager.getLogger();

    public ScmManagerCommitMessagesRetriever(ConnectorConfiguration connectorConfiguration,
                                             GlobalStorageSystem storageSystem, ExternalAccount externalAccount) throws StorageException {
        super(connectorConfiguration, storageSystem, externalAccount);
    }

    @Override
    protected URI getRepositoryUri() throws ProjectConfigurationException, RepositoryException {
        // Uses the account and connector configuration held by the base class and passes this
        // class's LOGGER as the interaction logger for the REST call; a missing "Repository Path"
        // option surfaces as ProjectConfigurationException, a failed lookup as
        // RepositoryException.
        return ScmManagerGitUtils.getRepositoryUri(getExternalAccount(), getConnectorConfiguration(), LOGGER);
    }
}
