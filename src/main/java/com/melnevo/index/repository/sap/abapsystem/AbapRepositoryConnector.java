/*
 * Supplies git connections to the local repository kept for an SAP connection. createConnection
 * derives the git directory from the SAP connection identifier and the server option index in the
 * git parameters. It checks that both the directory and its .git subdirectory exist, then builds
 * an AbapGitRepositoryConnection with empty credentials. The static getRepositoryUri performs the
 * same path lookup for callers without a connector instance, such as AbapFilesRetriever. Checked
 * storage and configuration errors are rewrapped, so createConnection throws only
 * RepositoryException.
 */
package com.melnevo.index.repository.sap.abapsystem;

import org.solmerio.engine.index.core.step.IProfilingMonitor;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.repository.base.RepositoryConnectorBase;
import com.melnevo.index.repository.sap.abapsystem.repository.AbapRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.GitPrivateKeyOption;
import com.melnevo.index.repository.git.GitRepositoryConnector;
import com.melnevo.index.repository.git.GitRepositoryConnectorParameterStep;

import java.io.File;
import java.net.URI;

import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Connector that provides the local Git repository created for an SAP
 * connection.
 */
public class AbapRepositoryConnector extends RepositoryConnectorBase<AbapGitRepositoryConnection> {

	/** Name of the parameter holding the SAP connection identifier. */
	public static final String SAP_CONNECTION_IDENTIFIER_PARAMETER = "sap-connection-identifier";

	/**
	 * Preset with the ABAP_GIT connector type; it also provides the server option index used for
	 * the path lookups below.
	 */
	@StepParameterObject
	private final GitRepositoryConnectorParameterStep gitParameters =
			GitRepositoryConnectorParameterStep.builder(new GitRepositoryConnectorParameterStep())
					.withConnectorType(ERepositoryConnector.ABAP_GIT).build();

	/**
	 * This parameter refers to an ID of an existing Melnevo SAP connection.
	 */
	@StepParameter(value = SAP_CONNECTION_IDENTIFIER_PARAMETER, optional = true)
	protected String sapConnectionIdentifier = null;

	@Override
	public AbapGitRepositoryConnection createConnection(
			IProfilingMonitor profilingMonitor,
			ICancelable cancelable,
			IParallelTaskExecutor parallelTaskExecutor
	) throws RepositoryException {
		// Empty user name and password with no private key, because the repository is read from
		// local disk.
		String userName = "";
		String password = "";
		GitPrivateKeyOption privateKeyOption = null;
		try {
			// Both the directory and its .git subdirectory must exist; a bare repository or a
			// missing directory fails with the message below.
			File expectedGitDir = new File(AbapRepositoryConnectorDescriptor
					.getGitDirPath(sapConnectionIdentifier, gitParameters.getServerOptionIndex()));
			if (!expectedGitDir.exists() || !new File(expectedGitDir, ".git").exists()) {
				throw new RepositoryException("There is no git repository at the expected location " +
						expectedGitDir + ". If you are updating the Melnevo Server, you need to copy/link the sap.abap.system directory from the previous Melnevo" +
						" to keep those commits. If you set up a new instance, the next invocation of the SAP synchronization should create the git repository " +
						"and make this error disappear.");
			}
			// Resolves the same git directory again, this time as a URI for the git connection.
			URI repositoryUri = getRepositoryUri(sapConnectionIdentifier,
					gitParameters.getServerOptionIndex());
			return new AbapGitRepositoryConnection(getBaseParameters(), gitParameters,
					repositoryUri, userName, password, privateKeyOption, cancelable);
		} catch (ProjectConfigurationException | StorageException e) {
			// The RepositoryException thrown above is not caught here; only configuration and
			// storage errors are wrapped.
			throw new RepositoryException(e);
		}
	}

	/**
	 * Also used by AbapFilesRetriever, so both classes resolve the same location for a given
	 * identifier.
	 */
	public static URI getRepositoryUri(
			String sapConnectionIdentifier, ServerOptionIndex optionIndex
	) throws ProjectConfigurationException {
		// Get the directory where the GIT directory is located.
		try {
			String combinedPath = AbapRepositoryConnectorDescriptor.getGitDirPath(
					sapConnectionIdentifier, optionIndex).toString();
			// The plain directory path is turned into a git URI by the shared git helper.
			return GitRepositoryConnector.adjustGitUrlAndConvertToUri(combinedPath);
		} catch (StorageException e) {
			// A storage failure during the lookup is reported to callers as a configuration error.
			throw new ProjectConfigurationException(e);
		}
	}
}
