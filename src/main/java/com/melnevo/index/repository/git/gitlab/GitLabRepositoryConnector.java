package com.melnevo.index.repository.git.gitlab;

import com.melnevo.index.repository.git.common.WebHookBasedGitRepositoryConnectorBase;

/** Connects a git repository hosted on GitLab, with the credentials of the connector's account. */
public class GitLabRepositoryConnector extends WebHookBasedGitRepositoryConnectorBase {

	// the parameters are injected as step parameters
}
