/*
 * Updates the Gerrit vote on a patch set after the finding blacklist changes. execute stops early
 * unless voting is enabled, the scheduling commit lies on a Gerrit patch set branch, shadow mode
 * is off, the patch set is the newest of its change and the commit is the newest on its branch. It
 * then resolves the account, determines the added findings using the blacklist index and the
 * annotation patterns, derives the vote from them and posts a review that has a message but no
 * comments. A static helper returns the project's Gerrit connector.
 */
package com.melnevo.index.repository.git.gerrit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.analysis.IndexDelta;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.committree.CommitTree;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.ShadowModeOption;
import com.melnevo.core.rest.client.authenticaton.ERestClientAuthenticationMode;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.repository.git.gerrit.data.CommentInput;
import com.melnevo.index.repository.git.gerrit.data.ReviewInput;
import com.melnevo.index.repository.git.gerrit.data.RobotCommentInput;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

/**
 * Updates the vote on the latest patch set of a Gerrit change when findings of the patch set are blacklisted (or no
 * longer blacklisted) in Melnevo. Such blacklisting commits are not voted on by the
 * {@link GerritAnalysisResultUploadTrigger}, so this trigger recomputes the vote from the added findings that are not
 * blacklisted and uploads it without comments.
 */
public class GerritFindingBlacklistTrigger extends ChangeProcessorAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Runs this step when the blacklist changes. */
	@DeltaSource(FindingBlacklistIndex.class)
	private IndexDelta<String> blacklistIndexDelta;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private FindingBlacklistIndex findingBlacklistIndex;

	/**
	 * Passed to determineAddedFindings together with the blacklist index to find the findings the
	 * commit adds.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TrackedFindingsByIdIndex trackedFindingsByIdIndex;

	/** The commit tree of the Gerrit connector. */
	@IndexAccess.Dynamic(EIndexAccessMode.READ_ONLY)
	private CommitTreeIndex commitTreeIndex;

	/**
	 * Resolves accountIdentifier to the account whose credentials post the review.
	 */
	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ExternalAccountIndex externalAccountIndex;

	/**
	 * Read only to check whether shadow mode is enabled, which suppresses the update.
	 */
	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ServerOptionIndex serverOptionIndex;

	/**
	 * These four flags are bundled into a GerritConfigurationParameters record before the vote is
	 * determined.
	 */
	@StepParameter(GerritRepositoryConnectorDescriptor.IGNORE_YELLOW_FINDINGS_FOR_VOTES_ENABLED_PARAMETER)
	private boolean ignoreYellowFindingsForVotes;

	@StepParameter(GerritRepositoryConnectorDescriptor.IGNORE_YELLOW_FINDINGS_FOR_COMMENTS_ENABLED_PARAMETER)
	private boolean ignoreYellowFindingsForComments;

	@StepParameter(GerritRepositoryConnectorDescriptor.ENABLE_VOTING_PARAMETER)
	private boolean votingEnabled;

	@StepParameter(GerritRepositoryConnectorDescriptor.DETAILED_LINE_COMMENTS_ENABLED_PARAMETER)
	private boolean detailedLineComments;

	@StepParameter(value = GerritRepositoryConnectorDescriptor.COMMENT_AGGREGATION_ENABLED_PARAMETER, optional = true)
	private boolean commentAggregation;

	/**
	 * Keeps the descriptor's default until the parameter sets it; it becomes the label of the
	 * posted review.
	 */
	@StepParameter(GerritRepositoryConnectorDescriptor.REVIEW_LABEL_PARAMETER)
	private String reviewLabel = GerritRepositoryConnectorDescriptor.REVIEW_LABEL_DEFAULT;

	/**
	 * Falls back to basic authentication when the optional parameter is absent.
	 */
	@StepParameter(value = GerritRepositoryConnector.AUTHENTICATION_MODE_PARAMETER, optional = true)
	private ERestClientAuthenticationMode authenticationMode = ERestClientAuthenticationMode.BASIC;

	/**
	 * If no account with this identifier exists, a warning is logged and no vote is posted.
	 */
	@StepParameter("account-identifier")
	private String accountIdentifier;

	/**
	 * Both pattern lists start empty and are combined into one IncludeExcludeAntPatternSupport
	 * that is handed to determineAddedFindings.
	 */
	@StepParameter(value = GerritRepositoryConnectorDescriptor.FINDINGS_ANNOTATION_INCLUDE_PATTERNS_PARAMETER_NAME,
			optional = true)
	private final List<String> findingsAnnotationIncludePatterns = new ArrayList<>();

	@StepParameter(value = GerritRepositoryConnectorDescriptor.FINDINGS_ANNOTATION_EXCLUDE_PATTERNS_PARAMETER_NAME,
			optional = true)
	private final List<String> findingsAnnotationExcludePatterns = new ArrayList<>();

	@Override
	public void execute() throws StorageException {
		CommitDescriptor commit = getSchedulingCommit();
		// Checking isGerritBranch first means parseGerritBranch below only sees branch names of
		// patch set branches.
		if (!votingEnabled || !GerritUtils.isGerritBranch(commit.getBranchName())
				|| ShadowModeOption.isShadowModeEnabled(serverOptionIndex)) {
			return;
		}
		GerritPatchSetInfo patchSet = GerritUtils.parseGerritBranch(commit.getBranchName());
		CommitTree commitTree = commitTreeIndex.loadTree();
		// The prefix ends with a slash, so for change 123 the candidates are branches like
		// "<prefix>123/1" or "<prefix>123/4", and branches of change 1234 do not match.
		Optional<GerritPatchSetInfo> latestPatchSet = GerritUtils
				.determineLatestPatchSet(commitTree.getAllKnownBranchNames().stream()
						.filter(branch -> branch.startsWith(patchSet.getChangeBranchNamePrefix())).toList());
		// An empty result means no branch of the change is known; a vote is only posted when this
		// patch set is the latest one and the commit is the head of its branch.
		if (latestPatchSet.isEmpty() || !latestPatchSet.get().equals(patchSet)
				|| CommitVotingTriggerBase.isNotLatestCommitOnBranch(commit, commitTree)) {
			// Votes on outdated patch sets or commits are not updated
			return;
		}

		Optional<ExternalAccount> account = externalAccountIndex.getExternalAccount(accountIdentifier);
		if (account.isEmpty()) {
			LOGGER.warn("Cannot update the Gerrit vote for {}, as account {} does not exist.", patchSet,
					accountIdentifier);
			return;
		}

		GerritConfigurationParameters configuration = new GerritConfigurationParameters(ignoreYellowFindingsForVotes,
				ignoreYellowFindingsForComments, detailedLineComments, votingEnabled);
		// The list is both the input for the vote and the count reported in the message.
		List<TrackedFinding> addedFindings = GerritAnalysisResultUploader.determineAddedFindings(commit,
				trackedFindingsByIdIndex, findingBlacklistIndex, new IncludeExcludeAntPatternSupport(
						findingsAnnotationIncludePatterns, findingsAnnotationExcludePatterns));
		EGerritReviewVote vote = GerritAnalysisResultUploader.determineVote(addedFindings, configuration);
		// With two remaining findings the message ends with "2 new finding(s) remain in this patch
		// set."
		String message = "Findings were blacklisted or un-blacklisted in Melnevo. " + addedFindings.size()
				+ " new finding(s) remain in this patch set.";
		// The comment and robot comment lists are empty, so only the label vote and the message
		// reach Gerrit.
		ReviewInput review = new ReviewInput(reviewLabel, vote, Collections.<CommentInput>emptyList(), message,
				Collections.<RobotCommentInput>emptyList());
		try {
			// A new REST client is created for each execution from the account and authentication
			// mode; the review targets the change number and patch set number parsed from the
			// branch.
			GerritAnalysisResultUploader.createRestClient(account.get(), authenticationMode)
					.postReview(patchSet.getChangeNumber(), patchSet.getPatchSetNumber(), review);
			LOGGER.debug("Updated the Gerrit vote of {} to {} after blacklist changes (comment aggregation {}).",
					patchSet, vote, commentAggregation);
		} catch (ServiceCallException e) {
			// A failed REST call is logged and not rethrown, so the step finishes without updating
			// the vote.
			LOGGER.error("Could not update the Gerrit vote of " + patchSet + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Returns the Gerrit connector of the project.
	 *
	 * @throws StorageException
	 *             if the project has no Gerrit connector
	 */
	public static ConnectorConfiguration getGerritRepositoryConnector(MetaIndex metaIndex) throws StorageException {
		// An empty list leads to a StorageException; with several connectors a warning is logged
		// and the first one in the list is used.
		List<ConnectorConfiguration> connectors = ConnectorUtils.getRepositoryConnectors(metaIndex,
				ERepositoryConnector.GERRIT);
		if (connectors.isEmpty()) {
			throw new StorageException("The project has no Gerrit connector.");
		}
		if (connectors.size() > 1) {
			LOGGER.warn("The project has {} Gerrit connectors; using {}.", connectors.size(),
					connectors.get(0).getIdentifier());
		}
		return connectors.get(0);
	}
}
