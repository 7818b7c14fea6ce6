/*
 * Turns a git connector descriptor into the framework's step parameters and later opens a
 * GitRepositoryConnection from them. The descriptor-based constructor fills baseParameters,
 * accountIdentifier and gitParameters. createConnection reads these back, together with the
 * external account, an optional SSH private-key server option and a normalized repository URI. The
 * static helpers resolve key options and rewrite git URLs so that other code can reuse them
 * without a connector instance.
 */
package com.melnevo.index.repository.git;

import com.melnevo.core.accounts.ExternalAccount;
import org.solmerio.engine.index.core.step.IProfilingMonitor;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.connectors.authentication.CredentialsConnectorModule;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.core.options.RepositoryCloneOption;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.base.AccountBasedRepositoryConnectorBase;
import com.melnevo.index.repository.base.RepositoryConnectorBaseParameterStep;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.Optional;

import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.core.pattern.IncludeExcludePatternSupportBase;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.lib.commons.net.UrlUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Connects a git repository.
 */
public class GitRepositoryConnector extends AccountBasedRepositoryConnectorBase<GitRepositoryConnection> {

	/** Git-related parameters. */
	@StepParameterObject
	protected GitRepositoryConnectorParameterStep gitParameters = new GitRepositoryConnectorParameterStep();

	/** Needed by the framework */
	public GitRepositoryConnector() {
		// required for injection
	}

	/** Creates a connector from the given descriptor. */
	public GitRepositoryConnector(GitRepositoryConnectorDescriptorBase gitConnectorDescriptor,
								  GitIndices gitConnectionIndices, IBranchingLayer branchPointerIndexBranchingLayer)
			throws ConnectorValidationException {
		// The test-code matcher kind follows the descriptor's testCodePatternType, while the code
		// pattern built just below is always Ant-style.
		IncludeExcludePatternSupportBase testCodePatternSupport = getIncludeExcludePatternSupport(gitConnectorDescriptor);
		baseParameters = RepositoryConnectorBaseParameterStep.builder(gitConnectorDescriptor.getConnectorIdentifier(),
						gitConnectorDescriptor.getDefaultBranchName())
				.withCodePattern(new IncludeExcludeAntPatternSupport(gitConnectorDescriptor.codeIncludePatterns, gitConnectorDescriptor.codeExcludePatterns))
				.withTestCodePatternType(gitConnectorDescriptor.testCodePatternType)
				.withTestCodePattern(testCodePatternSupport)
				.withBranchPattern(gitConnectorDescriptor.branchIncludePatterns, gitConnectorDescriptor.branchExcludePatterns)
				.withBranchingEnabled(gitConnectorDescriptor.branchingEnabled)
				.withPathSuffix(gitConnectorDescriptor.getPathSuffix())
				.withPollingInterval(gitConnectorDescriptor.pollingInterval)
				.build();
		// A descriptor without an account identifier leaves this field null.
		accountIdentifier = CredentialsConnectorModule.getAccountIdentifier(gitConnectorDescriptor).orElse(null);
		// The git indices and branching layer are required builder arguments. Of the additional
		// ref spec mappings, only the keys are passed on as user-requested ref specs.
		gitParameters = GitRepositoryConnectorParameterStep.builder(gitConnectionIndices, branchPointerIndexBranchingLayer)
				.withIsIncludeSubModules(gitConnectorDescriptor.isIncludeSubModules())
				.withSshKeyIdentifier(gitConnectorDescriptor.getPrivateKeyId())
				.withSubModuleRecursionDepth(gitConnectorDescriptor.getSubModuleRecursionDepth())
				.withImportantBranchPatterns(gitConnectorDescriptor.importantBranchPatterns)
				.withUserRequestedRefSpecs(gitConnectorDescriptor.getAdditionalRefSpecMappings().keySet())
				.withConnectorType(gitConnectorDescriptor.getRepositoryType())
				.build();
	}

	private static @NonNull IncludeExcludePatternSupportBase getIncludeExcludePatternSupport(GitRepositoryConnectorDescriptorBase gitConnectorDescriptor) {
		// The switch expression must cover every constant of the pattern type enum, so adding a
		// constant without a case here stops compilation.
		IncludeExcludePatternSupportBase testCodePatternSupport = switch (gitConnectorDescriptor.testCodePatternType) {
			case ANT -> new IncludeExcludeAntPatternSupport(gitConnectorDescriptor.testCodeIncludePatterns, gitConnectorDescriptor.testCodeExcludePatterns);
			case REGEX -> new IncludeExcludeRegexSupport(gitConnectorDescriptor.testCodeIncludePatterns, gitConnectorDescriptor.testCodeExcludePatterns);
		};
		return testCodePatternSupport;
	}

	@Override
	public GitRepositoryConnection createConnection(IProfilingMonitor profilingMonitor, ICancelable cancelable,
													IParallelTaskExecutor parallelTaskExecutor) throws RepositoryException {
		// The external account's URI is the base of the connection target; the configured path
		// suffix is appended to it before normalization.
		ExternalAccount externalAccount = getExternalAccount();
		try {
			GitCredentials gitCredentials = new GitCredentials(externalAccount,
					adjustGitUrlAndConvertToUri(externalAccount.uri, getBaseParameters().getPathSuffix()),
					getPrivateKeyOption());

			return new GitRepositoryConnection(getBaseParameters(), gitParameters, gitCredentials, cancelable);
		} catch (ProjectConfigurationException e) {
			// A URL that cannot be turned into a URI surfaces as a ProjectConfigurationException;
			// it is rewrapped to fit this method's declared RepositoryException.
			throw new RepositoryException(e);
		}
	}

	/** Loads an {@link GitPrivateKeyOption} for the given key id. */
	protected @Nullable GitPrivateKeyOption getPrivateKeyOption() throws RepositoryException {
		// No configured key, or an empty key id, becomes null for GitCredentials.
		return getPrivateKeyOption(gitParameters.getServerOptionIndex(), gitParameters.getSshKeyIdentifier()).orElse(
				null);
	}

	/** Loads an {@link GitPrivateKeyOption} for the given key id. */
	public static Optional<GitPrivateKeyOption> getPrivateKeyOption(ServerOptionIndex serverOptionIndex,
																	String sshKeyIdentifier) throws RepositoryException {
		// An empty identifier means no SSH key is configured, so the server option registry is not
		// consulted at all.
		if (StringUtils.isEmpty(sshKeyIdentifier)) {
			return Optional.empty();
		}
		try {
			// Reads the "git.privatekey" multi-option entry keyed by the identifier; any
			// StorageException becomes a RepositoryException naming that id.
			return Optional.of(ServerOptionRegistry.getInstance()
					.<GitPrivateKeyOption>getServerMultiOption("git.privatekey", sshKeyIdentifier,
							GitPrivateKeyOption.class, serverOptionIndex));
		} catch (StorageException e) {
			throw new RepositoryException("No SSH Key setting found with the id '" + sshKeyIdentifier
					+ "'. Were they deleted?", e);
		}
	}

	/** Loads the configured repository clone directory. */
	protected Path getRepositoryCloneDirectory() throws RepositoryException {
		try {
			// A StorageException while reading the clone directory option is reported as a missing
			// working directory.
			return RepositoryCloneOption.getRepositoryCloneDirectory(gitParameters.getServerOptionIndex());
		} catch (StorageException e) {
			throw new RepositoryException(
					"No working directory configured. Please configure one under Admin > Settings", e);
		}
	}

	/**
	 * Adjusts the provided git url to be compliant and before converting it to an URI. This resolves some compatibility
	 * issues with git.
	 */
	public static URI adjustGitUrlAndConvertToUri(String url) throws ProjectConfigurationException {
		// An empty suffix leaves the URL unchanged apart from the rewriting below.
		return adjustGitUrlAndConvertToUri(url, "");
	}

	/**
	 * Adjusts the provided git url to be compliant and before converting it to an URI. This resolves some compatibility
	 * issues with git.
	 */
	public static URI adjustGitUrlAndConvertToUri(String url, String pathSuffix) throws ProjectConfigurationException {
		// The suffix is joined first, so the git-at rewrite and the protocol detection see the
		// full URL.
		String combinedUrl = concatenateUriAndPathSuffix(url, pathSuffix);
		String newUrl = GitUtils.rewriteGitAtUrl(combinedUrl);
		// An empty result means the string carries no recognized git protocol prefix.
		Optional<EGitProtocol> protocol = EGitProtocol.fromUri(newUrl);
		try {
			// A string with no protocol is taken as a local path only if it exists on disk; such a
			// path gets the FILE protocol prefix. A non-existent string is parsed unchanged.
			if (protocol.isEmpty() && new File(newUrl).exists()) {
				newUrl = EGitProtocol.FILE.getUrlPrefix() + newUrl;
			}
			return UrlUtils.parseUri(newUrl);
		} catch (URISyntaxException e) {
			// Syntax errors are reported as configuration problems, not repository failures.
			throw new ProjectConfigurationException(e);
		}
	}

}
