/*
 * Supplies the base class with the build statuses that Bitbucket Server reports for a commit,
 * fetched through the given client; the base class receives the include and exclude patterns for
 * build jobs.
 */
package com.melnevo.index.repository.git.bitbucket.server;

import java.util.List;

import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerClient;
import com.melnevo.index.repository.git.bitbucket.server.model.commit_status.CommitStatus;
import com.melnevo.index.repository.git.common.MergeRequestBuildJobHandlerBase;

/** Reads the build statuses of a pull request's head commit from Bitbucket Server. */
public class BitbucketServerMergeRequestBuildJobHandler extends MergeRequestBuildJobHandlerBase<CommitStatus> {

	private final BitbucketServerClient client;

	public BitbucketServerMergeRequestBuildJobHandler(BitbucketServerClient client,
			IncludeExcludeRegexSupport buildIncludeExcludeRegexSupport) {
		super(buildIncludeExcludeRegexSupport);
		this.client = client;
	}

	@Override
	public List<CommitStatus> getBuildJobs(String commit) throws ServiceCallException {
		// Returns the client's list unchanged, and a failed call propagates as
		// ServiceCallException.
		return client.getCommitBuildStatuses(commit);
	}
}
