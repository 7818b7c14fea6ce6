/*
 * A Git connector base for webhook-driven repositories, whose descriptor supplies the repository
 * URI. createConnection fetches the external account, parses the URI and builds a
 * GitRepositoryConnection with credentials from that account. The fetched account is kept in a
 * field that getUsername reads, so getUsername relies on createConnection having run first.
 */
package com.melnevo.index.repository.git.common;

import com.melnevo.core.accounts.ExternalAccount;
import org.solmerio.engine.index.core.step.IProfilingMonitor;
import org.solmerio.engine.index.core.annotations.StepParameter;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.git.GitCredentials;
import com.melnevo.index.repository.git.GitIndices;
import com.melnevo.index.repository.git.GitRepositoryConnection;
import com.melnevo.index.repository.git.GitRepositoryConnector;

import java.net.URI;
import java.net.URISyntaxException;

import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for repository connectors that are intended for usage with Melnevo Webhooks.
 */
public abstract class WebHookBasedGitRepositoryConnectorBase
		extends GitRepositoryConnector {

	/** Configured remote repository URI. */
	@StepParameter("repository-uri")
	private String repositoryUri;

	/**
	 * This field is unset until createConnection stores the account here; the password and the
	 * default username are both taken from it.
	 */
	private ExternalAccount externalAccountCredentials;

	/** Default constructor. */
	protected WebHookBasedGitRepositoryConnectorBase() {
	}

	protected WebHookBasedGitRepositoryConnectorBase(
			WebHookBasedGitRepositoryConnectorDescriptorBase connectorDescriptor,
			GitIndices base,
			IBranchingLayer branchPointerIndexBranchingLayer
	) throws ConnectorValidationException {
		super(connectorDescriptor, base, branchPointerIndexBranchingLayer);
		// The descriptor's URI is kept as a string and parsed again on each createConnection call.
		this.repositoryUri = connectorDescriptor.getRepositoryUri().toString();
	}

	@Override
	public GitRepositoryConnection createConnection(
			IProfilingMonitor profilingMonitor,
			ICancelable cancelable,
			IParallelTaskExecutor parallelTaskExecutor
	) throws RepositoryException {
		// The account is fetched again on every connection, so credential changes apply to new
		// connections.
		externalAccountCredentials = getExternalAccount();

		URI uri;
		try {
			uri = new URI(repositoryUri);
		} catch (URISyntaxException e) {
			throw new RepositoryException(e);
		}
		return new GitRepositoryConnection(getBaseParameters(),
				gitParameters,
				new GitCredentials(getUsername(),
						externalAccountCredentials.password,
						uri,
						getPrivateKeyOption()),
				cancelable, StringUtils.isEmpty(gitParameters.getSshKeyIdentifier())
		);
	}

	/**
	 * By default this returns the username of the account fetched by the most recent
	 * createConnection call; subclasses may override it.
	 */
	protected String getUsername() {
		return externalAccountCredentials.username;
	}
}
