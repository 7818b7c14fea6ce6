/*
 * Sets up a project connector for Bitbucket Cloud repositories and plugs the Bitbucket Cloud
 * change, content and pull request classes into the shared Git connector base. Before validation
 * and before triggers are built, the repository path is rewritten from the
 * workspace-slug/repository-slug form to the workspace-UUID/repository-UUID form, and it is also
 * written back into the "Repository Path" option. Commit links and clone credentials come from
 * getBitbucketResources, which looks up the installation for the path's first segment, builds a
 * client on the access token index and fetches the repository metadata. Clone credentials are
 * reached only through the supplier made in the constructor.
 */
package com.melnevo.index.repository.git.bitbucket.cloud;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.runtime.impl.analysis.RateLimitableResource;
import com.melnevo.index.repository.RepositoryChangePersisterBase;
import com.melnevo.index.repository.RepositoryChangeRetrieverBase;
import com.melnevo.index.repository.RepositoryChangeSynchronizerBase;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;
import com.melnevo.index.repository.git.bitbucket.cloud.client.BitbucketCloudClient;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.BitbucketCloudRepository;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.repository.git.common.GitRepositoryManagementConnectorDescriptorBase;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;

import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.function.SupplierWithException;

@ConnectorDescriptor
public class BitbucketCloudRepositoryConnectorDescriptor extends GitRepositoryManagementConnectorDescriptorBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Limit for findings comments per pull request report. */
	public static final int MAX_FINDINGS_LINE_COMMENTS_PER_INSIGHTS_REPORT = 1000;

	/**
	 * Expert-level option that only affects display, so changing it does not force a re-analysis.
	 */
	@ConfigExposed(name = "Findings badge position", visibility = ConfigExposed.EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "The position of where to display the findings badge in the pull request.")
	protected CommitVotingTriggerBase.EFindingsBadgePosition findingsBadgePosition = CommitVotingTriggerBase.FINDINGS_BADGE_POSITION_DEFAULT;

	/**
	 * Wraps doResolveExternalAccount through SupplierWithException.memoize; resolveExternalAccount
	 * reads it only through this supplier.
	 */
	private final SupplierWithException<ExternalAccount, ConnectorValidationException> externalAccountProvider;

	public BitbucketCloudRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.BITBUCKET);
		// The supplier is built from a method reference, so no Bitbucket call is made while the
		// descriptor is being constructed.
		externalAccountProvider = SupplierWithException.memoize(this::doResolveExternalAccount);

		autoExpose();
		// The hide call comes after autoExpose, which exposes the option set it acts on.
		hideOption("Enable Agentic Reviews for merge requests");
	}

	/**
	 * Each call builds a new client and fetches the repository metadata again; installation
	 * lookup, storage and service failures all reach the caller as ConnectorValidationException.
	 */
	private BitbucketResources getBitbucketResources() throws ConnectorValidationException {
		try {
			Pair<String, String> parts = splitRepositoryPath(repositoryPath, ConnectorValidationException::new);
			String teamOrUser = parts.getFirst();
			// Fails with a ConnectorValidationException naming the team or user when no app
			// installation is stored for the path's first segment.
			BitbucketCloudInstallationIndex.BitbucketInstallation appInstallation = findInstallationForOrganizationOrUser(
					teamOrUser, getContext().getGlobalStorageSystem());
			BitbucketCloudClient client = new BitbucketCloudClient(appInstallation,
					getContext().getGlobalStorageSystem().openGlobalIndex(AccessTokenIndex.class), LOGGER);
			BitbucketCloudRepository repository = client
					.getInstallationRepository(PlatformRepositoryIdentifier.fromRepositoryPath(repositoryPath));
			return new BitbucketResources(teamOrUser, appInstallation, client, repository);
		} catch (StorageException | ServiceCallException e) {
			throw new ConnectorValidationException(e);
		}
	}

	/**
	 * Groups everything looked up for one repository path, so callers can take the segment, client
	 * and metadata from a single lookup.
	 */
	private record BitbucketResources(String teamOrUser,
									  BitbucketCloudInstallationIndex.BitbucketInstallation appInstallation,
									  BitbucketCloudClient client, BitbucketCloudRepository repository) {
	}

	@Override
	protected int getFindingsLineCommentsLimitDefault() {
		// Bitbucket Cloud reports use 1000 as the default cap on findings line comments.
		return MAX_FINDINGS_LINE_COMMENTS_PER_INSIGHTS_REPORT;
	}

	@Override
	protected String getCommitLinkTemplate() throws ConnectorValidationException {
		BitbucketResources bitbucketResources = getBitbucketResources();
		return concatenateNonEmptyWithSlash("https://bitbucket.org", bitbucketResources.teamOrUser(),
				bitbucketResources.repository().getUuid(), "commits/{commitId}");
	}

	@Override
	protected String getCommitInMergeRequestLinkTemplate() throws ConnectorValidationException {
		// Commits inside a pull request use the same link form as any other commit.
		return getCommitLinkTemplate();
	}

	@Override
	public ExternalAccount resolveExternalAccount() throws ConnectorValidationException {
		return externalAccountProvider.get();
	}

	private ExternalAccount doResolveExternalAccount() throws ConnectorValidationException {
		try {
			BitbucketResources bitbucketResources = getBitbucketResources();
			// Throws a ConnectorValidationException with "Missing clone URL in response!" when the
			// metadata has no HTTP clone URL.
			String url = BitbucketCloudUtils.getHttpCloneUrlFromResponse(bitbucketResources.repository());
			// The fixed user name pairs with the installation token used as the password.
			String username = "x-token-auth";
			String password = bitbucketResources.client().getInstallationToken();
			// The clone URL is passed as both of the first two constructor arguments.
			return new ExternalAccount(url, url, username, password);
		} catch (StorageException | ServiceCallException e) {
			throw new ConnectorValidationException(e);
		}
	}

	@Override
	public void validate() throws ConnectorValidationException {
		// Rewriting runs first, so the base validation and everything after it see the UUID form
		// of the path.
		rewriteRepositoryName();
		super.validate();
	}

	private void rewriteRepositoryName() throws ConnectorValidationException {
		try {
			LOGGER.debug("Full name before rewriting to UUIDs: " + repositoryPath);
			// A path that already matches the {UUID}/{UUID} pattern comes back unchanged; any
			// other path is resolved through a repository list that is cached for 15 minutes.
			repositoryPath = CachingRepositoryFullNameProvider
					.getRepositoryUuidFullName(repositoryPath, getContext().getGlobalStorageSystem());
			LOGGER.debug("Full name after rewriting to UUIDs: " + repositoryPath);
			// Writes the rewritten path back into the option, so the stored configuration keeps
			// the UUID form rather than the slugs.
			getOptionByName("Repository Path")
					.setValue(repositoryPath, CodeScopeAware.DEFAULT_CODE_SCOPE);
		} catch (StorageException | ServiceCallException | ProjectConfigurationException e) {
			throw new ConnectorValidationException(e);
		}
	}

	@Override
	protected void setConnectorParameters(TriggerBuilder<?> triggerBuilder, ITriggerCreator triggerCreator)
			throws ProjectConfigurationException {
		super.setConnectorParameters(triggerBuilder, triggerCreator);
		// Passes the repository URI to the trigger as the "repository-uri" parameter.
		triggerBuilder.setTriggerParameter("repository-uri", getRepositoryUri().toString());
		// Scheduling is tied to a rate-limitable resource named by the repository path, which is
		// already in UUID form by now.
		triggerBuilder.configureScheduling(config -> config.setRemoteResource(new RateLimitableResource(repositoryPath)));
	}

	@Override
	protected void configureTriggers(ITriggerCreator triggerCreator) throws ProjectConfigurationException {
		// Rewrites this connector's own path before the connectors of the new project
		// configuration are handled.
		rewriteRepositoryName();

		// Only connectors of the BITBUCKET type are rewritten; connectors of other types keep
		// their paths.
		List<ConnectorConfiguration> bitbucketCloudConnectors = CollectionUtils.filter(triggerCreator.getNewProjectConfiguration().getConnectors(),
				c -> c.isRepositoryType(ERepositoryConnector.BITBUCKET));
		try {
			rewriteRepositoryNames(bitbucketCloudConnectors);
		} catch (ServiceCallException e) {
			throw new ProjectConfigurationException(e);
		}
		// The base trigger setup runs last, so the triggers it creates see the UUID paths.
		super.configureTriggers(triggerCreator);
	}

	private void rewriteRepositoryNames(List<ConnectorConfiguration> bitbucketCloudConnectors) throws ServiceCallException, ProjectConfigurationException {
		for (ConnectorConfiguration bitbucketCloudConnector : bitbucketCloudConnectors) {
			String fullName = bitbucketCloudConnector.getOptionValue("Repository Path");
			// A connector without a repository path stops the whole rewrite with "Repository path
			// missing".
			if (fullName == null) {
				throw new ProjectConfigurationException("Repository path missing");
			}
			String repositoryUuidFullName;
			try {
				repositoryUuidFullName = CachingRepositoryFullNameProvider.getRepositoryUuidFullName(fullName,
						getContext().getGlobalStorageSystem());
			} catch (StorageException e) {
				throw new ProjectConfigurationException(e);
			}
			// The value is set even when it is unchanged, for example when the path was already in
			// UUID form.
			bitbucketCloudConnector.setOptionValue("Repository Path", repositoryUuidFullName);

		}
	}

	/** Finds the installation for an organization or user. */
	public static BitbucketCloudInstallationIndex.BitbucketInstallation findInstallationForOrganizationOrUser(
			String organizationOrUser, GlobalStorageSystem globalStorageSystem)
			throws StorageException, ConnectorValidationException {
		// The lookup key is the first path segment, which can be a team name or a user name.
		BitbucketCloudInstallationIndex installationIndex = globalStorageSystem
				.openGlobalIndex(BitbucketCloudInstallationIndex.class);
		Optional<BitbucketCloudInstallationIndex.BitbucketInstallation> appInstallation = installationIndex
				.getBitbucketInstallationForTeamOrUsername(organizationOrUser);

		if (appInstallation.isPresent()) {
			return appInstallation.get();
		} else {
			throw new ConnectorValidationException(
					"No installation found for organization or user " + organizationOrUser
							+ ". Maybe you need to install the Bitbucket App first.");
		}
	}

	/**
	 * These getters hand the base descriptor the Bitbucket Cloud implementation classes it needs
	 * for change retrieval, persistence, synchronization, content updates, pull request
	 * synchronization and merge request annotations.
	 */
	@Override
	public Class<? extends RepositoryChangeSynchronizerBase> getChangeSynchronizer() {
		return BitbucketCloudChangeSynchronizer.class;
	}

	@Override
	protected Class<? extends RepositoryContentUpdaterBase> getContentUpdater() {
		return BitbucketCloudContentUpdater.class;
	}

	@Override
	public Class<? extends RepositoryChangeRetrieverBase> getChangeRetriever() {
		return BitbucketCloudChangeRetriever.class;
	}

	@Override
	protected Class<? extends RepositoryChangePersisterBase> getChangePersister() {
		return BitbucketCloudChangePersister.class;
	}

	@Override
	public Class<BitbucketCloudMergeRequestSynchronizer> getPullRequestSynchronizerClass() {
		return BitbucketCloudMergeRequestSynchronizer.class;
	}

	@Override
	public Class<? extends CommitVotingTriggerBase<?>> getMergeRequestAnnotationTriggerClass() {
		return BitbucketCloudMergeRequestAnnotationTrigger.class;
	}
}
