package com.melnevo.index.repository.git.gitlab;

import java.util.List;

import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.repository.git.common.MergeRequestBuildJobHandlerBase;
import com.melnevo.index.repository.git.gitlab.data.GitLabCommitStatus;

/** Reads the commit statuses (pipeline jobs) of a merge request's head commit from GitLab. */
public class GitLabMergeRequestBuildJobHandler extends MergeRequestBuildJobHandlerBase<GitLabCommitStatus> {

	private final GitLabClient client;

	/** The full path of the repository, e.g. "group/project". */
	private final String repositoryName;

	public GitLabMergeRequestBuildJobHandler(GitLabClient client, String repositoryName,
			IncludeExcludeRegexSupport buildIncludeExcludeRegexSupport) {
		super(buildIncludeExcludeRegexSupport);
		this.client = client;
		this.repositoryName = repositoryName;
	}

	@Override
	public List<GitLabCommitStatus> getBuildJobs(String commit) throws ServiceCallException {
		return client.getCommitStatuses(repositoryName, commit);
	}
}
