package com.melnevo.index.repository.git.azure_devops;

import com.melnevo.index.repository.git.common.WebHookBasedGitRepositoryConnectorBase;

/** Connects a git repository hosted on Azure DevOps, with the credentials of the connector's account. */
public class AzureDevOpsGitRepositoryConnector extends WebHookBasedGitRepositoryConnectorBase {

	// the parameters are injected as step parameters
}
