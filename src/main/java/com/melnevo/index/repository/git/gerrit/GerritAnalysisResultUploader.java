package com.melnevo.index.repository.git.gerrit;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.string.StringUtils;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.rest.client.authenticaton.ERestClientAuthenticationMode;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.comments.IReviewComment;
import com.melnevo.index.comments.ReviewCommentEngine;
import com.melnevo.index.commit_alert.CommitAlertIndex;
import com.melnevo.index.commit_alert.CommitAlerts;
import com.melnevo.index.links.MelnevoCommitLinkProvider;
import com.melnevo.index.merge_request.EMergeRequestStatus;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.MergeRequestBuildPipelineInfo;
import com.melnevo.index.merge_request.MergeRequestIdentifier;
import com.melnevo.index.merge_request.MergeRequestUser;
import com.melnevo.index.merge_request.voting.VotingException;
import com.melnevo.index.merge_request.voting.VotingRecord.EVotingState;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.repository.git.gerrit.data.ChangeInfo;
import com.melnevo.index.repository.git.gerrit.data.CommentInput;
import com.melnevo.index.repository.git.gerrit.data.ReviewInput;
import com.melnevo.index.repository.git.gerrit.data.RobotCommentInput;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

/**
 * Computes and uploads Melnevo's review of a Gerrit patch set: a vote on the review label and line comments for the
 * findings added in the patch set (and for commit alerts).
 * <p>
 * The findings added in a patch set are the alive findings born on its branch, without blacklisted findings and
 * findings in files excluded from annotation. Findings that were already commented on the latest voted older patch set
 * of the change are not commented again, but still count for the vote.
 */
public class GerritAnalysisResultUploader {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The timeout for reading from and uploading to Gerrit. */
	public static final Duration UPLOAD_TIMEOUT = Duration.ofMinutes(6);

	/** The voted commit, on a patch set branch. */
	private final CommitDescriptor commit;

	/** The parameter of the voting job, if any (only logged). */
	private final @Nullable String jobParameter;

	private final String reviewLabel;

	private final GerritIndexParameters indexes;

	/** The tracked findings at the voted commit. */
	private final TrackedFindingsByIdIndex trackedFindingsByIdIndex;

	/** The tracked findings of the latest voted older patch set, if any. */
	private final @Nullable TrackedFindingsByIdIndex latestVotedPatchSetFindingsIndex;

	private final GerritConfigurationParameters configuration;

	private final MelnevoCommitLinkProvider linkProvider;

	/** Selects the files whose findings are annotated. */
	private final IncludeExcludeAntPatternSupport annotationPatterns;

	private final String connectorIdentifier;

	private final ReviewCommentEngine reviewCommentEngine;

	private final boolean testGapIntegrationEnabled;

	private final boolean commitAlertsIntegrationEnabled;

	private final GerritRestClient restClient;

	/** Constructor. */
	public GerritAnalysisResultUploader(CommitDescriptor commit, @Nullable String jobParameter, String reviewLabel,
			ERestClientAuthenticationMode authenticationMode, GerritIndexParameters indexes,
			TrackedFindingsByIdIndex trackedFindingsByIdIndex,
			@Nullable TrackedFindingsByIdIndex latestVotedPatchSetFindingsIndex,
			GerritConfigurationParameters configuration, MelnevoCommitLinkProvider linkProvider,
			ExternalAccount account, IncludeExcludeAntPatternSupport annotationPatterns, String connectorIdentifier,
			ReviewCommentEngine reviewCommentEngine, boolean testGapIntegrationEnabled, IndexLayer indexLayer,
			InternalProjectId projectId, boolean commitAlertsIntegrationEnabled) {
		this.commit = commit;
		this.jobParameter = jobParameter;
		this.reviewLabel = reviewLabel;
		this.indexes = indexes;
		this.trackedFindingsByIdIndex = trackedFindingsByIdIndex;
		this.latestVotedPatchSetFindingsIndex = latestVotedPatchSetFindingsIndex;
		this.configuration = configuration;
		this.linkProvider = linkProvider;
		this.annotationPatterns = annotationPatterns;
		this.connectorIdentifier = connectorIdentifier;
		this.reviewCommentEngine = reviewCommentEngine;
		this.testGapIntegrationEnabled = testGapIntegrationEnabled;
		this.commitAlertsIntegrationEnabled = commitAlertsIntegrationEnabled;
		this.restClient = createRestClient(account, authenticationMode);
		LOGGER.trace("Created Gerrit uploader for {} in project {} (job parameter {}, {})", commit, projectId,
				jobParameter, indexLayer);
	}

	/** Creates the REST client for the account's Gerrit server. */
	public static GerritRestClient createRestClient(ExternalAccount account,
			ERestClientAuthenticationMode authenticationMode) {
		return new GerritRestClient(account.uri, account.username, account.password, Collections.emptyList(),
				UPLOAD_TIMEOUT, authenticationMode);
	}

	/** Computes the review of the patch set. */
	public GerritVotingInput calculateVotingInput() throws StorageException, VotingException {
		if (!GerritUtils.isGerritBranch(commit.getBranchName())) {
			throw GerritVotingSkippedException.notAGerritBranch(commit);
		}
		GerritPatchSetInfo patchSet = GerritUtils.parseGerritBranch(commit.getBranchName());
		ChangeInfo change = readChange(patchSet);
		if (ChangeInfo.STATUS_MERGED.equals(change.getStatus())
				|| ChangeInfo.STATUS_ABANDONED.equals(change.getStatus())) {
			throw GerritVotingSkippedException.mergedOrAbandoned(commit, patchSet, change.getStatus());
		}

		List<TrackedFinding> addedFindings = determineAddedFindings(commit, trackedFindingsByIdIndex,
				openBlacklistIndex(), annotationPatterns);
		List<IReviewComment> findingComments = new ArrayList<>();
		if (configuration.detailedLineComments()) {
			findingComments = reviewCommentEngine.getReviewComments(determineFindingsToComment(addedFindings));
		}
		List<IReviewComment> alertComments = determineCommitAlertComments();
		if (testGapIntegrationEnabled) {
			LOGGER.debug("Test gaps are not annotated in Gerrit changes (connector {}).", connectorIdentifier);
		}

		EGerritReviewVote vote = determineVote(addedFindings, configuration);
		return new GerritVotingInput(createMergeRequest(patchSet, change), patchSet, addedFindings, findingComments,
				alertComments, vote, createMessage(addedFindings, vote));
	}

	/** Reads the change of the patch set from Gerrit. */
	private ChangeInfo readChange(GerritPatchSetInfo patchSet) throws VotingException {
		try {
			return restClient.getChange(patchSet.getChangeNumber(), Collections.emptyList());
		} catch (ServiceCallException e) {
			throw new VotingException.Error(commit,
					"Could not read Gerrit change " + patchSet.getChangeNumber() + ": " + e.getMessage(), e);
		}
	}

	/** Opens the finding blacklist at the voted commit. */
	private FindingBlacklistIndex openBlacklistIndex() throws StorageException {
		return indexes.projectStorageSystem().openProjectIndex(FindingBlacklistIndex.class,
				indexes.historyAccessOption());
	}

	/**
	 * Returns the alive findings born on the commit's branch that are neither blacklisted nor in files excluded from
	 * annotation.
	 */
	public static List<TrackedFinding> determineAddedFindings(CommitDescriptor commit,
			TrackedFindingsByIdIndex trackedFindingsByIdIndex, FindingBlacklistIndex blacklistIndex,
			IncludeExcludeAntPatternSupport annotationPatterns) throws StorageException {
		List<TrackedFinding> candidates = new ArrayList<>();
		for (TrackedFinding finding : trackedFindingsByIdIndex.getAllFindings()) {
			if (finding.isAlive() && finding.getBirthCommit() != null
					&& commit.getBranchName().equals(finding.getBirthCommit().getBranchName())
					&& annotationPatterns.isIncluded(finding.getLocation().getUniformPath())) {
				candidates.add(finding);
			}
		}
		if (candidates.isEmpty()) {
			return candidates;
		}
		Set<String> blacklistedIds = new HashSet<>(blacklistIndex.getAllFindingIds());
		candidates.removeIf(finding -> blacklistedIds.contains(finding.getId()));
		return candidates;
	}

	/** Returns the vote for the given added findings. */
	public static EGerritReviewVote determineVote(List<TrackedFinding> addedFindings,
			GerritConfigurationParameters configuration) {
		if (!configuration.votingEnabled()) {
			return EGerritReviewVote.NEUTRAL;
		}
		boolean hasRelevantFinding = addedFindings.stream()
				.anyMatch(finding -> isRelevant(finding, configuration.ignoreYellowFindingsForVotes()));
		if (hasRelevantFinding) {
			return EGerritReviewVote.NEGATIVE;
		}
		return EGerritReviewVote.POSITIVE;
	}

	/** Whether the finding is red, or yellow and yellow findings are not ignored. */
	private static boolean isRelevant(TrackedFinding finding, boolean ignoreYellow) {
		ETrafficLightColor assessment = finding.getAssessment();
		return assessment == ETrafficLightColor.RED || (assessment == ETrafficLightColor.YELLOW && !ignoreYellow);
	}

	/** Returns the findings to comment: relevant ones not already commented on the latest voted patch set. */
	private List<TrackedFinding> determineFindingsToComment(List<TrackedFinding> addedFindings)
			throws StorageException {
		List<TrackedFinding> result = new ArrayList<>();
		for (TrackedFinding finding : addedFindings) {
			if (isRelevant(finding, configuration.ignoreYellowFindingsForComments())) {
				result.add(finding);
			}
		}
		if (latestVotedPatchSetFindingsIndex == null || result.isEmpty()) {
			return result;
		}
		List<String> ids = new ArrayList<>();
		result.forEach(finding -> ids.add(finding.getId()));
		List<@Nullable TrackedFinding> previous = latestVotedPatchSetFindingsIndex.getFindings(ids);
		List<TrackedFinding> notYetCommented = new ArrayList<>();
		for (int i = 0; i < result.size(); i++) {
			TrackedFinding previousFinding = previous.get(i);
			if (previousFinding == null || !previousFinding.isAlive()) {
				notYetCommented.add(result.get(i));
			}
		}
		return notYetCommented;
	}

	/** Returns the comments for the commit alerts of the voted commit, if enabled. */
	private List<IReviewComment> determineCommitAlertComments() throws StorageException {
		if (!commitAlertsIntegrationEnabled) {
			return Collections.emptyList();
		}
		CommitAlertIndex commitAlertIndex = indexes.projectStorageSystem().openProjectIndex(CommitAlertIndex.class,
				indexes.historyAccessOption());
		CommitAlerts alerts = commitAlertIndex.getEntry(commit);
		if (alerts == null) {
			return Collections.emptyList();
		}
		return reviewCommentEngine.getReviewCommentsForAlerts(alerts);
	}

	/** Creates the merge request representing the change. */
	private MergeRequest createMergeRequest(GerritPatchSetInfo patchSet, ChangeInfo change) {
		String headCommit = null;
		Map<String, ?> revisions = change.getRevisions();
		if (revisions != null && revisions.size() == 1) {
			headCommit = revisions.keySet().iterator().next();
		}
		String project = StringUtils.emptyIfNull(change.getProject());
		return new MergeRequest(new MergeRequestIdentifier(project, patchSet.getChangeNumber()),
				EMergeRequestStatus.OPEN, "Change " + patchSet.getChangeNumber(), patchSet.getBranchName(),
				headCommit, StringUtils.emptyIfNull(change.getBranch()), "", null, null, new MergeRequestUser(),
				Collections.emptyList(), Collections.emptyList(), MergeRequestBuildPipelineInfo.empty());
	}

	/** Creates the review message. */
	private String createMessage(List<TrackedFinding> addedFindings, EGerritReviewVote vote) {
		long red = addedFindings.stream().filter(finding -> finding.getAssessment() == ETrafficLightColor.RED)
				.count();
		long yellow = addedFindings.stream().filter(finding -> finding.getAssessment() == ETrafficLightColor.YELLOW)
				.count();
		StringBuilder message = new StringBuilder();
		if (addedFindings.isEmpty()) {
			message.append("Melnevo found no new findings in this patch set.");
		} else {
			message.append("Melnevo found ").append(addedFindings.size()).append(" new finding(s) in this patch set (")
					.append(red).append(" red, ").append(yellow).append(" yellow).");
		}
		if (vote == EGerritReviewVote.NEGATIVE) {
			message.append(" Please have a look at the findings before submitting.");
		}
		message.append("\n\nDetails: ").append(linkProvider.createCommitDetailsLink());
		return message.toString();
	}

	/**
	 * Persists the voting input. The change is stored as merge request by the repository connection and the review is
	 * derived from the indexes, so there is nothing to store here.
	 */
	public void persistVotingInput(GerritVotingInput votingInput) {
		LOGGER.debug("Computed Gerrit review for {}: vote {}, {} finding comment(s).", votingInput.patchSet,
				votingInput.vote, votingInput.findingComments.size());
	}

	/** Uploads the review to Gerrit. */
	public EVotingState uploadVotingInput(GerritVotingInput votingInput) throws VotingException {
		if (votingInput.vote == EGerritReviewVote.NEUTRAL && !votingInput.hasComments()
				&& votingInput.addedFindings.isEmpty()) {
			throw GerritVotingSkippedException.emptyCommitAndNoComments(commit);
		}

		String message = votingInput.message;
		List<CommentInput> comments = new ArrayList<>();
		if (votingInput.findingComments.size() > votingInput.findingsCommentsLimit) {
			message += "\n\n" + String.format(CommitVotingTriggerBase.FINDINGS_LINE_COMMENT_LIMIT_WARNING,
					votingInput.findingComments.size(), linkProvider.createCommitDetailsLink());
		} else {
			votingInput.findingComments.forEach(comment -> comments.add(new CommentInput(comment)));
		}
		votingInput.commitAlertComments.forEach(comment -> comments.add(new CommentInput(comment)));

		// Plain comments are used, as robot comments are no longer supported by recent Gerrit versions.
		ReviewInput review = new ReviewInput(reviewLabel, votingInput.vote, comments, message,
				Collections.<RobotCommentInput>emptyList());
		try {
			restClient.postReview(votingInput.patchSet.getChangeNumber(), votingInput.patchSet.getPatchSetNumber(),
					review);
		} catch (ServiceCallException e) {
			throw new VotingException.Error(commit,
					"Could not upload the review to Gerrit " + votingInput.patchSet + ": " + e.getMessage(), e);
		}
		return toVotingState(votingInput.vote);
	}

	/** Returns the voting state recorded for the given vote. */
	public static EVotingState toVotingState(EGerritReviewVote vote) {
		return switch (vote) {
		case POSITIVE -> EVotingState.VOTED_POSITIVE;
		case NEGATIVE -> EVotingState.VOTED_NEGATIVE;
		case NEUTRAL -> EVotingState.COMMENTED;
		};
	}
}
