/*
 * Writes analysis results back into the Jira issues that the analysed commit is mapped to. execute
 * loads the stored Jira connector and its "Add to Jira issues" configuration, and keeps the
 * commit's issue IDs that belong to that connector. For each issue it computes the requested
 * categories, finding churn over all of the issue's commits and a test gap ratio, then has
 * JiraIssueUpdater write one message row. A failed update of one issue is logged and the loop goes
 * on, while a failure loading the connector or configuration ends the run for the whole commit.
 */
package com.melnevo.index.issues.jira.voting;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.trigger.PostRevisionAnalysisTriggerBase;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.findings.calculation.FindingsServiceUtils;
import com.melnevo.index.issues.BugTrackerConnectorDescriptorBase;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.jira.JiraBugTrackerConnectorDescriptor;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.ETgaAssessmentType;
import com.melnevo.index.testgap.assessment.TgaAggregationUtils;
import com.melnevo.index.testgap.query.IssueTgaParameters;
import com.melnevo.index.testgap.query.TgaCoverageSourceQueryParameters;
import com.melnevo.index.testgap.query.TgaIssueRequest;
import com.melnevo.index.testgap.query.TgaRequestUtils;
import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.index.tracking.index.FindingChurnListIndex;
import com.melnevo.wia.MelnevoIssueId;
import com.melnevo.wia.WiaUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.configuration.model.jira_connector.EJiraIssueUpdateCategory;
import org.solmerio.engine.index.configuration.model.jira_connector.JiraIssueUpdateConfiguration;
import org.solmerio.engine.index.configuration.model.jira_connector.JiraIssueUpdateTgaBranchConfiguration;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Writes Melnevo's information on the Jira issues named by the analysed commit into the fields of these issues that
 * the Jira connector's option "Add to Jira issues" names: one table row per project with the finding churn of the
 * issue's commits (category {@link EJiraIssueUpdateCategory#FINDINGS_BALANCE}) and the test gap ratio of the issue's
 * changes over all coverage (category {@link EJiraIssueUpdateCategory#TGA_COVERAGE}).
 * Runs after each live commit; of several Jira connectors, the last configured one is used.
 */
public class JiraIssueUpdatePostAnalysisTrigger extends PostRevisionAnalysisTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public void execute() throws StorageException {
		// The commit whose analysis scheduled this trigger; its issue mapping drives everything
		// below.
		CommitDescriptor commit = getSchedulingCommit();
		if (WiaUtils.isWorkItemConnectorCommit(commit)) {
			return;
		}
		RepositoryCommitIssueMappingIndex mappingIndex = openIndexInProject(RepositoryCommitIssueMappingIndex.class);
		try {
			// The cast relies on the loader returning the Jira descriptor when asked for
			// EIssueTracker.JIRA.
			JiraBugTrackerConnectorDescriptor connector = (JiraBugTrackerConnectorDescriptor) ConnectorUtils
					.loadIssueTrackerConnectorFromStorage(getProjectId(), getIndexLayer(), EIssueTracker.JIRA);
			// Null when the option is unset or the connector has no option of that name, since
			// retrieveOptionValue returns null for an unknown name.
			JiraIssueUpdateConfiguration configuration = (JiraIssueUpdateConfiguration) connector
					.retrieveOptionValue(JiraBugTrackerConnectorDescriptor.ISSUE_UPDATE_OPTION_NAME);
			// Mapped IDs are internal; those of other connectors are dropped, so an issue of a
			// second tracker named in the same commit message is never written to Jira.
			List<MelnevoIssueId> issueIds = CollectionUtils.emptyIfNull(mappingIndex.getIssuesForCommit(commit)).stream()
					.map(MelnevoIssueId::fromInternalId)
					.filter(issueId -> issueId.getConnectorId().equals(connector.getConnectorIdentifier())).toList();
			// Any of these cases leaves nothing to write, so the run ends before any index or
			// client is opened.
			if (configuration == null || configuration.getDestinations().isEmpty() || issueIds.isEmpty()) {
				return;
			}
			// The test gap branch settings are a fresh default object, not taken from the
			// connector. Hiding resolved findings is on only when the option value equals
			// Boolean.TRUE, so a missing option counts as off.
			ExtendedJiraIssueUpdateConfiguration extendedConfiguration = new ExtendedJiraIssueUpdateConfiguration(
					configuration.getDestinations(), configuration.getCategories(),
					new JiraIssueUpdateTgaBranchConfiguration(), Boolean.TRUE.equals(connector.retrieveOptionValue(
							BugTrackerConnectorDescriptorBase.HIDE_RESOLVED_FINDINGS_OPTION_NAME)));
			// One updater, project name and base URL are built once and shared by every issue in
			// the loop.
			JiraIssueUpdater updater = new JiraIssueUpdater(connector, openGlobalIndex(ExternalAccountIndex.class));
			String projectName = openGlobalIndex(ProjectIndex.class).resolveProject(getProjectId()).getName();
			String baseUrl = BaseUrlOption.getBaseUrl(openGlobalStorageSystem());
			for (MelnevoIssueId issueId : issueIds) {
				Optional<FindingChurnList> churn = Optional.empty();
				// Churn covers every commit mapped to the issue, not just this one. A missing
				// mapping becomes an empty list, and a null churn result becomes an empty
				// Optional.
				if (configuration.getCategories().contains(EJiraIssueUpdateCategory.FINDINGS_BALANCE)) {
					churn = Optional.ofNullable(FindingsServiceUtils.getFindingChurnListForCommits(
							new ArrayList<>(CollectionUtils.emptyIfNull(mappingIndex.getCommitsForIssue(issueId.getInternalId()))),
							openIndexInProject(FindingChurnListIndex.class)));
				}
				// An empty Optional tells the message row that this category was not requested.
				Optional<Pair<Double, Boolean>> tgaRatio = Optional.empty();
				if (configuration.getCategories().contains(EJiraIssueUpdateCategory.TGA_COVERAGE)) {
					tgaRatio = Optional.of(computeTgaRatio(issueId, extendedConfiguration.getTgaBranchConfig()));
				}
				// Caught per issue so that one failing update does not stop the remaining issues.
				try {
					updater.updateIssue(issueId.getExternalId(), MelnevoJiraMessageRow.create(
							new JiraVotingInput(issueId, tgaRatio, churn), extendedConfiguration, projectName,
							getPrimaryPublicId(), baseUrl));
				} catch (BugTrackerException | ServiceCallException e) {
					LOGGER.atError().withMarker(LoggingUtils.ERROR_CONNECTOR_STATUS).withThrowable(e).log(
							"Could not update the Jira issue {} of commit {}: {}", issueId.getExternalId(), commit,
							e.getMessage());
				}
			}
		} catch (ProjectConfigurationException | BugTrackerException | ServiceCallException e) {
			// StorageException is not caught here and propagates out of execute.
			LOGGER.atError().withMarker(LoggingUtils.ERROR_CONNECTOR_STATUS).withThrowable(e)
					.log("Could not update the Jira issues of commit {}: {}", commit, e.getMessage());
		}
	}

	/**
	 * Returns the test gap ratio of the issue's changes over all coverage, as the test gap services compute it, and
	 * whether the issue changed any methods.
	 */
	private Pair<Double, Boolean> computeTgaRatio(MelnevoIssueId issueId,
			JiraIssueUpdateTgaBranchConfiguration branchConfiguration) throws StorageException {
		// Queries test gaps for this single issue over all coverage partitions. The issue mapping
		// cache is preloaded for just this issue ID.
		AssessedTgaData data = TgaIssueRequest.createRequest(issueId, TgaCoverageSourceQueryParameters.ALL_PARTITIONS,
				new IssueTgaParameters(branchConfiguration.isAutoSelectBranch(), branchConfiguration.getBranchName(),
						false), ETgaAssessmentType.TEST_GAP, TgaRequestUtils.createAndPreloadIssueMappingCache(
								List.of(issueId), getIndexLayer().openProjectStorageSystem(getProjectId())),
				getIndexLayer(), getProjectId()).fetchAndAssessData();
		// The boolean is false when the assessed data is empty. For example, an issue whose
		// commits changed no methods yields a ratio together with false.
		return Pair.createPair(TgaAggregationUtils.calculateRatio(ETgaAssessmentType.TEST_GAP, data),
				!data.isEmpty());
	}
}
