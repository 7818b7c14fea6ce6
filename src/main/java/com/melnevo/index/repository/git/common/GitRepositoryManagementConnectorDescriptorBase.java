/*
 * Describes connectors for Git repositories on hosting platforms, exposing the repository path,
 * the merge request polling interval and the critical change badge settings as configuration
 * options. configureTriggers adds the superclass triggers and then one merge request synchronizer
 * trigger, whose class each subclass supplies. That trigger receives the repository path,
 * connector identifier, account name, a per-connector index name and the polling interval as
 * parameters. validate checks the path's slashes and the badge settings before the superclass
 * checks run. Static helpers split repository paths and compare server versions.
 */
package com.melnevo.index.repository.git.common;

import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.option.DurationField;
import com.melnevo.core.analysis.configuration.model.option.merge_request_badge.critical_change.CriticalChangeBadgesConfiguration;
import com.melnevo.index.merge_request.MergeRequestSynchronizerBase;
import com.melnevo.index.repository.git.cross_repo_merge_requests.CrossRepositoryMergeRequestSourceBranchesIndex;

import java.time.Duration;
import java.util.function.Function;

import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.date.EDurationUnit;
import org.solmerio.lib.commons.version.Version;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Base class for repository connectors, which are connecting against Git repositories hosted in a platform like GitHub, etc. with management capabilities.
 */
public abstract class GitRepositoryManagementConnectorDescriptorBase
		extends VoteSupportingGitRepositoryConnectorDescriptorBase {

	/** The name of the option for the path of the repository to analyze. */
	public static final String REPOSITORY_PATH_OPTION_NAME = "Repository Path";

	private static final String MERGE_REQUEST_POLLING_INTERVAL_PARAMETER_NAME = "Merge request polling interval";

	/** Default merge request polling interval. */
	private static final Duration DEFAULT_MERGE_REQUEST_POLLING_INTERVAL = Duration.ofDays(1);

	/**
	 * When merge requests are loaded, only those updated within this period are taken together with all unknown
	 * (i.e. newly created) merge requests. Defaults to one day and can be overwritten via a system property.
	 */
	public static final Duration MERGE_REQUEST_LAST_UPDATE_PERIOD = Duration.ofSeconds(
			Integer.getInteger("com.melnevo.merge-request.merge_requests_last_update_period_seconds",
					86400));

	/**
	 * Required; validate rejects a leading or trailing slash, and splitRepositoryPath cuts only at
	 * the first slash, so a GitLab path with subgroups keeps all later segments in the second
	 * part.
	 */
	@ConfigExposed(name = REPOSITORY_PATH_OPTION_NAME, description = "Path of the repository on the code collaboration platform, in the form <project-or-owner>/<repository>, e.g. cqse/melnevo-python-client.\n"
			+ "For GitLab: the complete project path including all (sub)groups, e.g. my-group/my-subgroup/my-project (use as many segments as the project URL has).\n"
			+ "For Azure DevOps: <project>/<repository> from the clone URL https://dev.azure.com/<org>/<project>/_git/<repository> (omit _git).\n", visibility = ConfigExposed.EConfigVisibility.DEFAULT, required = true, orderingHint = 30)
	protected String repositoryPath;

	/** The interval in which Melnevo polls merge requests for changes. */
	@ConfigExposed(name = MERGE_REQUEST_POLLING_INTERVAL_PARAMETER_NAME, visibility = ConfigExposed.EConfigVisibility.ADVANCED, description = "Delay used for polling the merge requests. Merge request changes are typically delivered via webhooks, so frequent polling is rarely needed.", changeRequiresReAnalysis = false)
	@DurationField(defaultUnit = EDurationUnit.SECONDS)
	public Duration mergeRequestPollingInterval = getDefaultMergeRequestPollingInterval();

	/**
	 * Same string as CcpIntegrationFeatureEnablements reads and as
	 * EMergeRequestIntegrationOption.CRITICAL_CHANGE_BADGES, so these must stay in sync.
	 */
	public static final String ADD_CRITICAL_CHANGE_BADGES_OPTION_NAME = "Add Critical Change Badges to merge requests";
	public static final boolean ADD_CRITICAL_CHANGE_BADGES_DEFAULT = false;
	@ConfigExposed(name = ADD_CRITICAL_CHANGE_BADGES_OPTION_NAME, visibility = ConfigExposed.EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "When enabled, Melnevo will add configured critical change badges to the merge request.")
	protected boolean criticalChangeBadgesEnabled = ADD_CRITICAL_CHANGE_BADGES_DEFAULT;

	public static final String CRITICAL_CHANGE_BADGES_OPTION_NAME = "Badges for Critical Changes";
	private static final String CRITICAL_CHANGE_BADGES_DESCRIPTION = "Badges added to merge requests indicating that modifications in predefined critical code areas occurred.";
	/**
	 * The badge definitions take effect only while criticalChangeBadgesEnabled is true; see
	 * hasAnyCriticalChangeBadgeEnabled.
	 */
	@ConfigExposed(name = CRITICAL_CHANGE_BADGES_OPTION_NAME, visibility = ConfigExposed.EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = CRITICAL_CHANGE_BADGES_DESCRIPTION)
	protected CriticalChangeBadgesConfiguration criticalChangeBadges = new CriticalChangeBadgesConfiguration();

	/** The name of the parameter for the merge request polling interval. */
	public static final String MERGE_REQUEST_POLLING_INTERVAL_PARAMETER = "merge-request-polling-interval";

	/**
	 * Runs during construction, so supportsCloningViaSsh is called before any subclass field
	 * initializers have run; an override must not depend on such fields.
	 */
	protected GitRepositoryManagementConnectorDescriptorBase(ERepositoryConnector type) {
		super(type);
		// Polling interval of the repository connector itself, not the merge request polling interval.
		pollingInterval = Duration.ofHours(1);
		hideOption("Path suffix");
		if (!supportsCloningViaSsh()) {
			hideOption("SSH Private Key ID");
		}
	}

	/** Should the option for choosing the SSH private key be visible for this connector. */
	protected boolean supportsCloningViaSsh() {
		// Default false hides the SSH key option; subclasses that can clone over SSH return true.
		return false;
	}

	/** Splits the repository path to contain the owner and repository name. */
	public static <X extends Exception> Pair<String, String> splitRepositoryPath(String repositoryPath,
																				 Function<String, X> exceptionFactory) throws X {
		// Limit 2 splits at the first slash only: "group/sub/project" gives ("group",
		// "sub/project"), while "project" or an empty string gives one part and hits the exception
		// factory.
		String[] parts = repositoryPath.split("/", 2);
		if (parts.length < 2) {
			throw exceptionFactory.apply("Invalid repository path. Expected path cannot be empty and must contain a slash!");
		}
		return Pair.createPair(parts[0], parts[1]);
	}

	@Override
	protected void configureTriggers(ConnectorDescriptorBase.ITriggerCreator triggerCreator)
			throws ProjectConfigurationException {
		super.configureTriggers(triggerCreator);
		// Runs after the superclass triggers, so the synchronizer is added alongside them rather
		// than replacing them.
		createPullRequestSynchronizer(triggerCreator);
	}

	@Override
	public void storeConfigurationDataInternal(ProjectStorageSystem projectStorageSystem)
			throws StorageException, ConnectorValidationException {
		super.storeConfigurationDataInternal(projectStorageSystem);
		// Stores the mapping from the repository path to the trigger after the superclass data is
		// stored.
		storeUrlToTriggerMapping(projectStorageSystem, getRepositoryPath());
	}

	@Override
	public void validate() throws ConnectorValidationException {
		// Path checks run first, then the badge check, and only then the superclass validation.
		if (repositoryPath.startsWith("/")) {
			throw new ConnectorValidationException("Repository path must not start with '/'");
		}
		if (repositoryPath.endsWith("/")) {
			throw new ConnectorValidationException("Repository path must not end with '/'");
		}

		validateCriticalChangeBadgeConfiguration();

		super.validate();
	}

	@VisibleForTesting
	void validateCriticalChangeBadgeConfiguration() throws ConnectorValidationException {
		// Fails only when the toggle is on but the badge configuration reports no enabled badge;
		// badges configured while the toggle is off are accepted.
		if (criticalChangeBadgesEnabled && !criticalChangeBadges.isEnabled()) {
			throw new ConnectorValidationException("The option \"" + ADD_CRITICAL_CHANGE_BADGES_OPTION_NAME + "\" is enabled, "
					+ "but no badges are configured in \"" + CRITICAL_CHANGE_BADGES_OPTION_NAME + "\". "
					+ "Please configure at least one critical change badge or disable the option.");
		}
	}

	private void createPullRequestSynchronizer(ConnectorDescriptorBase.ITriggerCreator triggerCreator)
			throws ProjectConfigurationException {
		// The synchronizer class comes from the subclass, and the trigger is keyed by this
		// connector's identifier.
		TriggerBuilder<? extends MergeRequestSynchronizerBase<?, ?>> trigger = TriggerBuilder.ofChangeSynchronizer(getPullRequestSynchronizerClass(),
						connectorIdentifier)
				.withDefaultConcurrency();
		setPullRequestSynchronizerParameters(trigger);

		triggerCreator.createTrigger(trigger);
	}

	@Override
	protected void setConnectorParameters(TriggerBuilder<?> triggerBuilder,
			ConnectorDescriptorBase.ITriggerCreator triggerCreator) throws ProjectConfigurationException {
		super.setConnectorParameters(triggerBuilder, triggerCreator);
		triggerBuilder.setTriggerParameter("repository-path", repositoryPath);
	}

	protected void setPullRequestSynchronizerParameters(
			TriggerBuilder<? extends MergeRequestSynchronizerBase<?, ?>> trigger) throws ProjectConfigurationException {
		// The period comes from an overridable getter, while the raw field is passed as a
		// parameter below, so an override changes the schedule but not that parameter.
		trigger.configureScheduling(config -> config.setPeriod(getPullRequestSynchronizerPollingInterval()));
		trigger.setTriggerParameter("repository-path", getRepositoryPath());
		trigger.setTriggerParameter("Connector Identifier", connectorIdentifier);
		// the platforms' merge request synchronizers read URL and credentials from this account
		try {
			// The checked ConnectorValidationException is wrapped because this method may only
			// throw ProjectConfigurationException.
			trigger.setTriggerParameter("account-identifier", resolveExternalAccount().accountName);
		} catch (ConnectorValidationException e) {
			throw new ProjectConfigurationException(e, null);
		}
		// Replaces the placeholder with the index name derived from this connector's identifier,
		// giving each connector its own cross-repository source branch index.
		trigger.resolveIndexNamePlaceholder(
				"cross-repo-merge-request-source-branches-placeholder",
				CrossRepositoryMergeRequestSourceBranchesIndex.createIndexName(connectorIdentifier));
		trigger.setTriggerParameter(MERGE_REQUEST_POLLING_INTERVAL_PARAMETER, mergeRequestPollingInterval);
	}

	/**
	 * Used by the field initializer of mergeRequestPollingInterval, giving one day unless the
	 * option is configured.
	 */
	private Duration getDefaultMergeRequestPollingInterval() {
		return DEFAULT_MERGE_REQUEST_POLLING_INTERVAL;
	}

	protected Duration getPullRequestSynchronizerPollingInterval() {
		return mergeRequestPollingInterval;
	}

	public String getRepositoryPath() {
		return repositoryPath;
	}

	/** @return the class of the pull request synchronizer used for this connector type. */
	public abstract Class<? extends MergeRequestSynchronizerBase<?, ?>> getPullRequestSynchronizerClass();

	public static boolean isOutdatedServerVersion(Version minimumVersion, String currentVersion) {
		// Only major and minor are read: "7.12.3" becomes major 7, minor 12 and the patch is
		// ignored; a string without a dot throws ArrayIndexOutOfBoundsException and a non-numeric
		// part throws NumberFormatException.
		String[] splitVersion = currentVersion.split("\\.");
		Version serverVersion = new Version(Integer.parseInt(splitVersion[0]),
				Integer.parseInt(splitVersion[1]));
		// True when the required minimum compares greater than the server version, i.e. the server
		// is too old.
		return minimumVersion.compareTo(serverVersion) > 0;
	}

	@Override
	protected boolean hasAnyCriticalChangeBadgeEnabled() {
		// Same two-flag condition as validateCriticalChangeBadgeConfiguration, so a connector that
		// passed validation with the toggle on reports true here.
		return criticalChangeBadgesEnabled && criticalChangeBadges.isEnabled();
	}

	@TestOnly
	public void setRepositoryPath(String repositoryPath) {
		this.repositoryPath = repositoryPath;
	}
}
