package com.melnevo.index.repository.git.common;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed.EConfigVisibility;
import com.melnevo.index.ai.merge_request.AiMergeRequestReviewIndex;
import com.melnevo.index.ai.merge_request.AiReviewFindingRatingIndex;
import com.melnevo.index.merge_request.MergeRequestIndex;
import com.melnevo.index.merge_request.voting.PostponedVotingIndex;
import com.melnevo.index.merge_request.webhook_health.WebhookHealthMonitoringIndex;
import com.melnevo.index.repository.git.GitRepositoryConnectorDescriptorBase;
import com.melnevo.index.user.UserRecentMergeRequestsIndex;

/**
 * Base class of the descriptors of git connectors whose platform Melnevo reports to: it votes on commits or merge
 * requests, comments findings and test gaps and adds badges. The options are read when voting (see
 * {@link CcpIntegrationFeatureEnablements}); the voting trigger is created per project.
 */
public abstract class VoteSupportingGitRepositoryConnectorDescriptorBase extends GitRepositoryConnectorDescriptorBase {

	/** Name of the option listing the external upload partitions that must be present before voting. */
	public static final String PARTITIONS_REQUIRED_FOR_VOTING_OPTION_NAME = "Partitions required for voting";

	@ConfigExposed(name = "Enable Findings integration for merge requests", changeRequiresReAnalysis = false, description = "Whether Melnevo reports findings in merge requests.")
	protected boolean findingsIntegrationEnabled = true;

	@ConfigExposed(name = "Enable Findings Badges", visibility = EConfigVisibility.ADVANCED, changeRequiresReAnalysis = false, description = "Whether a badge summarizing the findings is added to merge requests.")
	protected boolean findingsBadgeEnabled = true;

	@ConfigExposed(name = "Enable Voting for Findings", visibility = EConfigVisibility.ADVANCED, changeRequiresReAnalysis = false, description = "Whether Melnevo votes negatively on merge requests that add findings.")
	protected boolean findingsVotingEnabled = true;

	@ConfigExposed(name = "Enable Detailed Line Comments for Findings", visibility = EConfigVisibility.ADVANCED, changeRequiresReAnalysis = false, description = "Whether findings are commented at the lines they are located at.")
	protected boolean findingsDetailedLineCommentsEnabled = true;

	@ConfigExposed(name = VotingConnectorUtils.FINDINGS_LINE_COMMENTS_LIMIT_OPTION_NAME, visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "How many findings are commented individually before a summary comment is posted instead.")
	protected int findingsLineCommentsLimit = getFindingsLineCommentsLimitDefault();

	@ConfigExposed(name = "Aggregate Findings in Single Comment", visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "Whether the findings of one line are aggregated in a single comment.")
	protected boolean commentAggregationEnabled = true;

	@ConfigExposed(name = "Ignore Yellow Findings For Votes", visibility = EConfigVisibility.ADVANCED, changeRequiresReAnalysis = false, description = "Whether only red findings lead to negative votes.")
	protected boolean ignoreYellowFindingsForVotesEnabled = false;

	@ConfigExposed(name = "Ignore Yellow Findings For Comments", visibility = EConfigVisibility.ADVANCED, changeRequiresReAnalysis = false, description = "Whether only red findings are commented.")
	protected boolean ignoreYellowFindingsForCommentsEnabled = false;

	@ConfigExposed(name = VotingConnectorUtils.FINDINGS_ANNOTATION_INCLUDE_PATTERNS_OPTION_NAME, visibility = EConfigVisibility.EXPERT, multilineText = true, changeRequiresReAnalysis = false, description = "Ant patterns of the files whose findings are annotated. Leave empty to annotate all files.")
	protected final List<String> findingsAnnotationIncludePatterns = new ArrayList<>();

	@ConfigExposed(name = VotingConnectorUtils.FINDINGS_ANNOTATION_EXCLUDE_PATTERNS_OPTION_NAME, visibility = EConfigVisibility.EXPERT, multilineText = true, changeRequiresReAnalysis = false, description = "Ant patterns of the files whose findings are not annotated.")
	protected final List<String> findingsAnnotationExcludePatterns = new ArrayList<>();

	@ConfigExposed(name = "Enable Testing integration for merge requests", changeRequiresReAnalysis = false, description = "Whether Melnevo reports test gaps and test coverage in merge requests.")
	protected boolean testingIntegrationEnabled = true;

	@ConfigExposed(name = "Enable Test Gap integration for merge requests", visibility = EConfigVisibility.ADVANCED, changeRequiresReAnalysis = false, description = "Whether Melnevo reports test gaps in merge requests.")
	protected boolean testGapIntegrationEnabled = true;

	@ConfigExposed(name = "Enable Test Gap Badges", visibility = EConfigVisibility.ADVANCED, changeRequiresReAnalysis = false, description = "Whether a badge summarizing the test gaps is added to merge requests.")
	protected boolean testGapBadgeEnabled = true;

	@ConfigExposed(name = "Add Detailed Line Comments for Test Gaps", visibility = EConfigVisibility.ADVANCED, changeRequiresReAnalysis = false, description = "Whether test gaps are commented at the changed methods.")
	protected boolean testGapLineCommentsEnabled = false;

	@ConfigExposed(name = "Add Test Gaps Summary in a Single Comment", visibility = EConfigVisibility.ADVANCED, changeRequiresReAnalysis = false, description = "Whether the test gaps are listed in a single comment.")
	protected boolean testGapSummaryCommentEnabled = false;

	@ConfigExposed(name = "Enable Voting for Test Gaps", visibility = EConfigVisibility.ADVANCED, changeRequiresReAnalysis = false, description = "Whether Melnevo votes negatively on merge requests with untested changed methods.")
	protected boolean testGapVotingEnabled = false;

	@ConfigExposed(name = "Ignore yellow Test Gaps for voting", visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "Whether only red test gaps lead to negative votes.")
	protected boolean ignoreYellowTestGapsForVoting = false;

	@ConfigExposed(name = "Enable Coverage of Changes Badge", visibility = EConfigVisibility.ADVANCED, changeRequiresReAnalysis = false, description = "Whether a badge showing the test coverage of the changes is added to merge requests.")
	protected boolean coverageBadgeEnabled = getTestCoverageBadgeDefault();

	@ConfigExposed(name = "Enable Voting for Test Coverage", visibility = EConfigVisibility.ADVANCED, changeRequiresReAnalysis = false, description = "Whether Melnevo votes negatively on merge requests whose changes are not covered enough.")
	protected boolean testCoverageVotingEnabled = false;

	@ConfigExposed(name = "Enable Commit Alerts for merge requests", visibility = EConfigVisibility.ADVANCED, changeRequiresReAnalysis = false, description = "Whether Melnevo reports commit alerts in merge requests.")
	protected boolean commitAlertsIntegrationEnabled = true;

	@ConfigExposed(name = "Add badges in a pull request comment", visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "Whether the badges are added as a comment instead of to the description.")
	protected boolean badgesAsCommentEnabled = false;

	@ConfigExposed(name = "Enable pull request review", visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "Whether Melnevo votes with a review of the pull request.")
	protected boolean votingReviewEnabled = false;

	@ConfigExposed(name = "Skip Voting on merge requests without relevant changes", visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "Whether Melnevo does not vote on merge requests that change no analyzed files.")
	protected boolean skipVotingWithoutRelevantChanges = false;

	@ConfigExposed(name = "Enable Agentic Reviews for merge requests", visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "Whether agentic reviews can be requested with comments in merge requests.")
	protected boolean aiReviewFromCommentsEnabled = false;

	@ConfigExposed(name = PARTITIONS_REQUIRED_FOR_VOTING_OPTION_NAME, visibility = EConfigVisibility.EXPERT, multilineText = true, changeRequiresReAnalysis = false, description = "External upload partitions that must have been uploaded for a commit before Melnevo votes on it.")
	protected final List<String> partitionsRequiredForVoting = new ArrayList<>();

	/** The default of the limit for detailed line comments for findings (platforms with stricter limits lower it). */
	protected int getFindingsLineCommentsLimitDefault() {
		return VotingConnectorUtils.DEFAULT_LINE_COMMENTS_LIMIT;
	}

	/** Constructor. Test related voting options are hidden for platforms that do not support them. */
	protected VoteSupportingGitRepositoryConnectorDescriptorBase(ERepositoryConnector connectorType) {
		super(connectorType);
		if (!supportsTestRelatedVoting()) {
			hideOption("Enable Voting for Test Gaps");
			hideOption("Ignore yellow Test Gaps for voting");
			hideOption("Enable Voting for Test Coverage");
		}
		if (!supportsTestCoverageBadge()) {
			hideOption("Enable Coverage of Changes Badge");
		}
	}

	/** Returns the class of the trigger voting on the commits of this connector. */
	public abstract Class<? extends CommitVotingTriggerBase<?>> getMergeRequestAnnotationTriggerClass();

	/** Returns the link to a commit on the platform, with "{commitId}" as placeholder. */
	protected abstract String getCommitLinkTemplate() throws ConnectorValidationException;

	/**
	 * Returns the link to a commit of a merge request on the platform, with "{commitId}" and "{mergeRequestId}" as
	 * placeholders.
	 */
	protected abstract String getCommitInMergeRequestLinkTemplate() throws ConnectorValidationException;

	/** Returns whether the platform supports votes on test gaps and test coverage. */
	protected boolean supportsTestRelatedVoting() {
		return false;
	}

	/** Returns whether the platform shows a badge with the test coverage of the changes. */
	protected boolean supportsTestCoverageBadge() {
		return false;
	}

	/** Returns the default of the option adding the badge with the test coverage of the changes. */
	protected boolean getTestCoverageBadgeDefault() {
		return false;
	}

	/** Returns whether critical change badges are added to merge requests. */
	protected boolean hasAnyCriticalChangeBadgeEnabled() {
		return false;
	}

	/**
	 * Returns what distinguishes the votes of this connector from those of other connectors on the same repository
	 * (projects with equal criteria would overwrite each other's votes).
	 */
	protected String getOverlapCriteria() throws ConnectorValidationException {
		return "repository: " + getRepositoryUri();
	}

	/**
	 * Creates the indexes of the webhook health (recorded by the change retriever and the webhooks), of the merge
	 * requests, their users' recent merge requests and their AI reviews with ratings (services read these only if the
	 * project's schema has them).
	 */
	@Override
	protected void configureIndices(ConnectorDescriptorBase.IIndexCreator indexCreator) {
		super.configureIndices(indexCreator);
		indexCreator.createProjectIndex(WebhookHealthMonitoringIndex.class);
		indexCreator.createProjectIndex(MergeRequestIndex.class);
		indexCreator.createProjectIndex(PostponedVotingIndex.class);
		indexCreator.createProjectIndex(UserRecentMergeRequestsIndex.class);
		indexCreator.createProjectIndex(AiMergeRequestReviewIndex.class);
		indexCreator.createProjectIndex(AiReviewFindingRatingIndex.class);
	}

	@Override
	protected void configureTriggers(ConnectorDescriptorBase.ITriggerCreator triggerCreator)
			throws ProjectConfigurationException {
		super.configureTriggers(triggerCreator);
		// the voting trigger is privileged: it runs after every analyzed revision and records its voting (skipped in
		// states that are not voting relevant), so merge request updates find the record of an analyzed head
		TriggerId<? extends CommitVotingTriggerBase<?>> votingTrigger = TriggerId
				.ofPrivilegedTrigger(getMergeRequestAnnotationTriggerClass());
		for (EAnalysisState state : EAnalysisState.values()) {
			triggerCreator.addPrivilegedPostRevisionAnalysisTrigger(state, votingTrigger);
		}
	}

	/** Stores the link templates of commits, so that the UI can link to the platform. */
	@Override
	public void storeConfigurationDataInternal(ProjectStorageSystem projectStorageSystem)
			throws StorageException, ConnectorValidationException {
		super.storeConfigurationDataInternal(projectStorageSystem);
		MetaIndex metaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		metaIndex.setExternalLinkTemplateForCommit(connectorIdentifier, getCommitLinkTemplate());
		metaIndex.setExternalLinkTemplateForCommitInMergeRequest(connectorIdentifier,
				getCommitInMergeRequestLinkTemplate());
	}
}
