/*
 * Lists the branches of the git repository that holds a configured SAP connection's ABAP data. The
 * constructor works out the repository location once, from the connector's "SAP connection" option
 * and the server options. Each fetchBranches call then reads the branches from that fixed location
 * through the shared git helper.
 */
package com.melnevo.index.repository.sap.abapsystem.repository;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.option.server.ServerOptionIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.git.GitBranchRetrieverUtils;
import com.melnevo.index.repository.retrievers.IBranchRetriever;

import java.net.URI;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.NullMarked;

/** {@link IBranchRetriever} for the ABAP repository. */
@NullMarked
public class AbapBranchRetriever implements IBranchRetriever {

	/**
	 * Set once at construction, so later changes to the connection option or the server options do
	 * not affect this instance.
	 */
	private final URI repositoryUri;

	public AbapBranchRetriever(
			ConnectorConfiguration connectorConfiguration,
			ServerOptionIndex serverOptionIndex
	) throws RepositoryException {
		repositoryUri = getRepositoryUri(connectorConfiguration, serverOptionIndex);
	}

	private static URI getRepositoryUri(
			ConnectorConfiguration connectorConfiguration,
			ServerOptionIndex serverOptionIndex
	) throws RepositoryException {
		String sapConnectionIdentifier = connectorConfiguration.getOptionValue("SAP connection");
		try {
			return AbapRepositoryConnectorDescriptor.getGitDirPath(sapConnectionIdentifier, serverOptionIndex);
		} catch (StorageException e) {
			// The StorageException from the location lookup is wrapped, so callers only handle
			// RepositoryException, with the storage failure kept as its cause.
			throw new RepositoryException("Could not determine git repository path", e);
		}
	}

	@Override
	public Set<String> fetchBranches() throws RepositoryException, ProjectConfigurationException {
		return GitBranchRetrieverUtils.getBranchesFromLocalGitRepository(repositoryUri);
	}
}
