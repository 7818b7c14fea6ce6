/*
 * Lists the branch names of a Subversion repository for one external account and connector
 * configuration. fetchBranches appends the configured "Path suffix" option to the account URI,
 * then appends the "Branches directory" option. It lists the entries in that directory with the
 * account's username and password, and adds "trunk" to the result. SVN failures are rethrown as
 * RepositoryException with the same message.
 */
package com.melnevo.index.repository.svn;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.retrievers.IBranchRetriever;

import java.util.Set;

import org.solmerio.engine.resource.util.UniformPathUtils;
import org.jspecify.annotations.NullMarked;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;

/**
 * SVN implementation to retrieve the list of existing branches in a repository.
 */
@NullMarked
public class SvnBranchRetriever implements IBranchRetriever {
	private final ExternalAccount credentials;
	private final ConnectorConfiguration connectorConfiguration;

	public SvnBranchRetriever(ConnectorConfiguration connectorConfiguration, ExternalAccount credentials) {
		this.credentials = credentials;
		this.connectorConfiguration = connectorConfiguration;
	}

	@Override
	public Set<String> fetchBranches() throws RepositoryException {
		String uri = UniformPathUtils.concatenate(credentials.uri, connectorConfiguration.getOptionValue("Path suffix"));
		try {
			// parseURIEncoded expects an already encoded URI. A malformed result throws
			// SVNException, which the catch below turns into a RepositoryException.
			SVNURL repositoryURL = SVNURL.parseURIEncoded(
					UniformPathUtils.concatenate(uri, connectorConfiguration.getOptionValue("Branches directory")));
			Set<String> branches = SVNUtils.listFilesInDirectory(credentials.username, credentials.password,
					repositoryURL);
			// "trunk" is added on every successful call, whether or not the directory listing
			// contained it. Because the result is a set, a listed entry with the same name is not
			// duplicated.
			branches.add("trunk");
			return branches;
		} catch (SVNException e) {
			throw new RepositoryException(e.getMessage(), e);
		}
	}

}
