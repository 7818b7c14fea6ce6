package com.melnevo.index.repository.git.gitea;

import com.melnevo.index.repository.git.common.WebHookBasedGitRepositoryConnectorBase;

/** Connects a git repository hosted on Gitea, with the credentials of the connector's account. */
public class GiteaRepositoryConnector extends WebHookBasedGitRepositoryConnectorBase {

	// the parameters are injected as step parameters
}
