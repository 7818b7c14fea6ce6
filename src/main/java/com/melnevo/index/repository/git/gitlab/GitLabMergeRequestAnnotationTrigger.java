/*
 * Publishes analysis results to GitLab merge requests through the base annotation trigger. The
 * base class must call createMergeRequestProvider first: it sets the client and repository path
 * that every other method reads. Badges and comment-limit warnings are written into the
 * description between the two markers. Inline findings and test gaps are synced as discussions
 * keyed by NoteKey, and test gap summaries are deleted and reposted. Discussions that have replies
 * are resolved, never deleted, so other users' replies are kept.
 */
package com.melnevo.index.repository.git.gitlab;

import static com.melnevo.index.repository.git.common.CcpCommentUtils.isMelnevoFindingsComment;
import static com.melnevo.index.repository.git.common.CcpCommentUtils.isMelnevoInlineTestGapComment;
import static com.melnevo.index.repository.git.common.CcpCommentUtils.normalizeCommentText;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.index.comments.IReviewComment;
import com.melnevo.index.merge_request.MergeRequestAnnotationInput;
import com.melnevo.index.merge_request.MergeRequestAnnotationTriggerBase;
import com.melnevo.index.merge_request.MergeRequestAnnotationUtils;
import com.melnevo.index.merge_request.MergeRequestProvider;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerBase;
import com.melnevo.index.merge_request.voting.VotingRecord.EVotingState;
import com.melnevo.index.repository.git.common.CcpCommentUtils;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase.SchedulingParameters;
import com.melnevo.index.repository.git.common.VotingConnectorUtils;
import com.melnevo.index.repository.git.common.voting_info.FindingsVotingInfo;
import com.melnevo.index.repository.git.gitlab.GitLabUtils.MergeRequestSpecificGitLabClient;
import com.melnevo.index.repository.git.gitlab.data.GitLabCommitStatus;
import com.melnevo.index.repository.git.gitlab.data.GitLabDiscussion;
import com.melnevo.index.repository.git.gitlab.data.GitLabMergeRequest;
import com.melnevo.index.repository.git.gitlab.data.GitLabNote;

/**
 * Annotates GitLab merge requests: badges in the description and findings and test gaps as discussions on the
 * changed lines. Melnevo's discussions are recognized by their author, the connector's account. The client is only
 * set in {@link #createMergeRequestProvider(SchedulingParameters)}, which runs first.
 */
public class GitLabMergeRequestAnnotationTrigger
		extends MergeRequestAnnotationTriggerBase<GitLabMergeRequest, GitLabCommitStatus> {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Marks the start of Melnevo's part of the description (invisible in the rendered markdown). */
	public static final String MARKER_START = "<!-- Melnevo start -->";

	/** Marks the end of Melnevo's part of the description. */
	public static final String MARKER_END = "<!-- Melnevo end -->";

	/**
	 * Null until createMergeRequestProvider runs; each call replaces it, and all later annotation
	 * calls use the latest value.
	 */
	private GitLabClient client;

	/**
	 * Project path from the connector, passed as the project in every GitLab API call made here.
	 */
	private String repositoryPath;

	@Override
	protected ERepositoryConnector getRepositoryConnector() {
		return ERepositoryConnector.GITLAB;
	}

	@Override
	protected MergeRequestProvider<GitLabMergeRequest, GitLabCommitStatus> createMergeRequestProvider(
			SchedulingParameters schedulingParameters) throws StorageException {
		ConnectorConfiguration connector = schedulingParameters.connector();
		// The connector's external account, read from global storage, supplies the server URI and
		// the password passed to the client.
		ExternalAccount credentials = MergeRequestUpdateTriggerBase.extractCredentials(connector,
				indexLayer.openGlobalStorageSystem());
		client = new GitLabClient(credentials.uri, credentials.password, LOGGER);
		repositoryPath = getRepositoryPath(connector);
		return new GitLabMergeRequestProvider(repositoryPath, client,
				VotingConnectorUtils.getBuildIncludeExcludePatterns(connector));
	}

	@Override
	protected void addBadgesToMergeRequest(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input,
			String badgeAsMarkdown) throws ServiceCallException {
		long id = input.mergeRequest.getId();
		// Reads the current description and rebuilds the part between MARKER_START and MARKER_END
		// with the badge, placing it at the top if the connector says so. The callback writes the
		// result back to the same merge request.
		MergeRequestAnnotationUtils.updateDescription(client.getMergeRequest(repositoryPath, id).description(),
				badgeAsMarkdown, MARKER_START, MARKER_END, isBadgeSetToTopPosition(schedulingParams.connector()),
				description -> client.updateMergeRequestDescription(repositoryPath, id, description));
	}

	@Override
	protected void addLineCommentLimitWarningToDescription(SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input, String commentLimitWarningExceededMessage,
			String commentLimitWarningFormat) throws ServiceCallException {
		long id = input.mergeRequest.getId();
		String newDescription = MergeRequestAnnotationUtils.compileDescriptionWithLimitCommentWarning(
				commentLimitWarningExceededMessage, client.getMergeRequest(repositoryPath, id).description(),
				MARKER_START, MARKER_END, commentLimitWarningFormat);
		// The new description is written even if it equals the old one.
		client.updateMergeRequestDescription(repositoryPath, id, newDescription);
	}

	/** GitLab merge requests get no findings vote (the option is hidden for GitLab connectors). */
	@Override
	protected EVotingState addFindingsVote(FindingsVotingInfo findingsVotingInfo,
			SchedulingParameters schedulingParams, MergeRequestAnnotationInput input) {
		// Returning VOTING_DISABLED tells the base class that no vote was cast for this merge
		// request.
		return EVotingState.VOTING_DISABLED;
	}

	@Override
	protected Set<MergeRequestAnnotationMechanism> getMergeRequestAnnotationMechanisms(
			ConnectorConfiguration connector) {
		// Only inline comments are offered, so addInlineComments gets INLINE_COMMENTS as its
		// mechanism.
		return EnumSet.of(MergeRequestAnnotationMechanism.INLINE_COMMENTS);
	}

	/**
	 * Posts the comments as discussions. Existing Melnevo discussions are matched by file and finding id (or text):
	 * unchanged ones stay, changed ones are updated, and outdated ones are deleted, or resolved if someone replied.
	 */
	@Override
	protected void addInlineComments(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input,
			List<IReviewComment> reviewComments, MergeRequestAnnotationMechanism mechanism)
			throws ServiceCallException {
		MergeRequestSpecificGitLabClient mergeRequestClient = createMergeRequestClient(input);
		GitLabMergeRequest mergeRequest = mergeRequestClient.getMergeRequestWithChanges();
		// The builder gets the merge request with its changes and a supplier for the GitLab
		// version. Only comments that pass the GitLabUtils filter are turned into notes.
		List<GitLabNote> newNotes = new GitLabNoteBuilder(mergeRequest, client::getVersion)
				.buildNotes(GitLabUtils.filterCommentsNotInMergeRequest(reviewComments, mergeRequest));

		Map<NoteKey, GitLabDiscussion> existingDiscussions = new HashMap<>();
		for (GitLabDiscussion discussion : getMelnevoDiscussions(mergeRequestClient,
				body -> isMelnevoFindingsComment(body) || isMelnevoInlineTestGapComment(body))) {
			// Two discussions can map to the same key, for example the same finding posted twice
			// on one file. The first one stays the match; each later one is removed at once, or
			// resolved if it has replies.
			if (existingDiscussions.putIfAbsent(NoteKey.of(discussion.getFirstNote()), discussion) != null) {
				removeOutdatedDiscussion(mergeRequestClient, discussion);
			}
		}
		for (GitLabNote note : newNotes) {
			// Removing the match here means that after this loop, the map holds only discussions
			// that no new note claimed.
			GitLabDiscussion existing = existingDiscussions.remove(NoteKey.of(note));
			// A failed create or update is logged and the loop goes on, so one rejected note does
			// not stop the others from being posted.
			try {
				if (existing == null) {
					mergeRequestClient.createMergeRequestDiscussion(note);
				} else if (!normalizeCommentText(existing.getFirstNoteBody()).equals(
						normalizeCommentText(note.getBody()))) {
					// An update is sent only when the normalized texts differ; an unchanged
					// discussion gets no API call.
					mergeRequestClient.updateMergeRequestDiscussion(existing, note.getBody());
				}
			} catch (ServiceCallException e) {
				LOGGER.error("Posting merge request discussion failed: " + e.getMessage(), e);
			}
		}
		for (GitLabDiscussion outdated : existingDiscussions.values()) {
			// Each remaining discussion belongs to a finding or test gap that is no longer
			// reported.
			removeOutdatedDiscussion(mergeRequestClient, outdated);
		}
	}

	/** Deletes the discussion, or resolves it if others replied to it. */
	private static void removeOutdatedDiscussion(MergeRequestSpecificGitLabClient mergeRequestClient,
			GitLabDiscussion discussion) throws ServiceCallException {
		// More than one note means someone replied. The discussion is resolved to keep the
		// replies, and left alone if it is already resolved.
		if (discussion.getNotes().size() > 1) {
			if (!discussion.isResolved()) {
				mergeRequestClient.resolveMergeRequestDiscussion(discussion);
			}
		} else {
			// A lone Melnevo note is deleted by its id, which removes the whole discussion.
			mergeRequestClient.deleteMergeRequestNote(discussion.getFirstNoteId());
		}
	}

	@Override
	protected boolean hasTestGapSummaryComment(MergeRequestAnnotationInput input, String commentContent)
			throws ServiceCallException {
		String normalizedContent = normalizeCommentText(commentContent);
		// True when any Melnevo test gap summary discussion already has the same normalized text,
		// so the base class can skip posting it again.
		return CollectionUtils.<GitLabDiscussion>anyMatch(
				getMelnevoDiscussions(createMergeRequestClient(input), CcpCommentUtils::isMelnevoTestGapSummaryComment),
				discussion -> normalizeCommentText(discussion.getFirstNoteBody()).equals(normalizedContent));
	}

	@Override
	protected void deleteExistingTestGapSummaryComments(SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input) throws ServiceCallException {
		deleteMelnevoDiscussionsWithoutReplies(input, CcpCommentUtils::isMelnevoTestGapSummaryComment);
	}

	@Override
	protected void postTestGapSummaryComment(SchedulingParameters schedulingParams, long mergeRequestId,
			String commentContent) throws ServiceCallException {
		// The note has content but no position, so it becomes a general discussion rather than one
		// on a line. It goes through the shared client with the given id.
		client.createMergeRequestDiscussion(repositoryPath, mergeRequestId, new GitLabNote(commentContent));
	}

	@Override
	protected void deleteInlineFindingsCommentsAfterCommentLimitExceeded(SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input) throws ServiceCallException {
		deleteMelnevoDiscussionsWithoutReplies(input, CcpCommentUtils::isMelnevoFindingsComment);
	}

	@Override
	protected void deleteInlineTestGapCommentsAfterCommentLimitExceeded(SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input) throws ServiceCallException {
		deleteMelnevoDiscussionsWithoutReplies(input, CcpCommentUtils::isMelnevoInlineTestGapComment);
	}

	private void deleteMelnevoDiscussionsWithoutReplies(MergeRequestAnnotationInput input,
			Predicate<String> bodyFilter) throws ServiceCallException {
		MergeRequestSpecificGitLabClient mergeRequestClient = createMergeRequestClient(input);
		for (GitLabDiscussion discussion : getMelnevoDiscussions(mergeRequestClient, bodyFilter)) {
			// Discussions with replies are kept, so deleting after a comment limit never removes
			// other users' notes.
			if (discussion.getNotes().size() == 1) {
				mergeRequestClient.deleteMergeRequestNote(discussion.getFirstNoteId());
			}
		}
	}

	/** Returns the discussions started by Melnevo's account whose first note matches the filter. */
	private List<GitLabDiscussion> getMelnevoDiscussions(MergeRequestSpecificGitLabClient mergeRequestClient,
			Predicate<String> bodyFilter) throws ServiceCallException {
		// The name of the account the client logs in with. Discussions count as Melnevo's only if
		// this user wrote their first note. It is fetched again on each call.
		String melnevoUser = client.getCurrentUserName();
		// Empty discussions are skipped first, so getFirstNote is only called when a first note
		// exists.
		return CollectionUtils.filter(mergeRequestClient.listOpenOrResolvedMergeRequestDiscussions(),
				discussion -> !discussion.getNotes().isEmpty()
						&& melnevoUser.equals(discussion.getFirstNote().getUsername())
						&& bodyFilter.test(discussion.getFirstNoteBody()));
	}

	private MergeRequestSpecificGitLabClient createMergeRequestClient(MergeRequestAnnotationInput input) {
		// A new wrapper on each call, tied to the shared client, the repository path and this
		// merge request's id.
		return new MergeRequestSpecificGitLabClient(client, repositoryPath, input.mergeRequest.getId());
	}

	/**
	 * Identifies a note by its file and its finding id, or its normalized text if it has none, so a changed text of
	 * the same finding leads to an update instead of a new discussion.
	 */
	private record NoteKey(@Nullable String path, String content) {

		private static NoteKey of(GitLabNote note) {
			String body = note.getBody();
			// A note without a position gets a null path, so general notes only match other
			// general notes.
			String path = note.getPosition() == null ? null : note.getPosition().getNewPath();
			// If a finding id is in the body, it becomes the key, so edited text for the same
			// finding on the same file gives an equal key and an update. Otherwise the normalized
			// body is used, so any change in text gives a new discussion and the old one is
			// removed.
			return new NoteKey(path,
					CcpCommentUtils.extractFindingIdFromComment(body).orElseGet(() -> normalizeCommentText(body)));
		}
	}
}
