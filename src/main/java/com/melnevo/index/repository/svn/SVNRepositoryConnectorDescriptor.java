/*
 * Describes the Subversion connector to the project configuration: it exposes options for the
 * branches directory, svn:externals with their include and exclude patterns, and ignored
 * revisions, and resolves credentials through a credentials module. setConnectorParameters copies
 * these values into trigger parameters under the names SVNRepositoryConnector reads as step
 * parameters, so the two sets of names have to stay in step. validate parses the ignored revisions
 * with the parser the connector uses at run time, then opens a session to check that the URL, and
 * with branch analysis the default branch, is a directory at HEAD. The SVN log cache index is
 * named from the connector identifier both when it is created and when the trigger's placeholder
 * is resolved.
 */
package com.melnevo.index.repository.svn;

import static com.melnevo.core.analysis.configuration.model.option.ConfigExposed.EConfigVisibility.ADVANCED;
import static com.melnevo.core.analysis.configuration.model.option.ConfigExposed.EConfigVisibility.EXPERT;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;
import org.solmerio.engine.index.repository.base.IncludeExcludeStepParameter;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.string.StringUtils;
import org.tmatesoft.svn.core.SVNAuthenticationException;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.io.SVNRepository;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.connectors.ExposeConnectorModule;
import com.melnevo.core.analysis.configuration.model.connectors.authentication.CredentialsConnectorModule;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.index.repository.RepositoryChangePersisterBase;
import com.melnevo.index.repository.RepositoryChangeRetrieverBase;
import com.melnevo.index.repository.RepositoryChangeSynchronizerBase;
import com.melnevo.index.repository.base.IntegerRevisionRepositoryConnectorDescriptorBase;

/**
 * Descriptor of the Subversion connector. With branch analysis, the configured URL is expected to contain the
 * {@code trunk} and the branches directory; otherwise the URL is analyzed as a single branch.
 */
@SuppressWarnings("unused")
@ConnectorDescriptor
public class SVNRepositoryConnectorDescriptor extends IntegerRevisionRepositoryConnectorDescriptorBase {

	/** The default branch, i.e. the trunk. */
	public static final String DEFAULT_BRANCH_NAME = SVNUtils.TRUNK_DIR_NAME;

	/** The default directory containing the branches. */
	public static final String DEFAULT_BRANCHES_DIRECTORY = "branches";

	/** Name of the 'branches directory' option. */
	public static final String BRANCHES_DIRECTORY_OPTION = "Branches directory";

	/** Name of the 'enable externals' option. */
	public static final String ENABLE_EXTERNALS_OPTION = "Enable externals";

	/** Name of the 'externals includes' option. */
	public static final String EXTERNALS_INCLUDES_OPTION = "Externals includes";

	/** Name of the 'externals excludes' option. */
	public static final String EXTERNALS_EXCLUDES_OPTION = "Externals excludes";

	/** Name of the 'ignored revisions' option. */
	public static final String IGNORED_REVISIONS_OPTION = "Ignored revisions";

	/** The protocols SVN supports. */
	private static final Set<String> SUPPORTED_PROTOCOLS = Set.of("http", "https", "svn", "svn+ssh", "file");

	/** The directory containing the branches, relative to the repository URL. */
	@ConfigExposed(name = BRANCHES_DIRECTORY_OPTION, visibility = ADVANCED, description = "The directory containing "
			+ "the branches, relative to the repository URL. Only used if branch analysis is enabled; the trunk is "
			+ "expected in the 'trunk' directory next to it.")
	public String branchesDirectory = DEFAULT_BRANCHES_DIRECTORY;

	/** Whether svn:externals are followed. */
	@ConfigExposed(name = ENABLE_EXTERNALS_OPTION, visibility = ADVANCED, description = "Whether files referenced "
			+ "via svn:externals are analyzed as part of the working copy.", dependentOptions = {
					EXTERNALS_INCLUDES_OPTION, EXTERNALS_EXCLUDES_OPTION })
	public boolean enableExternals = false;

	/** Patterns of the directories whose externals are followed. */
	@ConfigExposed(name = EXTERNALS_INCLUDES_OPTION, visibility = EXPERT, multilineText = true, description = "Ant "
			+ "patterns of the directories (relative to the repository URL) whose svn:externals definitions are "
			+ "followed. Leave empty to follow all definitions.")
	public final List<String> externalsIncludePatterns = new ArrayList<>();

	/** Patterns of the directories whose externals are ignored. */
	@ConfigExposed(name = EXTERNALS_EXCLUDES_OPTION, visibility = EXPERT, multilineText = true, description = "Ant "
			+ "patterns of the directories (relative to the repository URL) whose svn:externals definitions are "
			+ "ignored.")
	public final List<String> externalsExcludePatterns = new ArrayList<>();

	/** Revisions that are skipped. */
	@ConfigExposed(name = IGNORED_REVISIONS_OPTION, visibility = EXPERT, multilineText = true, description = "Revisions "
			+ "that are skipped, given as single revisions (e.g. 42) or ranges (e.g. 40-50). Values can be separated "
			+ "by commas or entered on separate lines.")
	public final List<String> ignoredRevisions = new ArrayList<>();

	/** Module connector that resolves repository credentials. */
	@ExposeConnectorModule
	private final CredentialsConnectorModule credentialsModule = CredentialsConnectorModule
			.withoutValidation(CredentialsConnectorModule.ETrailingSlashHandling.STRIP_TRAILING_SLASH);

	/** Creates the descriptor with the trunk as default branch. */
	public SVNRepositoryConnectorDescriptor() {
		// Field initializers run after this super call and before autoExpose, so every exposed
		// option already holds its default value when it is exposed.
		super(ERepositoryConnector.SVN, DEFAULT_BRANCH_NAME);
		autoExpose();
	}

	@Override
	protected ExternalAccount resolveExternalAccount() throws ConnectorValidationException {
		// The module was built with trailing-slash stripping and without its own validation, so
		// URL checks are left to validate below.
		return credentialsModule.resolveExternalAccount(getContext().getExternalAccountProvider());
	}

	@Override
	protected Class<? extends RepositoryChangeSynchronizerBase> getChangeSynchronizer() {
		return SvnChangeSynchronizer.class;
	}

	@Override
	protected Class<? extends RepositoryChangeRetrieverBase> getChangeRetriever() {
		return SvnChangeRetriever.class;
	}

	@Override
	protected Class<? extends RepositoryChangePersisterBase> getChangePersister() {
		return SvnChangePersister.class;
	}

	@Override
	protected Class<? extends RepositoryContentUpdaterBase> getContentUpdater() {
		return SvnContentUpdater.class;
	}

	@Override
	protected void configureIndices(IIndexCreator indexCreator) {
		super.configureIndices(indexCreator);
		// Uses the same name computation as the placeholder resolution in setConnectorParameters,
		// so the trigger refers to exactly the index created here.
		indexCreator.createProjectIndex(SvnLogCacheIndex.class, SvnLogCacheIndex.createIndexName(connectorIdentifier));
	}

	@Override
	protected void setConnectorParameters(TriggerBuilder<?> triggerBuilder, ITriggerCreator triggerCreator)
			throws ProjectConfigurationException {
		// Slashes are trimmed, e.g. "/branches/" is passed as "branches".
		triggerBuilder.setTriggerParameter(SVNRepositoryConnector.BRANCHES_DIRECTORY_PARAMETER,
				getTrimmedBranchesDirectory());
		triggerBuilder.setTriggerParameter(SVNRepositoryConnector.ENABLE_EXTERNALS_PARAMETER, enableExternals);
		// Names are the "externals-" prefix plus the include or exclude parameter name, matching
		// the prefixed parameter object in the connector.
		triggerBuilder.setTriggerParameter(
				SVNRepositoryConnector.EXTERNALS_PATTERN_PREFIX + IncludeExcludeStepParameter.INCLUDE_PATTERN_PARAMETER,
				ITriggerParameter.of(externalsIncludePatterns));
		triggerBuilder.setTriggerParameter(
				SVNRepositoryConnector.EXTERNALS_PATTERN_PREFIX + IncludeExcludeStepParameter.EXCLUDE_PATTERN_PARAMETER,
				ITriggerParameter.of(externalsExcludePatterns));
		// The raw strings are passed on; they are parsed again in the connector's
		// createConnection, after validate has already rejected malformed entries.
		triggerBuilder.setTriggerParameter(SVNRepositoryConnector.IGNORED_REVISIONS_PARAMETER,
				ITriggerParameter.of(ignoredRevisions));
		triggerBuilder.resolveIndexNamePlaceholder(SvnLogCacheIndex.PLACEHOLDER,
				SvnLogCacheIndex.createIndexName(connectorIdentifier));
		credentialsModule.applyToTrigger(triggerBuilder);
		super.setConnectorParameters(triggerBuilder, triggerCreator);
	}

	@Override
	protected Predicate<String> validUriProtocol() {
		// Exact string match against the five schemes http, https, svn, svn+ssh and file.
		return SUPPORTED_PROTOCOLS::contains;
	}

	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();
		try {
			// The parsed set is discarded; only the failure matters, e.g. "40-5x" raises a
			// validation error naming that entry.
			SVNRepositoryConnector.parseIgnoredRevisions(ignoredRevisions);
		} catch (RepositoryException e) {
			throw new ConnectorValidationException(e.getMessage(), e);
		}
		URI uri = getRepositoryUri();
		// http(s) is checked by validateHttpConnection; file URLs only locally by the base class
		if (uri.getScheme().startsWith("svn")) {
			// The prefix test matches both svn and svn+ssh.
			validateRepositoryAccess(uri);
		}
	}

	@Override
	protected void validateHttpConnection(URI uri) throws ConnectorValidationException {
		// HTTP(S) URLs get the same session check as svn URLs.
		validateRepositoryAccess(uri);
	}

	/** Checks that the repository URL is accessible and (with branch analysis) contains the default branch. */
	private void validateRepositoryAccess(URI uri) throws ConnectorValidationException {
		// The session is created before the try block, so finally only closes a session that
		// exists; a failure here leaves nothing to close.
		SVNRepository repository = createRepository(uri);
		try {
			repository.testConnection();
			// INVALID_REVISION (-1) selects HEAD, so a path that was deleted earlier fails this
			// check.
			if (repository.checkPath("", SVNRepository.INVALID_REVISION) != SVNNodeKind.DIR) {
				throw new ConnectorValidationException("The URL " + uri + " does not denote a directory in the "
						+ "latest revision of the repository.");
			}
			if (branchingEnabled) {
				// E.g. default branch "trunk" checks "trunk", while "release" with branches
				// directory "branches" checks "branches/release", both relative to the URL.
				String defaultBranchPath = getBranchPath(getDefaultBranchName());
				if (repository.checkPath(defaultBranchPath, SVNRepository.INVALID_REVISION) != SVNNodeKind.DIR) {
					throw new ConnectorValidationException("The default branch " + getDefaultBranchName()
							+ " was not found at " + defaultBranchPath + " below " + uri + ".");
				}
			}
		} catch (SVNAuthenticationException e) {
			// Authentication failures get their own message; this catch has to precede the
			// SVNException one because SVNAuthenticationException is a subclass of it.
			throw new ConnectorValidationException("Authentication at " + uri + " failed: " + e.getMessage(), e);
		} catch (SVNException e) {
			throw new ConnectorValidationException("Could not access " + uri + ": " + e.getMessage(), e);
		} finally {
			// Runs on every path, including the validation errors thrown inside the try block.
			repository.closeSession();
		}
	}

	@Override
	protected boolean hasPreselectedUIBranchBeforeBranchTransformationUnlikeDefaultBranch(String branchName)
			throws ConnectorValidationException {
		// Without branch analysis the answer is false and the server is not contacted.
		if (!branchingEnabled) {
			return false;
		}
		URI uri = getRepositoryUri();
		SVNRepository repository = createRepository(uri);
		try {
			// True only if the branch is a directory at HEAD; any other node kind or a missing
			// path gives false.
			return repository.checkPath(getBranchPath(branchName), SVNRepository.INVALID_REVISION) == SVNNodeKind.DIR;
		} catch (SVNException e) {
			throw new ConnectorValidationException("Could not access " + uri + ": " + e.getMessage(), e);
		} finally {
			repository.closeSession();
		}
	}

	/** Returns the path of the given branch relative to the repository URL. */
	private String getBranchPath(String branchName) {
		// The trunk sits directly below the URL rather than below the branches directory, in the
		// same way as SVNUtils.createBranchUri.
		if (SVNUtils.TRUNK_DIR_NAME.equals(branchName)) {
			return SVNUtils.TRUNK_DIR_NAME;
		}
		return getTrimmedBranchesDirectory() + "/" + branchName;
	}

	/** Creates a session to the given URL with the account's credentials. */
	private SVNRepository createRepository(URI uri) throws ConnectorValidationException {
		// The account is resolved again on each call, so each session uses the credentials
		// currently configured.
		ExternalAccount account = resolveExternalAccount();
		try {
			return SVNUtils.createRepository(uri.toString(), account.username, account.password);
		} catch (SVNException e) {
			// SVN errors raised while creating the session, for example for a URL SVNKit cannot
			// parse, are reported as an invalid URL.
			throw new ConnectorValidationException("Invalid SVN URL " + uri + ": " + e.getMessage(), e);
		}
	}

	/** Returns the branches directory without leading and trailing slashes. */
	private String getTrimmedBranchesDirectory() {
		// A null directory becomes the empty string before trimming, e.g. "/branches/" becomes
		// "branches".
		return SVNUtils.trimSlashes(StringUtils.emptyIfNull(branchesDirectory));
	}
}
