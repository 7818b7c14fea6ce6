/*
 * Configures the TFS repository connector. It holds the branch options and a credentials module,
 * names the synchronizer, retriever, persister and content-updater classes, registers a
 * per-connector repository info index, and copies the options into trigger parameters. Validation
 * first rejects conflicting options in validate. validateHttpConnection then checks the path
 * suffix format, opens a connection and checks access and paths. Credentials come from
 * credentialsModule through the context's external account provider. They are resolved again for
 * the repository URI, the validation connection and the preselected-branch lookup.
 */
package com.melnevo.index.repository.tfs;

import static com.melnevo.core.analysis.configuration.model.option.ConfigExposed.EConfigVisibility.ADVANCED;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptor;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.connectors.ExposeConnectorModule;
import com.melnevo.core.analysis.configuration.model.connectors.authentication.CredentialsConnectorModule;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.core.rest.client.retry.HttpRequestRetryPolicy;
import com.melnevo.core.tfs.ITfsConnection;
import com.melnevo.core.tfs.ITfsConnectionFactory;
import com.melnevo.core.tfs.TfsException;
import com.melnevo.index.repository.RepositoryChangePersisterBase;
import com.melnevo.index.repository.RepositoryChangeRetrieverBase;
import com.melnevo.index.repository.RepositoryChangeSynchronizerBase;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;
import com.melnevo.index.repository.base.IntegerRevisionRepositoryConnectorDescriptorBase;
import com.melnevo.core.tfs.TfsHttpConnection;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.TestOnly;

/**
 * Descriptor for the {@link TfsChangePersister}.
 */
@SuppressWarnings("unused")
@ConnectorDescriptor
public class TfsRepositoryConnectorDescriptor extends IntegerRevisionRepositoryConnectorDescriptorBase {

	/** Logger */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The name of the branch for non-branched mode */
	public static final String DEFAULT_BRANCH_NAME_FOR_NON_BRANCHED_MODE = "main";

	/**
	 * The subfolder to analyze within each branch. If empty all folders beneath
	 * the branch folder are analyzed.
	 */
	@ConfigExposed(name = "Branch path suffix", visibility = ADVANCED, description = "The subfolder to analyze within each branch. If empty all folders beneath the branch folder are analyzed.")
	protected String branchPathSuffix;

	/**
	 * Sub paths (relative to the directory denoted by Path suffix) in which to
	 * look for branches.
	 */
	@ConfigExposed(name = "Branch lookup paths", visibility = ADVANCED, description = "Sub paths (relative to the directory denoted by Path suffix) in which to look for branches. Values can be separated by commas or entered on separate lines. \nLines starting with '##' are ignored.", multilineText = true)
	public final List<String> branchLookupPaths = new ArrayList<>();

	/** Whether the repository operates in non-branched mode or not. */
	@ConfigExposed(name = "Non-branched mode", visibility = ADVANCED, description = "Whether the repository operates in non-branched mode or not.")
	public boolean nonBranchedMode;

	/** Name of the 'branch lookup paths' option in the saved service. */
	public static final String BRANCH_LOOKUP_PATHS_OPTION = "Branch lookup paths";

	/** Name of the 'branch path suffix' option in the saved service. */
	public static final String BRANCH_PATH_SUFFIX_OPTION = "Branch path suffix";

	/** Name of the 'non-branched mode' option in the saved service. */
	public static final String NON_BRANCHED_MODE_OPTION = "Non-branched mode";

	/** Module connector that resolves repository credentials */
	@ExposeConnectorModule
	private final CredentialsConnectorModule credentialsModule =
			CredentialsConnectorModule.withoutValidation(CredentialsConnectorModule.ETrailingSlashHandling.KEEP_TRAILING_SLASH);

	/**
	 * Creates an instance of the repository with connector-specific default
	 * parameter values.
	 */
	public TfsRepositoryConnectorDescriptor() {
		// Passes the TFS connector type and "main" as the branch name used in non-branched mode.
		super(ERepositoryConnector.TFS, DEFAULT_BRANCH_NAME_FOR_NON_BRANCHED_MODE);
		// Runs after super() returns, so the field initializers above, including
		// credentialsModule, have already run by this point.
		autoExpose();
	}

	@Override
	protected ExternalAccount resolveExternalAccount() throws ConnectorValidationException {
		// Resolves the account fresh on every call, and getRepositoryUri,
		// createConnectionForValidation and the preselected-branch check each call it.
		return credentialsModule.resolveExternalAccount(getContext().getExternalAccountProvider());
	}

	@Override
	protected Class<? extends RepositoryChangeSynchronizerBase> getChangeSynchronizer() {
		return TfsChangeSynchronizer.class;
	}

	@Override
	protected Class<? extends RepositoryChangeRetrieverBase> getChangeRetriever() {
		return TfsChangeRetriever.class;
	}

	@Override
	protected Class<? extends RepositoryChangePersisterBase> getChangePersister() {
		return TfsChangePersister.class;
	}

	@Override
	protected Class<? extends RepositoryContentUpdaterBase> getContentUpdater() {
		return TfsContentUpdater.class;
	}

	@Override
	protected void configureIndices(IIndexCreator indexCreator) {
		super.configureIndices(indexCreator);
		// Derives the index name from connectorIdentifier, so each connector gets its own info
		// index. setConnectorParameters computes the same name to resolve the trigger placeholder,
		// so both must stay in step.
		indexCreator.createProjectIndex(TfsRepositoryInfoIndex.class,
				TfsRepositoryInfoIndex.createIndexName(connectorIdentifier));
	}

	@Override
	protected void setConnectorParameters(TriggerBuilder<?> triggerBuilder, ITriggerCreator triggerCreator)
			throws ProjectConfigurationException {
		// Sets branch-path-suffix only when it is non-empty. The lookup paths and the non-branched
		// flag are set every time, even for an empty list or false.
		if (!StringUtils.isEmpty(branchPathSuffix)) {
			triggerBuilder.setTriggerParameter("branch-path-suffix", branchPathSuffix);
		}
		triggerBuilder.setTriggerParameter("branch-lookup-path", ITriggerParameter.of(branchLookupPaths));
		// Replaces TfsRepositoryInfoIndex.PLACEHOLDER in the trigger with this connector's
		// concrete index name, the same one registered in configureIndices.
		triggerBuilder.resolveIndexNamePlaceholder(TfsRepositoryInfoIndex.PLACEHOLDER,
				TfsRepositoryInfoIndex.createIndexName(connectorIdentifier));
		triggerBuilder.setTriggerParameter("non-branched-mode", nonBranchedMode);
		credentialsModule.applyToTrigger(triggerBuilder);

		// Calls the base class last, after the TFS-specific parameters and the credentials have
		// been applied.
		super.setConnectorParameters(triggerBuilder, triggerCreator);
	}

	@Override
	public URI getRepositoryUri() throws ConnectorValidationException {
		// Takes the URI from the resolved external account rather than from a separate option.
		return parseUri(resolveExternalAccount().uri);
	}

	@Override
	public void validate() throws ConnectorValidationException {
		// Runs the base checks first and only then this connector's option conflict.
		super.validate();

		// Rejects only the combination of both flags, so either flag on its own passes.
		if (nonBranchedMode && branchingEnabled) {
			throw new ConnectorValidationException(
					"Branch analysis cannot be enabled in non-branched mode! Please disable one of these options.");
		}
	}

	@Override
	protected void validateHttpConnection(URI uri) throws ConnectorValidationException {
		try {
			String pathSuffix = getPathSuffix();
			// Checks the format before any network access, for example "$/Proj/src" passes while
			// "Proj/src" or an empty suffix fails.
			if (StringUtils.isEmpty(pathSuffix) || !pathSuffix.startsWith("$/")) {
				throw new ConnectorValidationException(
						"Please enter the project path into 'Path suffix'. The format is: $/<PROJECT_NAME>/ followed by a path in the project if you want to limit the analysis to a specific path.");
			}
			// try-with-resources closes the connection after the checks and also when a
			// TfsException escapes, which is wrapped below. ConnectorValidationException from the
			// helper methods propagates unwrapped.
			try (ITfsConnection connection = createConnectionForValidation(uri)) {
				connection.versionControl().validateRepositoryAccess();
				connection.versionControl().validatePathSuffix(pathSuffix);
				// Branch-specific paths are checked only when branch analysis is enabled.
				if (branchingEnabled) {
					validateDefaultBranch(connection, pathSuffix);
					validateBranchPathSuffix(connection, pathSuffix);
				}
			}
		} catch (TfsException e) {
			throw new ConnectorValidationException(e);
		}
	}

	/** Validates whether the given default branch name exists */
	private void validateDefaultBranch(ITfsConnection connection, String pathSuffix)
			throws ConnectorValidationException {
		try {
			// Appends the default branch to the project path with a slash, e.g. "$/Proj" and
			// "main" give "$/Proj/main".
			connection.versionControl().validatePathSuffix(StringUtils.ensureEndsWith(pathSuffix, "/") +
					defaultBranchName);
		} catch (TfsException e) {
			// Keeps the TFS message in the text and the exception as cause.
			throw new ConnectorValidationException(
					"Invalid default branch: " + defaultBranchName + " (" + e.getMessage() + ")", e);
		}
	}

	/** Validates whether the given branch path suffix exists */
	private void validateBranchPathSuffix(ITfsConnection connection, String pathSuffix)
			throws ConnectorValidationException {
		// An empty suffix means all folders under the branch, so there is nothing to check.
		if (!StringUtils.isEmpty(branchPathSuffix)) {
			try {
				// Checks the suffix only beneath the default branch, e.g. "$/Proj", "main" and
				// "src" give "$/Proj/main/src".
				connection.versionControl().validatePathSuffix(
						StringUtils.ensureEndsWith(pathSuffix, "/") +
								StringUtils.ensureEndsWith(defaultBranchName, "/") + branchPathSuffix);
			} catch (TfsException e) {
				throw new ConnectorValidationException(
						"Invalid branch path suffix: " + branchPathSuffix + " (" + e.getMessage() + ")", e);
			}
		}
	}

	/** Sets the branchPathSuffix for headless testing. */
	@TestOnly
	void setBranchPathSuffixForTesting(String branchPathSuffix) {
		// Sets the option directly, bypassing the configuration exposure that normally fills it.
		this.branchPathSuffix = branchPathSuffix;
	}

	/**
	 * @return a connection to the TFS server specified by the given URI. This method
	 * does not support Database Connection-based authentication (only External Account-based authentication).
	 */
	private ITfsConnection createConnectionForValidation(URI uri) throws ConnectorValidationException, TfsException {
		// The resolved account supplies only the username and password.
		ExternalAccount credentials = resolveExternalAccount();
		// Builds a new account that reuses the resolved username and password but uses the given
		// uri, so validation targets the uri passed in.
		return ITfsConnectionFactory.getInstance().createWithExternalAccount(
				new ExternalAccount("credentials", uri.toString(), credentials.username, credentials.password));
	}

	/**
	 * Checks whether a branch exists that is preselected to be selected unlike the default branch. Returns false if
	 * branching is not enabled.
	 */
	@Override
	protected boolean hasPreselectedUIBranchBeforeBranchTransformationUnlikeDefaultBranch(
			String preselectedUIBranchBeforeTransform) throws ConnectorValidationException {
		// Returns early without resolving credentials or touching the network.
		if (!branchingEnabled) {
			return false;
		}
		ExternalAccount credentials = resolveExternalAccount();
		// Builds a separate HTTP connection with the system default retry policy instead of using
		// ITfsConnectionFactory.
		TfsHttpConnection tfsHttpConnection = new TfsHttpConnection(credentials, HttpRequestRetryPolicy.SYSTEM_DEFAULT,
				LOGGER);
		// Ensures the path ends with a slash before it is combined with the lookup paths.
		String pathSuffix = StringUtils.ensureEndsWith(getPathSuffix(), "/");
		try {
			// Searches branchLookupPaths under the path suffix for the preselected branch name.
			return TfsRepositoryUtils.existsBranchInPaths(tfsHttpConnection.createAzureDevOpsTfvcRestClient(),
					pathSuffix, branchLookupPaths, new IncludeExcludeRegexSupport(),
					preselectedUIBranchBeforeTransform);
		} catch (RepositoryException e) {
			// Wraps repository lookup failures so callers see only ConnectorValidationException.
			throw new ConnectorValidationException(e);
		}
	}
}
