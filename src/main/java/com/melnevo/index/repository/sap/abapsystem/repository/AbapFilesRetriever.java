/*
 * Lists the files of the git repository that stores a SAP connection's ABAP data, leaving out DDIC
 * files that come from SAP. It works out the location from the "SAP connection" option and the
 * server options, and fails early with guidance when nothing exists there. It then reads the file
 * list through the git preview helper, using empty credentials and a fixed default branch.
 */
package com.melnevo.index.repository.sap.abapsystem.repository;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.option.server.ServerOptionIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.git.GitPreviewUtils;
import com.melnevo.index.repository.git.MelnevoGitCredentialsProvider;
import com.melnevo.index.repository.retrievers.IFilesRetriever;
import com.melnevo.index.repository.sap.abapsystem.importer.AbapGitRepositoryConnection;
import com.melnevo.index.repository.sap.abapsystem.AbapRepositoryConnector;

import java.io.File;
import java.net.URI;
import java.util.Collection;
import java.util.List;

import org.jspecify.annotations.NonNull;

/** {@link IFilesRetriever} for the ABAP repository. */
public class AbapFilesRetriever implements IFilesRetriever {

	private final ServerOptionIndex serverOptionIndex;
	private final ConnectorConfiguration connectorConfiguration;

	public AbapFilesRetriever(ServerOptionIndex serverOptionIndex, ConnectorConfiguration connectorConfiguration) {
		this.serverOptionIndex = serverOptionIndex;
		this.connectorConfiguration = connectorConfiguration;
	}

	@Override
	public @NonNull Collection<@NonNull String> fetchFiles() throws RepositoryException, ProjectConfigurationException {
		String sapConnectionIdentifier = connectorConfiguration.getOptionValue("SAP connection");
		URI location = AbapRepositoryConnector.getRepositoryUri(sapConnectionIdentifier, serverOptionIndex);
		// new File(URI) needs an absolute file URI. The existence check turns a missing repository
		// into a RepositoryException with instructions, instead of a failure inside the git
		// helper.
		if (!new File(location).exists()) {
			throw new RepositoryException("There is no git repository at the expected location " + location
					+ ". If you are updating the Melnevo Server, you need to copy/link the sap.abap.system"
					+ " directory from the previous Melnevo to keep those commits. If you set up a new instance,"
					+ " the next invocation of the SAP synchronization should create the git repository and make"
					+ " this error disappear.");
		}
		MelnevoGitCredentialsProvider emptyCredentialsProvider = MelnevoGitCredentialsProvider.createEmptyProvider();

		// use a fixed default branch name for retrieving the files
		connectorConfiguration.setOptionValue("Default branch name", "master");

		// The default branch option was overwritten with "master" on the caller's configuration
		// object just above, so that value stays set after this method returns.
		List<String> allFiles = GitPreviewUtils.retrieveFilesFromGit(location, connectorConfiguration,
				serverOptionIndex, emptyCredentialsProvider, false);
		// Filters the helper's list in place, so the list must be mutable. Every path for which
		// the DDIC check returns true is dropped.
		allFiles.removeIf(AbapGitRepositoryConnection::isDdicFileFromSAP);
		return allFiles;
	}
}
