/*
 * Turns a connector's "Repository Path" option into the repository's HTTP clone URI by asking the
 * SCM-Manager REST API. Configuration gaps and server failures leave as two different exception
 * types. The class is a static holder and cannot be instantiated.
 */
package com.melnevo.index.repository.git.scm_manager;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;

import java.net.URI;
import java.util.Objects;
import java.util.Optional;

import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.NonNull;

final class ScmManagerGitUtils {

    public static URI getRepositoryUri(@NonNull ExternalAccount credentials, @NonNull ConnectorConfiguration connectorConfiguration, @NonNull Logger interactionLogger) throws RepositoryException, ProjectConfigurationException {
        try {
            // This ProjectConfigurationException is not a ServiceCallException, so it escapes the
            // catch below and reaches the caller as a configuration error.
            String repositoryPath = Optional.ofNullable(
                    connectorConfiguration.getOptionValue("Repository Path")
            ).orElseThrow(() -> new ProjectConfigurationException("Repository path is null."));
            // A new client, and thus a new proxy, is built on every call; nothing is cached
            // between lookups.
            ScmManagerClient client = new ScmManagerClient(credentials, interactionLogger);
            // An empty Optional is turned into a ServiceCallException so it takes the same path as
            // a failed call, for example ending as "Cannot determine repository url: Could not
            // retrieve clone URL for repository: team/app".
            return client.getRepositoryHttpCloneUri(PlatformRepositoryIdentifier.fromRepositoryPath(Objects.requireNonNull(repositoryPath)))
                    .orElseThrow(() -> new ServiceCallException("Could not retrieve clone URL for repository: " + repositoryPath));
        } catch (ServiceCallException e) {
            // Every REST failure, including the hints the client's interceptor adds to the
            // message, is rethrown as RepositoryException with the cause kept.
            throw new RepositoryException("Cannot determine repository url: " + e.getMessage(), e);
        }
    }

    private ScmManagerGitUtils() {
        // Throwing here blocks instantiation even through reflection.
        throw new UtilsInstantiationNotSupportedException();
    }
}
