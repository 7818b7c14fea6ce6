/*
 * Lists every file at HEAD below the analyzed SVN location, as paths relative to that location.
 * The location is the account URI plus the optional path suffix option; when branch analysis is
 * enabled, it descends further into the default branch, which is directly below the URI for the
 * trunk and below the branches directory for any other branch. The listing runs with the account's
 * username and password, and SVN failures are rethrown as RepositoryException with the same
 * message.
 */
package com.melnevo.index.repository.svn;

import java.util.Collection;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NullMarked;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.index.repository.base.RepositoryConnectorDescriptorBase;
import com.melnevo.index.repository.base.UriBasedRepositoryConnectorDescriptorBase;
import com.melnevo.index.repository.retrievers.IFilesRetriever;

/**
 * Lists the files of the default branch at the head revision of an SVN repository (relative to the branch).
 */
@NullMarked
public class SVNFilesRetriever implements IFilesRetriever {

	private final ConnectorConfiguration connectorConfiguration;

	private final ExternalAccount credentials;

	/** Constructor. */
	public SVNFilesRetriever(ConnectorConfiguration connectorConfiguration, ExternalAccount credentials) {
		this.connectorConfiguration = connectorConfiguration;
		this.credentials = credentials;
	}

	@Override
	public Collection<String> fetchFiles() throws RepositoryException {
		// A missing path suffix option becomes an empty segment, so the account URI is used
		// unchanged.
		String repositoryUri = UniformPathUtils.concatenate(credentials.uri,
				StringUtils.emptyIfNull(connectorConfiguration
						.getOptionValue(UriBasedRepositoryConnectorDescriptorBase.PATH_SUFFIX_OPTION)));
		String uri = repositoryUri;
		// Boolean.parseBoolean reads a missing option (null) as false, so branch analysis stays
		// off unless the option is "true".
		boolean branchingEnabled = Boolean.parseBoolean(connectorConfiguration
				.getOptionValue(RepositoryConnectorDescriptorBase.ENABLE_BRANCH_ANALYSIS_PARAMETER_NAME));
		if (branchingEnabled) {
			String branchesDirectory = StringUtils.defaultIfNullOrEmpty(
					connectorConfiguration.getOptionValue(SVNRepositoryConnectorDescriptor.BRANCHES_DIRECTORY_OPTION),
					SVNRepositoryConnectorDescriptor.DEFAULT_BRANCHES_DIRECTORY);
			String defaultBranchName = StringUtils.defaultIfNullOrEmpty(
					connectorConfiguration
							.getOptionValue(RepositoryConnectorDescriptorBase.DEFAULT_BRANCH_NAME_PARAMETER_NAME),
					SVNRepositoryConnectorDescriptor.DEFAULT_BRANCH_NAME);
			uri = SVNUtils.createBranchUri(repositoryUri, branchesDirectory, defaultBranchName);
		}
		try {
			// The recursive listing drops directories, so only file paths relative to the chosen
			// URL are returned.
			return SVNUtils.listFilesInDirectoryRecursively(credentials.username, credentials.password,
					SVNURL.parseURIEncoded(uri));
		} catch (SVNException e) {
			throw new RepositoryException(e.getMessage(), e);
		}
	}
}
