/*
 * Describes the plain git repository connector, of type GIT. It exposes a credentials module and
 * takes its external account from that module, resolved through the context's account provider.
 */
package com.melnevo.index.repository.git;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.connectors.ExposeConnectorModule;
import com.melnevo.core.analysis.configuration.model.connectors.authentication.CredentialsConnectorModule;

/** {@link GitRepositoryConnectorDescriptor Descriptor} for a git repository connector. */
@ConnectorDescriptor
public class GitRepositoryConnectorDescriptor extends GitRepositoryConnectorDescriptorBase {

    @ExposeConnectorModule
    private final CredentialsConnectorModule credentialsModule;

    public GitRepositoryConnectorDescriptor() {
        super(ERepositoryConnector.GIT);
        // The module skips validation and keeps trailing slashes on the URL.
        credentialsModule = CredentialsConnectorModule.withoutValidation(CredentialsConnectorModule.ETrailingSlashHandling.KEEP_TRAILING_SLASH);
        // Runs after credentialsModule is assigned, so the field is already set when exposure
        // happens.
        autoExpose();
    }

    @Override
    protected ExternalAccount resolveExternalAccount() throws ConnectorValidationException {
        return credentialsModule.resolveExternalAccount(getContext().getExternalAccountProvider());
    }
}
