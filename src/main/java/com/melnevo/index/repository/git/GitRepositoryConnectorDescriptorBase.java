package com.melnevo.index.repository.git;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Constants;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed.EConfigVisibility;
import com.melnevo.index.repository.RepositoryChangePersisterBase;
import com.melnevo.index.repository.RepositoryChangeRetrieverBase;
import com.melnevo.index.repository.RepositoryChangeSynchronizerBase;
import com.melnevo.index.repository.base.UriBasedRepositoryConnectorDescriptorBase;
import com.melnevo.index.repository.git.cross_repo_merge_requests.CrossRepositoryMergeRequestSourceBranchesIndex;

/**
 * Base class of the descriptors of git based repository connectors. It holds the git specific options (submodules,
 * SSH key, important branches, additional ref specs), hands them to the git triggers and checks that the remote
 * repository can be reached.
 */
public abstract class GitRepositoryConnectorDescriptorBase extends UriBasedRepositoryConnectorDescriptorBase {

	/** Name of the option holding the id of the SSH private key setting. */
	public static final String SSH_PRIVATE_KEY_ID_OPTION_NAME = "SSH Private Key ID";

	/** Trigger parameter: whether submodules are analyzed. */
	public static final String INCLUDE_SUB_MODULES_PARAMETER = "include-sub-modules";

	/** Trigger parameter: how deep nested submodules are followed. */
	public static final String SUB_MODULE_RECURSION_DEPTH_PARAMETER = "sub-module-recursion-depth";

	/** Trigger parameter: the id of the SSH private key setting. */
	public static final String SSH_KEY_IDENTIFIER_PARAMETER = "ssh-key-identifier";

	/** Trigger parameter: the patterns of the branches preferred when labeling commits. */
	public static final String IMPORTANT_BRANCH_PATTERNS_PARAMETER = "important-branch-patterns";

	/** Trigger parameter: additional ref specs to fetch. */
	public static final String USER_REQUESTED_REF_SPECS_PARAMETER = "user-requested-ref-specs";

	/** Trigger parameter: the type of the git connector. */
	public static final String GIT_CONNECTOR_TYPE_PARAMETER = "git-connector-type";

	@ConfigExposed(name = "Include Submodules", visibility = EConfigVisibility.EXPERT, description = "Whether the files of git submodules are analyzed as part of the repository.")
	private boolean includeSubModules = false;

	@ConfigExposed(name = "Submodule recursion depth", visibility = EConfigVisibility.EXPERT, description = "How deep nested submodules are followed, if submodules are included.")
	private int subModuleRecursionDepth = 10;

	@ConfigExposed(name = SSH_PRIVATE_KEY_ID_OPTION_NAME, visibility = EConfigVisibility.ADVANCED, description = "The id of the SSH private key setting (see Admin > Settings) used to clone the repository via SSH.")
	private @Nullable String privateKeyId;

	/** Regex patterns of branches whose names are preferred when a commit is contained in several branches. */
	@ConfigExposed(name = "Important branches", visibility = EConfigVisibility.EXPERT, multilineText = true, description = "Regex patterns of branches whose names are preferred when a commit belongs to several branches.")
	public final List<String> importantBranchPatterns = new ArrayList<>();

	/**
	 * Ref specs fetched in addition to the branches, each mapped to a regex with one group that extracts the names
	 * of the fetched refs from their destination refs.
	 */
	@ConfigExposed(name = "Additional ref specs", visibility = EConfigVisibility.EXPERT, description = "Ref specs (e.g. '+refs/notes/*:refs/notes/*') fetched in addition to the branches, each mapped to a regex with one group extracting the ref name from the destination ref.")
	protected final PairList<String, String> additionalRefSpecs = new PairList<>();

	/** Constructor. */
	protected GitRepositoryConnectorDescriptorBase(ERepositoryConnector connectorType) {
		super(connectorType, "master");
	}

	/** Returns whether submodules are analyzed. */
	public boolean isIncludeSubModules() {
		return includeSubModules;
	}

	/** Returns the configured submodule recursion depth. */
	public int getSubModuleRecursionDepth() {
		return subModuleRecursionDepth;
	}

	/** Returns the id of the SSH private key setting or null if none is configured. */
	public @Nullable String getPrivateKeyId() {
		if (StringUtils.isEmpty(privateKeyId)) {
			return null;
		}
		return privateKeyId;
	}

	/** Returns the additional ref specs mapped to the patterns extracting the ref names. */
	public Map<String, Pattern> getAdditionalRefSpecMappings() {
		Map<String, Pattern> result = new LinkedHashMap<>();
		for (Pair<String, String> refSpec : additionalRefSpecs) {
			result.put(refSpec.getFirst(), Pattern.compile(refSpec.getSecond()));
		}
		return result;
	}

	/** Returns the ref specs fetched in addition to the branches. */
	public Set<String> getUserRequestedRefSpecs() {
		return getAdditionalRefSpecMappings().keySet();
	}

	/** Returns the identifier of the repository (the connector identifier). */
	public String getRepositoryIdentifier() {
		return getConnectorIdentifier();
	}

	@Override
	protected void configureIndices(ConnectorDescriptorBase.IIndexCreator indexCreator) {
		super.configureIndices(indexCreator);
		indexCreator.createProjectIndex(GitRepositoryInfoIndex.class,
				GitRepositoryInfoIndex.createIndexName(connectorIdentifier));
		indexCreator.createProjectIndex(GitBranchPointerIndex.class,
				GitBranchPointerIndex.createIndexName(connectorIdentifier));
		indexCreator.createProjectIndex(CrossRepositoryMergeRequestSourceBranchesIndex.class,
				CrossRepositoryMergeRequestSourceBranchesIndex.createIndexName(connectorIdentifier));
	}

	@Override
	protected void setConnectorParameters(TriggerBuilder<?> triggerBuilder,
			ConnectorDescriptorBase.ITriggerCreator triggerCreator) throws ProjectConfigurationException {
		super.setConnectorParameters(triggerBuilder, triggerCreator);
		// the triggers' connection reads URL and credentials from this account (AccountBasedRepositoryConnectorBase)
		try {
			triggerBuilder.setTriggerParameter("account-identifier", resolveExternalAccount().accountName);
		} catch (ConnectorValidationException e) {
			throw new ProjectConfigurationException(e, null);
		}
		triggerBuilder.setTriggerParameter(INCLUDE_SUB_MODULES_PARAMETER, includeSubModules);
		triggerBuilder.setTriggerParameter(SUB_MODULE_RECURSION_DEPTH_PARAMETER, subModuleRecursionDepth);
		if (getPrivateKeyId() != null) {
			triggerBuilder.setTriggerParameter(SSH_KEY_IDENTIFIER_PARAMETER, getPrivateKeyId());
		}
		triggerBuilder.setTriggerParameter(IMPORTANT_BRANCH_PATTERNS_PARAMETER,
				ITriggerParameter.of(importantBranchPatterns));
		triggerBuilder.setTriggerParameter(USER_REQUESTED_REF_SPECS_PARAMETER,
				ITriggerParameter.of(new ArrayList<>(getUserRequestedRefSpecs())));
		triggerBuilder.setTriggerParameter(GIT_CONNECTOR_TYPE_PARAMETER, ITriggerParameter.of(getRepositoryType()));
		triggerBuilder.resolveIndexNamePlaceholder(GitRepositoryInfoIndex.PLACEHOLDER,
				GitRepositoryInfoIndex.createIndexName(connectorIdentifier));
		triggerBuilder.resolveIndexNamePlaceholder(GitBranchPointerIndex.PLACEHOLDER,
				GitBranchPointerIndex.createIndexName(connectorIdentifier));
		triggerBuilder.resolveIndexNamePlaceholder(CrossRepositoryMergeRequestSourceBranchesIndex.PLACEHOLDER,
				CrossRepositoryMergeRequestSourceBranchesIndex.createIndexName(connectorIdentifier));
	}

	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();
		if (subModuleRecursionDepth < 0) {
			throw new ConnectorValidationException("The submodule recursion depth must not be negative.");
		}
		for (Pair<String, String> refSpec : additionalRefSpecs) {
			try {
				Pattern.compile(refSpec.getSecond());
			} catch (PatternSyntaxException e) {
				throw new ConnectorValidationException(
						"Invalid pattern for additional ref spec '" + refSpec.getFirst() + "': " + e.getMessage(), e);
			}
		}
		try {
			validateRemoteRepository(getRepositoryUri());
		} catch (RepositoryException e) {
			throw new ConnectorValidationException(e.getMessage(), e);
		}
	}

	/** Checks that the remote repository can be listed with the configured credentials. */
	protected void validateRemoteRepository(URI repositoryUri) throws RepositoryException, ConnectorValidationException {
		if ("file".equals(repositoryUri.getScheme())) {
			return;
		}
		ExternalAccount account = resolveExternalAccount();
		MelnevoGitCredentialsProvider credentials = new MelnevoGitCredentialsProvider(account.username,
				account.password, null);
		try {
			Git.lsRemoteRepository().setRemote(repositoryUri.toString()).setCredentialsProvider(credentials)
					.setHeads(true).call();
		} catch (GitAPIException e) {
			throw new ConnectorValidationException(
					"Could not access the git repository at " + repositoryUri + ": " + e.getMessage(), e);
		}
	}

	/** Checks the branches and tags of the remote repository for one of the given name. */
	@Override
	protected boolean hasPreselectedUIBranchBeforeBranchTransformationUnlikeDefaultBranch(String branchName)
			throws ConnectorValidationException {
		URI repositoryUri = getRepositoryUri();
		ExternalAccount account = resolveExternalAccount();
		try {
			return Git.lsRemoteRepository().setRemote(repositoryUri.toString())
					.setCredentialsProvider(new MelnevoGitCredentialsProvider(account.username, account.password, null))
					.setHeads(true).setTags(true).call().stream()
					.anyMatch(ref -> ref.getName().equals(Constants.R_HEADS + branchName)
							|| ref.getName().equals(Constants.R_TAGS + branchName));
		} catch (GitAPIException e) {
			throw new ConnectorValidationException(
					"Could not list the branches of " + repositoryUri + ": " + e.getMessage(), e);
		}
	}

	@Override
	protected boolean validateRevision(String revision) {
		return GitRefUtils.isCommitHashOrHeadRef(revision);
	}

	@Override
	protected Class<? extends RepositoryChangeSynchronizerBase> getChangeSynchronizer() {
		return GitChangeSynchronizer.class;
	}

	@Override
	protected Class<? extends RepositoryChangeRetrieverBase> getChangeRetriever() {
		return GitChangeRetriever.class;
	}

	@Override
	protected Class<? extends RepositoryChangePersisterBase> getChangePersister() {
		return GitChangePersister.class;
	}

	@Override
	protected Class<? extends RepositoryContentUpdaterBase> getContentUpdater() {
		return GitContentUpdater.class;
	}
}
