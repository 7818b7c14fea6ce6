/*
 * Turns a changeset number into a commit descriptor: resolveToCommitDescriptor parses it, fetches
 * the changeset for its date and asks determineBranch which branch folder holds its changed items,
 * while findRevisionTimestamp only fetches the date. Parse and service failures are logged and
 * yield an empty Optional instead of being thrown.
 */
package com.melnevo.index.repository.tfs;

import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.string.StringUtils;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.rest.client.retry.HttpRequestRetryPolicy;
import com.melnevo.core.tfs.TfsHttpConnection;
import com.melnevo.index.repository.IRevisionResolver;
import com.melnevo.index.repository.tfs.client.IAzureDevOpsTfvcRestApi;
import com.melnevo.index.repository.tfs.client.model.TfvcChangeDto;
import com.melnevo.index.repository.tfs.client.model.TfvcChangesetDto;

/**
 * Resolves a TFVC changeset number to a commit: its creation time on the branch whose folder holds the changed items
 * (the default branch if branch analysis is off or no branch holds them).
 */
public class TfsRevisionResolver implements IRevisionResolver {

	private static final Logger LOGGER = LogManager.getLogger();

	private final TfsRepositoryConnectorDescriptor descriptor;

	private final boolean branchingEnabled;

	private final String basePath;

	private final IAzureDevOpsTfvcRestApi client;

	/** Constructor. */
	public TfsRevisionResolver(ExternalAccount credentials, TfsRepositoryConnectorDescriptor descriptor,
			boolean branchingEnabled, String pathSuffix) {
		this.descriptor = descriptor;
		// Branches are only detected when requested and the connector is not in non-branched mode.
		this.branchingEnabled = branchingEnabled && !descriptor.nonBranchedMode;
		// The trailing slash lets determineBranch build branch prefixes by concatenation, e.g.
		// "$/proj" becomes "$/proj/", and branch "main" gives "$/proj/main/".
		this.basePath = StringUtils.ensureEndsWith(pathSuffix, "/");
		this.client = new TfsHttpConnection(credentials, HttpRequestRetryPolicy.SYSTEM_DEFAULT, LOGGER)
				.createAzureDevOpsTfvcRestClient();
	}

	@Override
	public Optional<CommitDescriptor> resolveToCommitDescriptor(String revision) {
		try {
			// Surrounding whitespace is allowed; a non-numeric revision throws
			// NumberFormatException, which is caught below.
			int changesetId = Integer.parseInt(revision.strip());
			TfvcChangesetDto changeset = client.getChangeset(changesetId, 0);
			return Optional.of(new CommitDescriptor(determineBranch(changesetId), changeset.getDate().getTime()));
		} catch (NumberFormatException | ServiceCallException | RepositoryException e) {
			// Errors from parsing, the changeset lookup or listing branches all end here and give
			// an empty result.
			LOGGER.warn("Could not resolve revision: {}", revision, e);
			return Optional.empty();
		}
	}

	@Override
	public Optional<Long> findRevisionTimestamp(String revision) {
		try {
			return Optional.of(client.getChangeset(Integer.parseInt(revision.strip()), 0).getDate().getTime());
		} catch (NumberFormatException | ServiceCallException e) {
			LOGGER.warn("Could not resolve timestamp of revision: {}", revision, e);
			return Optional.empty();
		}
	}

	/** Returns the branch whose folder holds the first changed item of the changeset that lies in a branch. */
	private String determineBranch(int changesetId) throws ServiceCallException, RepositoryException {
		String defaultBranch = descriptor.getDefaultBranchName();
		if (!branchingEnabled) {
			return defaultBranch;
		}
		// Deleted branches are included, so a changeset made on a branch removed later can still
		// match it.
		Set<String> branches = TfsRepositoryUtils.listBranchesForPaths(client, basePath,
				descriptor.branchLookupPaths, new IncludeExcludeRegexSupport(), true);
		for (TfvcChangeDto change : client.getChangesForChangeset(changesetId, Integer.MAX_VALUE - 1).getChanges()) {
			for (String branch : branches) {
				// The appended slash keeps branch "main" from matching "$/proj/main2/a.cs".
				if (StringUtils.startsWithIgnoreCase(change.getItem().getPath(), basePath + branch + "/")) {
					return branch;
				}
			}
		}
		// No changed item lies in a known branch folder, so the default branch is used.
		return defaultBranch;
	}
}
