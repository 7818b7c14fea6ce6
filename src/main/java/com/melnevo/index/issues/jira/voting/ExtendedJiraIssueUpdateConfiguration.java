package com.melnevo.index.issues.jira.voting;

import java.io.Serial;
import java.util.Set;

import org.solmerio.engine.index.configuration.model.jira_connector.EJiraIssueUpdateCategory;
import org.solmerio.engine.index.configuration.model.jira_connector.JiraIssueUpdateConfiguration;
import org.solmerio.engine.index.configuration.model.jira_connector.JiraIssueUpdateTgaBranchConfiguration;

/**
 * The configuration of the updates of Jira issues, extended by the connector's branch for the test gap data and
 * whether resolved findings are hidden.
 */
public class ExtendedJiraIssueUpdateConfiguration extends JiraIssueUpdateConfiguration {

	@Serial
	private static final long serialVersionUID = 1L;

	private final JiraIssueUpdateTgaBranchConfiguration tgaBranchConfig;

	private final boolean hideResolvedFindings;

	/** Constructor. */
	public ExtendedJiraIssueUpdateConfiguration(Set<String> destinations, Set<EJiraIssueUpdateCategory> categories,
			JiraIssueUpdateTgaBranchConfiguration tgaBranchConfig, boolean hideResolvedFindings) {
		super(destinations, categories);
		this.tgaBranchConfig = tgaBranchConfig;
		this.hideResolvedFindings = hideResolvedFindings;
	}

	/** Returns the configuration of the branch the test gap data is computed on. */
	public JiraIssueUpdateTgaBranchConfiguration getTgaBranchConfig() {
		return tgaBranchConfig;
	}

	/** Whether the links written into the issues hide resolved findings. */
	public boolean shouldHideResolvedFindings() {
		return hideResolvedFindings;
	}
}
