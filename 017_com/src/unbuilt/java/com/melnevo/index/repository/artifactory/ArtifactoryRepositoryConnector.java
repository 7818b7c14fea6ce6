/*
 * Completes the Artifactory repository info with this connector's credentials and path suffix,
 * then hands it, along with the connector's branch, date and pattern settings, to a new
 * ArtifactoryRepositoryConnection.
 */
package com.melnevo.index.repository.artifactory;

import com.melnevo.index.repository.artifact_store.artifactory.ArtifactoryRepositoryInfo;

import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.base.AccountBasedRepositoryConnectorBase;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.logging.ILogger;

/** Repository connector for Artifactory repositories. */
public class ArtifactoryRepositoryConnector extends AccountBasedRepositoryConnectorBase {

	/** The repository information. */
	@ASolmeRioParameterObject
	public ArtifactoryRepositoryInfo repositoryInfo = new ArtifactoryRepositoryInfo();

	/** Creates a repository connection. */
	@Override
	protected IRepositoryConnection createConnection(ILogger logger) throws RepositoryException {
		// Must run before the connection is built, because the connection reads the credentials'
		// URI and creates clients from this info object.
		repositoryInfo.completeInfo(getExternalCredentials(), pathSuffix, externalCredentialsIndex);
		// The connection keeps this same info instance rather than a copy, and its close() closes
		// that instance.
		return new ArtifactoryRepositoryConnection(connectionIdentifier, defaultBranchName, codePatternSupport,
				testCodePatternSupport, startDateOrRevision, endDateOrRevision, branchingEnabled, branchPatternSupport,
				repositoryInfo);
	}

}
