package com.melnevo.index.repository.git.scm_manager;

import com.melnevo.index.repository.git.common.WebHookBasedGitRepositoryConnectorBase;

/** Connects a git repository hosted on SCM-Manager, with the credentials of the connector's account. */
public class ScmManagerRepositoryConnector extends WebHookBasedGitRepositoryConnectorBase {

	// the parameters are injected as step parameters
}
