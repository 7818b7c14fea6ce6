/*
 * Reads the commit messages of one branch of the git repository that stores a SAP connection's
 * ABAP data. The constructor opens the server option index from the global storage system. Each
 * fetch then works out the repository location from the connector's "SAP connection" option and
 * those server options. It passes the location and the configuration to the shared git preview
 * helper.
 */
package com.melnevo.index.repository.sap.abapsystem.repository;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.option.server.ServerOptionIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.git.GitPreviewUtils;
import com.melnevo.index.repository.retrievers.ICommitMessagesRetriever;

import java.net.URI;
import java.util.List;

import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.NullMarked;

/** {@link ICommitMessagesRetriever} for the ABAP repository. */
@NullMarked
public class AbapCommitMessagesRetriever implements ICommitMessagesRetriever {

	private final ConnectorConfiguration connectorConfiguration;
	private final ServerOptionIndex serverOptionIndex;

	public AbapCommitMessagesRetriever(ConnectorConfiguration connectorConfiguration, GlobalStorageSystem storageSystem) throws StorageException {
		this.connectorConfiguration = connectorConfiguration;
		// Opened once here, so a StorageException from opening the index makes construction fail
		// instead of surfacing later during a fetch.
		serverOptionIndex = storageSystem.openGlobalIndex(ServerOptionIndex.class);
	}

	@Override
	public List<String> fetchCommitMessages(String branchName)
			throws RepositoryException, ProjectConfigurationException {
		// Worked out again on every fetch, unlike the branch retriever, which fixes the location
		// at construction. Option changes made between calls are therefore picked up.
		URI location = getRepositoryUri(connectorConfiguration);

		return GitPreviewUtils.retrieveCommitMessagesFromGit(branchName, location, connectorConfiguration,
				serverOptionIndex, null, false);
	}

	private URI getRepositoryUri(ConnectorConfiguration connectorConfiguration) throws RepositoryException {
		String sapConnectionIdentifier = connectorConfiguration.getOptionValue("SAP connection");
		try {
			return AbapRepositoryConnectorDescriptor.getGitDirPath(sapConnectionIdentifier, serverOptionIndex);
		} catch (StorageException e) {
			// Wraps the storage failure so this method only reports RepositoryException, with the
			// original kept as the cause.
			throw new RepositoryException("Could not determine git repository path", e);
		}
	}
}
