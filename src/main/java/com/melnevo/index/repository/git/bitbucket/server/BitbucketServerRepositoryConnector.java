package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.index.repository.git.common.WebHookBasedGitRepositoryConnectorBase;

/** Connects a git repository hosted on Bitbucket Server, with the credentials of the connector's account. */
public class BitbucketServerRepositoryConnector extends WebHookBasedGitRepositoryConnectorBase {

	// the parameters are injected as step parameters
}
