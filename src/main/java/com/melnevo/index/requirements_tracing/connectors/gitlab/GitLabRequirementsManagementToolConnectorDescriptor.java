package com.melnevo.index.requirements_tracing.connectors.gitlab;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.ERequirementsManagementTool;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.connectors.ExposeConnectorModule;
import com.melnevo.core.analysis.configuration.model.connectors.authentication.CredentialsConnectorModule;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.index.issues.WorkItemChangeSynchronizerBase;
import com.melnevo.index.issues.gitlab.client.GitLabIssueClient;
import com.melnevo.index.requirements_tracing.connectors.RequirementsManagementToolConnectorDescriptorBase;
import com.melnevo.index.requirements_tracing.triggers.gitlab.GitLabSpecItemChangeSynchronizer;

import java.time.Instant;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Descriptor of the connector that imports GitLab issues as spec items. The account's URL is the one of the GitLab
 * server, its password an access token.
 */
@ConnectorDescriptor
public class GitLabRequirementsManagementToolConnectorDescriptor
		extends RequirementsManagementToolConnectorDescriptorBase {

	/** The GitLab projects whose issues are imported. */
	@ConfigExposed(name = "Projects", description = "The IDs or full paths (e.g. group/project) of the GitLab projects to import issues from.", required = true)
	private List<String> gitLabProjects = CollectionUtils.emptyList();

	/** Only issues with any of these labels are imported; empty imports all issues. */
	@ConfigExposed(name = "Labels", visibility = ConfigExposed.EConfigVisibility.ADVANCED, description =
			"Only issues with any of these labels are imported. Leave empty to import all issues.")
	private List<String> labels = CollectionUtils.emptyList();

	/** The account; validation checks that the issues of the projects can be read with it. */
	@ExposeConnectorModule
	protected final CredentialsConnectorModule credentialsModule = new CredentialsConnectorModule(
			this::validateAccountDetails, CredentialsConnectorModule.ETrailingSlashHandling.STRIP_TRAILING_SLASH);

	/** Constructor. */
	public GitLabRequirementsManagementToolConnectorDescriptor() {
		super(ERequirementsManagementTool.GITLAB);
		autoExpose();
	}

	@Override
	protected Class<? extends WorkItemChangeSynchronizerBase<?>> getWorkItemChangeSynchronizerClass() {
		return GitLabSpecItemChangeSynchronizer.class;
	}

	/** Passes the account, the projects and the labels to the synchronizer. */
	@Override
	protected void configureAdditionalIssueTrackerParameters(
			TriggerBuilder<? extends WorkItemChangeSynchronizerBase<?>> issueTrackerTriggerBuilder)
			throws ProjectConfigurationException {
		super.configureAdditionalIssueTrackerParameters(issueTrackerTriggerBuilder);
		credentialsModule.applyToTrigger(issueTrackerTriggerBuilder);
		issueTrackerTriggerBuilder.setTriggerParameter("project", ITriggerParameter.of(gitLabProjects));
		issueTrackerTriggerBuilder.setTriggerParameter(GitLabSpecItemChangeSynchronizer.LABELS_PARAMETER,
				ITriggerParameter.of(labels));
	}

	/** Checks that the account can read the issues of the configured projects. */
	private void validateAccountDetails(String url, String username, String password)
			throws ConnectorValidationException {
		GitLabIssueClient client = new GitLabIssueClient(url, password, LogManager.getLogger());
		for (String project : gitLabProjects) {
			try {
				// reading the issues updated from now on (usually an empty page) shows that the project can be read
				client.getIssues(project, labels, Instant.now()).collect(Collectors.toList());
			} catch (ServiceCallException e) {
				throw new ConnectorValidationException("Could not read the issues of project " + project
						+ " from GitLab: " + e.getMessage(), e);
			}
		}
	}
}
