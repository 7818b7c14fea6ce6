package com.melnevo.index.issues.jira;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.connectors.ExposeConnectorModule;
import com.melnevo.core.analysis.configuration.model.connectors.authentication.CredentialsConnectorModule;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.index.issues.BugTrackerConnectorDescriptorBase;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.WorkItemChangeSynchronizerBase;
import com.melnevo.index.issues.cleanup.WorkItemCleanupIndex;
import com.melnevo.index.issues.jira.client.JiraClient;
import com.melnevo.index.issues.jira.synchronization.JiraIssueChangeSynchronizer;
import com.melnevo.index.issues.jira.synchronization.JiraWorkItemChangeSynchronizerBase;
import com.melnevo.index.issues.jira.voting.JiraIssueUpdatePostAnalysisTrigger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import com.melnevo.core.analysis.configuration.model.option.ConfigOptionDescriptorBase;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.configuration.model.jira_connector.JiraIssueUpdateConfiguration;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Descriptor of the Jira issue tracker connector. Issues are read through the server-wide Jira cache; optionally,
 * Melnevo's results are written back into the issues ("Add to Jira issues").
 */
@ConnectorDescriptor
public class JiraBugTrackerConnectorDescriptor extends BugTrackerConnectorDescriptorBase {

	/** Name of the cookies option. */
	public static final String COOKIES_OPTION_NAME = "Cookies";

	/** Name of the option configuring the updates of Jira issues. */
	public static final String ISSUE_UPDATE_OPTION_NAME = "Add to Jira issues";

	/** The account with URL and credentials; a trailing slash of the URL is removed. */
	@ExposeConnectorModule
	protected final CredentialsConnectorModule credentialsModule = new CredentialsConnectorModule(
			this::validateAccountDetails, CredentialsConnectorModule.ETrailingSlashHandling.STRIP_TRAILING_SLASH);

	/** Cookies sent with each request, e.g. for a single sign-on proxy. */
	@ConfigExposed(name = COOKIES_OPTION_NAME, visibility = ConfigExposed.EConfigVisibility.EXPERT, description = "Cookies sent with each request to Jira, each as 'name=value'.")
	private List<String> cookies = new ArrayList<>();

	/** The issue types to import, each with the abbreviation shown in the UI. */
	@ConfigExposed(name = "Issue types", visibility = ConfigExposed.EConfigVisibility.ADVANCED, description = "The issue types to import, each with its abbreviation, e.g. 'Bug -> B'. Leave empty to import all issue types.")
	private PairList<String, String> issueTypes = new PairList<>();

	/** Whether issues deleted in Jira (or no longer matching the options) are removed. */
	@ConfigExposed(name = "Remove deleted issues", visibility = ConfigExposed.EConfigVisibility.ADVANCED, description = "If checked, issues that were deleted in Jira or no longer match the projects and issue types are removed once a day.")
	private boolean cleanupEnabled = true;

	/**
	 * Which results are written into which fields of the Jira issues; none unless set (the option's text is the JSON
	 * that was set, as the configuration has no text form of its own).
	 */
	@ConfigExposed(name = ISSUE_UPDATE_OPTION_NAME, visibility = ConfigExposed.EConfigVisibility.ADVANCED, description = "Writes Melnevo's findings and test gap data into the given fields of the Jira issues.", changeRequiresReAnalysis = false)
	private @Nullable JiraIssueUpdateConfiguration issueUpdateConfiguration;

	/** Constructor. */
	public JiraBugTrackerConnectorDescriptor() {
		super(EIssueTracker.JIRA);
		autoExpose();
	}

	@Override
	protected Class<? extends WorkItemChangeSynchronizerBase<?>> getWorkItemChangeSynchronizerClass() {
		return JiraIssueChangeSynchronizer.class;
	}

	@Override
	protected void configureIndices(IIndexCreator indexCreator) {
		super.configureIndices(indexCreator);
		indexCreator.createProjectIndex(WorkItemCleanupIndex.class,
				WorkItemCleanupIndex.buildIndexName(getConnectorIdentifier()));
	}

	/** Adds the trigger that writes Melnevo's information into the Jira issues, if "Add to Jira issues" names fields. */
	@Override
	protected void configureTriggers(ITriggerCreator triggerCreator) throws ProjectConfigurationException {
		super.configureTriggers(triggerCreator);
		if (issueUpdateConfiguration != null && !issueUpdateConfiguration.getDestinations().isEmpty()) {
			Arrays.stream(EAnalysisState.values()).filter(EAnalysisState::isLive)
					.forEach(state -> triggerCreator.addPrivilegedPostRevisionAnalysisTrigger(state,
							TriggerId.ofPrivilegedTrigger(JiraIssueUpdatePostAnalysisTrigger.class)));
		}
	}

	@Override
	protected void configureAdditionalIssueTrackerParameters(
			TriggerBuilder<? extends WorkItemChangeSynchronizerBase<?>> issueTrackerTriggerBuilder)
			throws ProjectConfigurationException {
		super.configureAdditionalIssueTrackerParameters(issueTrackerTriggerBuilder);
		credentialsModule.applyToTrigger(issueTrackerTriggerBuilder);
		issueTrackerTriggerBuilder.setTriggerParameter("cookies", ITriggerParameter.of(cookies));
		issueTrackerTriggerBuilder.setTriggerParameter(JiraWorkItemChangeSynchronizerBase.ISSUE_TYPES_PARAMETER_NAME,
				ITriggerParameter.of(issueTypes));
		issueTrackerTriggerBuilder.setTriggerParameter(JiraIssueChangeSynchronizer.CLEANUP_ENABLED_PARAMETER,
				cleanupEnabled);
		issueTrackerTriggerBuilder.resolveIndexNamePlaceholder(WorkItemCleanupIndex.PLACEHOLDER,
				WorkItemCleanupIndex.buildIndexName(getConnectorIdentifier()));
	}

	/** Returns the value of the option with the given name, or <code>null</code> if there is no such option. */
	public @Nullable Object retrieveOptionValue(String optionName) {
		ConfigOptionDescriptorBase option = getOptionByName(optionName);
		if (option == null) {
			return null;
		}
		return option.retrieveValue();
	}

	/** Checks that the account can read the configured projects. */
	private void validateAccountDetails(String url, String username, String password)
			throws ConnectorValidationException {
		JiraClient client = new JiraClient(url, username, password, cookies);
		try {
			Map<String, String> projectNamesByKey = client.toInstanceAwareClient(client.getInstanceType())
					.getProjectNamesByKey();
			for (String project : projects) {
				if (!projectNamesByKey.containsKey(project) && !projectNamesByKey.containsValue(project)) {
					throw new ConnectorValidationException(
							"Project '" + project + "' does not exist in Jira or is not visible to the account.");
				}
			}
		} catch (BugTrackerException | ServiceCallException e) {
			throw new ConnectorValidationException("Could not connect to Jira: " + e.getMessage(), e);
		}
	}
}
