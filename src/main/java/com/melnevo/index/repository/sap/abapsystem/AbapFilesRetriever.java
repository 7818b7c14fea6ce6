/*
 * Lists the file paths of the local git repository that belongs to the SAP connection named in a
 * connector configuration. It resolves the repository URI through
 * AbapRepositoryConnector.getRepositoryUri and fails early if that location does not exist. It
 * forces the connector's default branch option to master on the passed-in configuration, which the
 * caller also sees. It then reads files with empty credentials and without fetching, and finally
 * drops DDIC files from SAP namespaces using AbapGitRepositoryConnection.isDdicFileFromSAP.
 */
package com.melnevo.index.repository.sap.abapsystem;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.repository.git.GitPreviewUtils;
import com.melnevo.index.repository.git.GitUtils;
import com.melnevo.index.repository.git.MelnevoGitCredentialsProvider;
import com.melnevo.index.repository.retrievers.IFilesRetriever;

import java.io.File;
import java.net.URI;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.index.shared.RepositoryException;
import org.jspecify.annotations.NonNull;

/**
 * Retrieves the files from the local Git repository of the SAP connection
 * configured in an ABAP connector.
 */
public class AbapFilesRetriever implements IFilesRetriever {

	private final ServerOptionIndex serverOptionIndex;

	private final ConnectorConfiguration connectorConfiguration;

	public AbapFilesRetriever(
			ServerOptionIndex serverOptionIndex, ConnectorConfiguration connectorConfiguration
	) {
		this.serverOptionIndex = serverOptionIndex;
		this.connectorConfiguration = connectorConfiguration;
	}

	@Override
	public @NonNull Collection<@NonNull String> fetchFiles() throws RepositoryException, ProjectConfigurationException {
		// The option value is passed on unchanged; turning it into a git directory happens inside
		// getRepositoryUri.
		String sapConnectionIdentifier = connectorConfiguration.getOptionValue("SAP connection");
		URI location = AbapRepositoryConnector.getRepositoryUri(sapConnectionIdentifier, serverOptionIndex);

		// Only the location itself is checked here, not a .git subdirectory, unlike
		// AbapRepositoryConnector.createConnection.
		if (!new File(location).exists()) {
			throw new RepositoryException("There is no git repository at the expected location " + location +
					". If you are updating the Melnevo Server, you need to copy/link the sap.abap.system directory from the previous Melnevo" +
					" to keep those commits. If you set up a new instance, the next invocation of the SAP synchronization should create the git repository " +
					"and make this error disappear.");
		}

		// The repository is local, so no user name, password or key is supplied.
		MelnevoGitCredentialsProvider emptyCredentialsProvider = GitUtils.createEmptyCredentialsProvider();

		// ABAP connectors always use "master" as the default branch name.
		connectorConfiguration.setOptionValue("Default branch name", "master");

		// Don't clone/fetch the git repository, because it already exists.
		List<String> allFiles = GitPreviewUtils.retrieveFilesFromGit(location, connectorConfiguration,
				serverOptionIndex, emptyCredentialsProvider, false);

		// Remove DDIC files that stem from SAP-owned namespaces.
		allFiles.removeIf(AbapGitRepositoryConnection::isDdicFileFromSAP);
		// The list is filtered in place by removeIf, which requires retrieveFilesFromGit to return
		// a modifiable list; otherwise UnsupportedOperationException is thrown.
		return allFiles;
	}

}
