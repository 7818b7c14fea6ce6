/*
 * Builds the Gerrit repository connection from values placed in its annotated fields under the
 * parameter keys declared below. GerritRepositoryConnectorDescriptor writes those values as
 * trigger parameters under the same keys. createConnection rejects a missing project, resolves the
 * external account and turns the account URI into a base URI that ends in a slash. It then hands
 * that URI, the credentials, the merge request index and all Gerrit options to a new
 * GerritRepositoryConnection. URI and configuration failures are all rethrown as
 * RepositoryException.
 */
package com.melnevo.index.repository.git.gerrit;

import com.melnevo.core.accounts.ExternalAccount;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.step.IProfilingMonitor;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.core.rest.client.authenticaton.ERestClientAuthenticationMode;
import com.melnevo.index.merge_request.MergeRequestIndex;
import com.melnevo.index.repository.git.GitIndices;
import com.melnevo.index.repository.git.GitRepositoryConnector;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;

import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Repository connector for Gerrit.
 */
public class GerritRepositoryConnector extends GitRepositoryConnector {

	/**
	 * Keys under which the descriptor stores trigger parameters and from which the annotated
	 * fields below are filled; a key changed here must match the descriptor's call for the value
	 * to arrive.
	 */
	public static final String MINIMUM_CREATION_DATE_OR_REVISION_PARAMETER = "minimum-creation-date-and-revision";
	public static final String GERRIT_PROJECT_PARAMETER = "gerrit-project";
	public static final String FETCH_MERGED_CHANGES = "fetch-merged-changes";
	public static final String READ_TIMEOUT_PARAMETER = "read-timeout";
	public static final String AUTHENTICATION_MODE_PARAMETER = "authentication-mode";

	/** Stores the persisted merge requests of this repository. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected MergeRequestIndex mergeRequestIndex;

	/** The Gerrit project name. */
	@StepParameter(GERRIT_PROJECT_PARAMETER)
	private String projectName;

	/**
	 * Optional: The minimum creation date or revision. Only changes created after
	 * this will be considered. If a change is merged or abandoned before the first
	 * analysis run, it will be ignored completely.
	 */
	@StepParameter(value = MINIMUM_CREATION_DATE_OR_REVISION_PARAMETER, optional = true)
	private String minimumCreationDateOrRevision;

	/** Optional: If enabled, merged changes are also fetched. */
	@StepParameter(value = FETCH_MERGED_CHANGES, optional = true)
	private boolean fetchMergedChanges;

	/** Optional: The read timeout for Gerrit queries. */
	@StepParameter(value = READ_TIMEOUT_PARAMETER, optional = true)
	private Duration readTimeout = GerritAnalysisResultUploader.UPLOAD_TIMEOUT;

	/** Optional: The authentication mode for Gerrit queries. */
	@StepParameter(value = AUTHENTICATION_MODE_PARAMETER, optional = true)
	private ERestClientAuthenticationMode authenticationMode = ERestClientAuthenticationMode.BASIC;


	public GerritRepositoryConnector() {
		super();
	}

	/**
	 * Passes the descriptor, Git indices and branching layer unchanged to the Git base connector,
	 * which may reject them with ConnectorValidationException.
	 */
	public GerritRepositoryConnector(GerritRepositoryConnectorDescriptor connectorDescriptor, GitIndices gitIndices,
									 IBranchingLayer branchPointerIndexBranchingLayer) throws ConnectorValidationException {
		super(connectorDescriptor, gitIndices, branchPointerIndexBranchingLayer);
	}

	@Override
	public GerritRepositoryConnection createConnection(IProfilingMonitor profilingMonitor, ICancelable cancelable,
													   IParallelTaskExecutor parallelTaskExecutor) throws RepositoryException {
		// The account supplies the server URI, username and password used to build the connection
		// below.
		ExternalAccount account = getExternalAccount();
		// A null or empty project name fails here, before any URI is built or any connection is
		// created.
		if (StringUtils.isEmpty(projectName)) {
			throw new RepositoryException("No project given, cannot create Gerrit connection!");
		}
		try {
			// The URISyntaxException caught below can only come from the
			// GerritRepositoryConnection constructor, because getRepositoryUri already wraps its
			// own URI errors in RepositoryException.
			return new GerritRepositoryConnection(getBaseParameters(), gitParameters,
					getRepositoryUri(account, getBaseParameters().getPathSuffix()),
					account.username, account.password, projectName, mergeRequestIndex, getPrivateKeyOption(),
					authenticationMode, readTimeout, minimumCreationDateOrRevision, fetchMergedChanges, cancelable);
		} catch (URISyntaxException e) {
			throw new RepositoryException("Could not create Git repository connection", e);
		}
	}

	private static URI getRepositoryUri(ExternalAccount externalAccount, String pathSuffix) throws RepositoryException {
		try {
			URI baseUrl = GitRepositoryConnector.adjustGitUrlAndConvertToUri(externalAccount.uri, pathSuffix);
			String projectUrl = StringUtils.ensureEndsWith(baseUrl.toString(), "/");
			return new URI(projectUrl);
		} catch (URISyntaxException | ProjectConfigurationException e) {
			throw new RepositoryException(e);
		}
	}

}
