/*
 * Computes the values a connector's configuration may offer, after checking that the caller may
 * see them. previewValues resolves the external account named by the connector's "Account" option
 * and then runs checkPreviewPermissions. It then hands a lazy account supplier to the subclass's
 * retrieveValuesFromRepository. Permission checks branch on whether the project already exists: an
 * existing project needs edit permission, while creation needs create-projects permission and, for
 * GitHub connectors, proof that the user collaborates on the repository. Configuration errors
 * become HTTP 400 and failed collaborator validation becomes HTTP 403.
 */
package com.melnevo.service.project;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.core.ProjectIndex;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.permissions.roles.EProjectPermission;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.merge_request.MergeRequestAnnotationTriggerBase;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.github.AppBasedGithubConnectorValidationUtils;
import com.melnevo.index.repository.git.github.GitHubAppBasedRepositoryAccessHelper;
import com.melnevo.service.base.ApiBase;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.ForbiddenException;

import java.util.Collection;
import java.util.Objects;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.optional.OptionalWithException;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Checks the permission for providing values for project configuration (that may reference repositories based on the
 * external account chosen in the configuration) and returns the permitted values.
 */
public abstract class RepositoryPreviewServiceBase extends ApiBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Checks if the user has the required authorization and returns list of values that should be proposed for
	 * project configurations.
	 */
	protected Collection<String> previewValues(ConnectorConfiguration connectorConfiguration,
			@Nullable PublicProjectId projectId) throws StorageException, RepositoryException, ServiceCallException {
		// The account is resolved before the permission check so that view permission on it can be
		// required too; a missing "Account" option or an unknown identifier gives null here
		// instead of failing.
		ExternalAccount externalAccount = readExternalAccount(connectorConfiguration).orElse(null);

		try {
			// Permissions are checked before any repository access; a ForbiddenException passes
			// through unchanged, and only ProjectConfigurationException is mapped below.
			checkPreviewPermissions(projectId, externalAccount, connectorConfiguration);

			return retrieveValuesFromRepository(projectId, connectorConfiguration,
					provideRequiredAccount(externalAccount, connectorConfiguration));
		} catch (ProjectConfigurationException e) {
			// Configuration problems from either the permission check or the subclass are reported
			// as HTTP 400 with the original message.
			throw new BadRequestException(e.getMessage(), e);
		}
	}

	/**
	 * Defers the null check, so a subclass that never calls the supplier works without an account,
	 * and one that does gets a NullPointerException naming the connector identifier.
	 */
	private static SupplierWithException<ExternalAccount, StorageException> provideRequiredAccount(
			@Nullable ExternalAccount externalAccount, ConnectorConfiguration connectorConfiguration) {
		return () -> Objects.requireNonNull(externalAccount, "No external account configured for connector '%s'."
				.formatted(connectorConfiguration.getIdentifier()));
	}

	private Optional<ExternalAccount> readExternalAccount(ConnectorConfiguration connectorConfiguration)
			throws StorageException {
		// OptionalWithException lets the index lookup throw StorageException inside flatMap; the
		// global index is opened only when the option is set.
		return OptionalWithException.ofNullable(connectorConfiguration.getOptionValue("Account"))
				.flatMap(accountIdentifier -> openGlobalIndex(ExternalAccountIndex.class)
						.getExternalAccount(accountIdentifier));
	}

	private void checkPreviewPermissions(PublicProjectId projectId, @Nullable ExternalAccount credentials,
			ConnectorConfiguration connectorConfiguration)
			throws ForbiddenException, StorageException, ServiceCallException, ProjectConfigurationException {
		// A non-null ID that does not resolve to a project is handled like creation, so the create
		// permission applies instead of edit.
		var projectExists = projectId != null && openGlobalIndex(ProjectIndex.class).tryResolveProject(projectId)
				.isPresent();
		if (projectExists) {
			getPermissions().checkProjectPermission(projectId, EProjectPermission.EDIT);
		} else {
			getPermissions().checkGlobalPermission(EGlobalPermission.CREATE_PROJECTS);

			// The collaborator check runs only in the creation branch; for existing projects, edit
			// permission is enough.
			checkCollaboratorForGitHub(connectorConfiguration);
		}
		// View permission on the account is required in both branches, keyed by the account name.
		if (credentials != null) {
			getPermissions().checkBasicPermission(EBasicPermissionScope.EXTERNAL_TOOL_ACCOUNTS,
					credentials.accountName, EBasicPermission.VIEW);
		}
	}

	private void checkCollaboratorForGitHub(
			ConnectorConfiguration connectorConfiguration) throws ForbiddenException, StorageException,
			ServiceCallException, ProjectConfigurationException {
		// Connectors of any other repository type get no extra check.
		if (!connectorConfiguration.isRepositoryType(ERepositoryConnector.GITHUB)) {
			return;
		}

		String repositoryName = MergeRequestAnnotationTriggerBase.getRepositoryPath(connectorConfiguration);

		try {
			GitHubAppBasedRepositoryAccessHelper<ProjectConfigurationException> repositoryAccessHelper = createRepositoryAccessHelper(
					connectorConfiguration, repositoryName);

			// Uses the GitHub app description and a pull request client to confirm that the
			// current username collaborates on the repository parsed from the path; an unparsable
			// path raises ProjectConfigurationException, which previewValues maps to HTTP 400.
			AppBasedGithubConnectorValidationUtils.checkUserIsCollaborator(
					repositoryAccessHelper.getApplicationDescription(),
					repositoryAccessHelper.createGitHubPullRequestClient(),
					PlatformRepositoryIdentifier.fromRepositoryPath(repositoryName, ProjectConfigurationException::new),
					getUser().getUsername());
		} catch (ConnectorValidationException e) {
			// A failed collaborator validation is reported as HTTP 403, not as a configuration
			// error.
			throw new ForbiddenException(e);
		}
	}

	/**
	 * Exposed for unit tests.
	 */
	@VisibleForTesting
    protected GitHubAppBasedRepositoryAccessHelper<ProjectConfigurationException> createRepositoryAccessHelper(
            ConnectorConfiguration connectorConfiguration,
            String repositoryName) throws StorageException {
		// Builds the helper from global storage with this class's logger and maps its errors to
		// ProjectConfigurationException; subclasses can override this method to replace the
		// helper.
		return GitHubAppBasedRepositoryAccessHelper.createRepositoryAccessHelper(getGlobalStorageSystem(),
				connectorConfiguration, LOGGER, repositoryName, ProjectConfigurationException::new);
	}

	/**
	 * Retrieves the values from the repository.
	 *
	 * @param projectId       the project ID in case the preview values are required for an existing project, or
	 *                        {@code null} if the preview is requested from project creation.
	 * @param connectorConfig the configuration of the connector to preview values for.
	 */
	@NullMarked
	protected abstract Collection<String> retrieveValuesFromRepository(@Nullable PublicProjectId projectId,
			ConnectorConfiguration connectorConfig, SupplierWithException<ExternalAccount, StorageException> externalAccountSupplier) throws StorageException, RepositoryException, ProjectConfigurationException, ServiceCallException;

}
