/*
 * Turns a Subversion revision string into a commit descriptor by passing it to SVNUtils together
 * with credentials and branch settings taken from the connector descriptor at construction. Any
 * SVNException from that lookup is logged and returned as an empty result rather than thrown.
 */
package com.melnevo.index.repository.svn;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.index.repository.IRevisionResolver;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.jspecify.annotations.NullMarked;
import org.tmatesoft.svn.core.SVNException;

@NullMarked
public class SVNRevisionResolver implements IRevisionResolver {

	private static final Logger LOGGER = LogManager.getLogger();

	private final SVNRepositoryConnectorDescriptor svnConnectorDescriptor;
	private final ExternalAccount credentials;
	private final boolean enableBranchAnalysis;
	private final String branchesDirectory;
	private final String pathSuffix;

	/**
	 * Copies the branch flag, branches directory and path suffix out of the descriptor once, but
	 * keeps the descriptor itself for the default branch name.
	 */
	public SVNRevisionResolver(
			ExternalAccount credentials,
			SVNRepositoryConnectorDescriptor svnConnectorDescriptor
	) {
		this.credentials = credentials;
		this.enableBranchAnalysis = svnConnectorDescriptor.branchingEnabled;
		this.branchesDirectory = svnConnectorDescriptor.branchesDirectory;
		this.pathSuffix = svnConnectorDescriptor.getPathSuffix();
		this.svnConnectorDescriptor = svnConnectorDescriptor;
	}

	@Override
	public Optional<CommitDescriptor> resolveToCommitDescriptor(
			String revision
	) {
		try {
			// The default branch name is read from the descriptor on every call, unlike the other
			// settings.
			CommitDescriptor commitDescriptor =
					SVNUtils.determineCommitFromRevision(this.credentials,
							this.enableBranchAnalysis, this.branchesDirectory,
							pathSuffix, revision, svnConnectorDescriptor.getDefaultBranchName());
			return Optional.of(commitDescriptor);
		} catch (SVNException e) {
			// The exception goes to the log as the last argument, so callers see only an empty
			// Optional.
			LOGGER.warn("Could not resolve revision: {}", revision, e);
			return Optional.empty();
		}
	}
}
