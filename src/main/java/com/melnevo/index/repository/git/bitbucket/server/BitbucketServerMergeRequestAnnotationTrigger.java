/*
 * Posts the results of an analysis run to Bitbucket Server pull requests in several forms: commit
 * statuses as votes, an optional pull request review, inline diff comments, Code Insights reports
 * with annotations, and badges placed in the description or in a general comment.
 * createMergeRequestProvider must run first in each run. It builds the client, repository
 * identifier and credentials that most other methods read from fields, and it clears the limit
 * warnings collected in the last run. Inline comments are matched against the existing ones on the
 * changed paths: matches are kept or updated, new ones are posted, and leftovers are deleted or,
 * when someone replied, marked as possibly outdated. Description writes that fail with HTTP 409
 * are retried once with invalid reviewers removed; otherwise an update trigger is rescheduled and
 * the error is rethrown.
 */
package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerRepositoryIdentifier;

import com.google.common.base.Preconditions;
import com.google.common.base.Suppliers;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.MergeRequestAnnotationInput;
import com.melnevo.index.merge_request.MergeRequestAnnotationTriggerBase;
import com.melnevo.index.merge_request.MergeRequestAnnotationUtils;
import com.melnevo.index.merge_request.MergeRequestProvider;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerBase;
import com.melnevo.index.comments.IReviewComment;
import com.melnevo.index.merge_request.voting.VotingException;
import com.melnevo.index.merge_request.voting.VotingRecord;
import com.melnevo.index.repository.git.bitbucket.BitbucketUtils;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerClient;
import com.melnevo.index.repository.git.bitbucket.server.index.BitbucketServerWebhookPayloadIndex;
import com.melnevo.index.repository.git.bitbucket.server.merge_request_fetch_strategy.BitbucketServerMergeRequestDataFetchStrategyFactory;
import com.melnevo.index.repository.git.bitbucket.server.model.commit_status.CommitStatus;
import com.melnevo.index.repository.git.bitbucket.server.model.errors.BitbucketServerError;
import com.melnevo.index.repository.git.bitbucket.server.model.insights.BitbucketServerCodeInsightAnnotation;
import com.melnevo.index.repository.git.bitbucket.server.model.insights.BitbucketServerCodeInsightReport;
import com.melnevo.index.repository.git.bitbucket.server.model.insights.EBitbucketServerCodeInsightReportKey;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.BitbucketServerPullRequest;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.BitbucketServerReviewer;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.changes.BitBucketServerPullRequestChanges;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.changes.BitbucketServerDiffPath;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.changes.diff.BitbucketServerPullRequestDiffs;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.comments.BitbucketServerCodeStatus;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.comments.BitbucketServerInlinePullRequestComment;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.comments.BitbucketServerPullRequestComment;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.comments.EBitbucketServerCodeStatus;
import com.melnevo.index.repository.git.common.CcpCommentUtils;
import com.melnevo.index.repository.git.common.CcpIntegrationFeatureEnablements;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase.SchedulingParameters;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.common.TestingIntegrationRequirementsChecker.ETestingIntegrationRequirementsCheckerResult;
import com.melnevo.index.repository.git.common.VotingConnectorUtils;
import com.melnevo.index.repository.git.common.voting_info.FindingsVotingInfo;
import com.melnevo.index.repository.git.common.voting_info.IVotingInfo;
import com.melnevo.index.repository.git.common.voting_info.IVotingInfoWithRequirementsCheck;
import com.melnevo.index.repository.git.common.voting_info.LineCoverageVotingInfo;
import com.melnevo.index.repository.git.common.voting_info.TestGapVotingInfo;

import jakarta.ws.rs.core.Response;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.error.FormatException;
import org.solmerio.lib.commons.version.Version;
import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * Annotates pull requests with the results of the given upload. Either by commenting on the line changed by the pull
 * request, by adding a general comment to the pull request or by updating the description.
 */
public class BitbucketServerMergeRequestAnnotationTrigger
		extends MergeRequestAnnotationTriggerBase<BitbucketServerPullRequest, CommitStatus> {

	/**
	 * Also handed to every client built in createMergeRequestProvider, so client logging goes
	 * through this logger too.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Compared with the exception name of the first error in a response body; only this kind of
	 * error is repaired by dropping reviewers.
	 */
	private static final String INVALID_PULL_REQUEST_REVIEWERS_EXCEPTION = "com.atlassian.bitbucket.pull.InvalidPullRequestReviewersException";

	/**
	 * Invisible Markdown comment passed, with MARKER_END and the current description, to the
	 * description helpers in addLineCommentLimitWarningToDescription and addBadgesToMergeRequest
	 * to delimit the section this trigger manages.
	 */
	public static final String MARKER_START = BitbucketServerUtils.buildInvisibleMarkdownComment("Melnevo start");

	/**
	 * Closing counterpart of MARKER_START; the two are always passed together.
	 */
	public static final String MARKER_END = BitbucketServerUtils.buildInvisibleMarkdownComment("Melnevo end");

	/**
	 * Substring searched for in the body of a 409 response in logServiceCallFailures; a match
	 * turns the failure into a warning instead of an error.
	 */
	private static final String OUTDATED_PULL_REQUEST_MESSAGE = "You are attempting to add a comment on an out-of-date pull request";

	/**
	 * Text of the reply posted under a comment that has replies. declareCommentPotentiallyOutdated
	 * also searches existing replies for it, so changing the text makes old replies unrecognised
	 * and a second reply gets posted.
	 */
	private static final String COMMENT_OUTDATED_TEXT = "This comment is potentially outdated! It could not be deleted because someone replied to it.";

	/**
	 * Upper bound on changed paths for diff comment handling, read once at class initialisation
	 * from a system property, default 1000. The comparison is strict: 1000 changed paths are still
	 * handled, while 1001 skip both posting and deleting diff comments. A property value that is
	 * not a long makes class initialisation fail with a NumberFormatException.
	 */
	private static final long MAX_BITBUCKET_FILES_CHANGED_PER_PR = Long
			.parseLong(System.getProperty("com.melnevo.max-bitbucket-changes-per-pull-request", "1000"));

	/**
	 * Client, credentials and repository identifier are replaced on each
	 * createMergeRequestProvider call; methods reading these fields need that call first, or the
	 * test constructor, which sets only client and identifier.
	 */
	private BitbucketServerClient client;
	private ExternalAccount credentials;
	private BitbucketServerRepositoryIdentifier repositoryIdentifier;
	/**
	 * Evaluated lazily on the first commit status post and then cached for the life of this
	 * instance, including a false result after a failed check, so the server version is fetched at
	 * most once for this purpose. The client field must be set before the first get.
	 */
	private final Supplier<Boolean> isNewCommitStatusApiSupported = Suppliers
			.memoize(this::bitbucketVersionSupportsNewCommitStatusApi);

	/**
	 * Compared with isGreaterOrEqual: servers at 7.4 or 8.0 use the new API, a 7.3 server uses the
	 * legacy one.
	 */
	private static final Version MIN_VERSION_FOR_NEW_COMMIT_STATUS_API = new Version(7, 4);

	/**
	 * Limit warnings keyed by their format, stored while badges go into a merge request comment
	 * and appended to that comment in insertion order. Putting the same format again replaces the
	 * message but keeps its position.
	 */
	private final Map<String, String> lineCommentLimitWarnings = new LinkedHashMap<>();

	/**
	 * The client and repository identifier are created later in {@link #createMergeRequestProvider}.
	 */
	public BitbucketServerMergeRequestAnnotationTrigger() {
	}

	/**
	 * Lets tests inject a client and identifier; credentials stay null here, so getCredentials
	 * returns null unless createMergeRequestProvider runs later.
	 */
	@VisibleForTesting
	protected BitbucketServerMergeRequestAnnotationTrigger(BitbucketServerClient client,
														   BitbucketServerRepositoryIdentifier repositoryIdentifier) {
		this.client = client;
		this.repositoryIdentifier = repositoryIdentifier;
	}

	/**
	 * Handles an invalid reviewers error in the given response body. If the first error is an invalid pull request
	 * reviewers exception, returns the pull request's reviewers without those that are reported as not being a user.
	 * Returns {@code null} if the error is of a different kind.
	 */
	@VisibleForTesting
	static @Nullable BitbucketServerReviewer[] handleInvalidReviewersException(
			@Language("JSON") String responseBody,
			BitbucketServerPullRequest pullRequest
	) throws ServiceCallException {
		// Only the first error in the body is inspected; any further errors are ignored.
		Optional<BitbucketServerError> firstError = BitbucketServerClient.getFirstError(responseBody);
		if (firstError.isEmpty() || !INVALID_PULL_REQUEST_REVIEWERS_EXCEPTION.equals(
				firstError.get()
						.exceptionName())
		) {
			// A null result tells handle409Error that the conflict is not about reviewers.
			return null;
		}
		// Mutable copy, so removing reviewers leaves the pull request's own array untouched.
		List<BitbucketServerReviewer> reviewers = new ArrayList<>(List.of(pullRequest.reviewers()));
		for (BitbucketServerError.ReviewerError reviewerError : firstError.get()
				.reviewerErrors()) {
			String message = reviewerError.message();
			// Every reviewer error must be of the not-a-user kind; any other message means the
			// list cannot be repaired by removal, so the whole repair is abandoned with an
			// exception.
			if (message == null || !message.endsWith("is not a user.")) {
				throw new ServiceCallException("Could not fix reviewer error for BitbucketServer merge request.");
			}
			String user = reviewerError.context();
			// Matches reviewers by user name against the error context. With reviewers alice and
			// bob and one error whose context is bob, the result is just alice; a context that
			// matches nobody removes nothing.
			reviewers.removeIf(reviewer -> reviewer.user()
					.name()
					.equals(user));
			LOGGER.debug("Removing invalid reviewer {} from pull request.", user);
		}
		// If the error carries no reviewer errors, the result holds all the original reviewers.
		return reviewers.toArray(new BitbucketServerReviewer[0]);
	}

	@Override
	protected MergeRequestProvider<BitbucketServerPullRequest, CommitStatus> createMergeRequestProvider(
			CommitVotingTriggerBase.SchedulingParameters schedulingParameters) throws StorageException {
		// Warnings from the previous run must not be appended to this run's badge comment.
		this.lineCommentLimitWarnings.clear();

		// Credentials come from the connector and global storage; the new client is built from
		// their URI, username and password.
		this.credentials = MergeRequestUpdateTriggerBase.extractCredentials(schedulingParameters.connector(),
				indexLayer.openGlobalStorageSystem());
		this.client = new BitbucketServerClient(credentials.uri, credentials.username, credentials.password, LOGGER);
		this.repositoryIdentifier = BitbucketServerRepositoryIdentifier
				.fromRepositoryPath(getRepositoryPath(schedulingParameters.connector()));
		// Stored webhook payloads for the project are handed, together with the client, to the
		// cache-first fetch strategy of the provider.
		BitbucketServerWebhookPayloadIndex webhookPayloadIndex = openProjectStorageSystem()
				.openProjectIndex(BitbucketServerWebhookPayloadIndex.class, null);
		// The provider shares this trigger's client and identifier and also gets the connector's
		// build include and exclude patterns.
		return new BitbucketServerMergeRequestProvider(repositoryIdentifier, client,
				BitbucketServerMergeRequestDataFetchStrategyFactory
						.createCacheFirstStrategy(client, webhookPayloadIndex),
				VotingConnectorUtils.getBuildIncludeExcludePatterns(schedulingParameters.connector()));
	}

	@Override
	protected void handleVotingException(CommitVotingTriggerBase.SchedulingParameters schedulingParameters,
										 MergeRequest mergeRequest,
										 VotingException votingException) {
		// Without the in-progress notification toggle, no report is read or changed.
		if (!EFeatureToggle.ENABLE_MERGE_REQUEST_ANALYSIS_IN_PROGRESS_NOTIFICATION.isEnabled()) {
			return;
		}
		// The identifier is derived from the connector here, not taken from the field.
		PlatformRepositoryIdentifier repositoryIdentifier = getPlatformRepositoryIdentifier(
				schedulingParameters.connector());
		try {
			Optional<BitbucketServerCodeInsightReport> existingReport = getExistingReport(mergeRequest,
					repositoryIdentifier);
			// Only a report whose details equal the in-progress text for this exact source head is
			// replaced; a concluded report or one made for another commit is left alone. A missing
			// report, signalled by a 404, counts as none.
			if (existingReport.isEmpty() || !BitbucketServerCodeInsightReportCreator.getAnalysisInProgressText(
							mergeRequest.sourceHead)
					.equals(existingReport.get()
							.details())) {
				LOGGER.debug(LoggingUtils.INTERACTION, "No clean up required: No existing pending report found.",
						votingException);
				return;
			}
			BitbucketServerCodeInsightReportCreator reportCreator = new BitbucketServerCodeInsightReportCreator(
					mergeRequest, schedulingParameters.linkProvider());
			BitbucketServerCodeInsightReport report;
			// A skip with ALREADY_VOTED keeps the pending report as it is. Other skips delete the
			// report before posting the skipped report, while errors post the error report
			// directly over the same key.
			if (votingException instanceof VotingException.Skipped skipped) {
				if (skipped.getReason() == VotingException.Skipped.Reason.ALREADY_VOTED) {
					return;
				}
				client.deleteCodeInsightReport(repositoryIdentifier, mergeRequest.sourceHead,
						EBitbucketServerCodeInsightReportKey.MELNEVO_REPORT);
				report = reportCreator.createAnalysisSkippedReport(skipped.getMessage());
			} else {
				report = reportCreator.createAnalysisErrorReport(votingException.getMessage());
			}
			client.postCodeInsightReport(repositoryIdentifier, mergeRequest.sourceHead,
					EBitbucketServerCodeInsightReportKey.MELNEVO_REPORT, report);
		} catch (ServiceCallException e) {
			// Failures during this clean-up are logged and not rethrown.
			LOGGER.atError()
					.withThrowable(e)
					.log("Failed set conclusion for Code Insights report in merge request {}.",
							mergeRequest.identifier);
		}
	}

	private Optional<BitbucketServerCodeInsightReport> getExistingReport(MergeRequest mergeRequest,
																		 PlatformRepositoryIdentifier repositoryIdentifier)
			throws ServiceCallException {
		try {
			// A null result from the client also yields an empty Optional.
			return Optional.ofNullable(client.getCodeInsightReport(
					repositoryIdentifier, mergeRequest.sourceHead,
					EBitbucketServerCodeInsightReportKey.MELNEVO_REPORT));
		} catch (ServiceCallException e) {
			// A 404 means no report exists for this commit and key; every other failure is
			// rethrown.
			if (e.isHttp404()) {
				return Optional.empty();
			}
			throw e;
		}
	}

	/**
	 * Returns the HTTP credentials supplied for this trigger's connector.
	 */
	@VisibleForTesting
	protected ExternalAccount getCredentials() {
		// Null until createMergeRequestProvider has run.
		return credentials;
	}

	@Override
	protected void addLineCommentLimitWarningToDescription(
			SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input,
			String commentLimitWarningExceededMessage,
			String commentLimitWarningFormat
	)
			throws ServiceCallException {
		// In the badge-as-comment mode nothing is fetched or written here; the method returns
		// before any server call.
		if (CcpIntegrationFeatureEnablements.isAnyBadgeAsMergeRequestCommentEnabled(schedulingParams.connector())) {
			lineCommentLimitWarnings.put(commentLimitWarningFormat, commentLimitWarningExceededMessage);
			// The merge request comments with the warnings get added after we have posted all inline comments,
			// in addBadgesAsMergeRequestComment()
			return;
		}
		PlatformRepositoryIdentifier repositoryIdentifier = getPlatformRepositoryIdentifier(schedulingParams.connector());
		// The current description and version are fetched first, so the new description is built
		// on them and the update carries that version.
		BitbucketServerPullRequest pullRequest =
				client.getPullRequest(repositoryIdentifier, input.mergeRequest.getId());
		// Builds a description holding the warning between MARKER_START and MARKER_END, starting
		// from the fetched description.
		String newDescription = MergeRequestAnnotationUtils.compileDescriptionWithLimitCommentWarning(
				commentLimitWarningExceededMessage,
				pullRequest.description(),
				MARKER_START,
				MARKER_END,
				commentLimitWarningFormat
		);
		try {
			client.putPullRequestDescription(repositoryIdentifier, input.mergeRequest.getId(),
					pullRequest.version(), newDescription, pullRequest.reviewers());
		} catch (ServiceCallException e) {
			// A 409 caused by invalid reviewers yields a reduced reviewer list for one retry with
			// the same version and description, and any failure of that retry propagates. Other
			// failures are rethrown, or they lead to a reschedule that also throws.
			BitbucketServerReviewer[] newReviewers = handle409Error(input, pullRequest, e);
			if (newReviewers != null) {
				client.putPullRequestDescription(repositoryIdentifier, input.mergeRequest.getId(),
						pullRequest.version(), newDescription, newReviewers);
			}
		}
	}

	private @Nullable BitbucketServerReviewer[] handle409Error(MergeRequestAnnotationInput input,
															   BitbucketServerPullRequest pullRequest,
															   ServiceCallException e) throws ServiceCallException {
		// Only conflicts are handled; every other status code is rethrown unchanged.
		if (e.getStatusCode() != 409) {
			throw e;
		}
		BitbucketServerReviewer[] newReviewers = handleInvalidReviewersException(e.getResponseBody(), pullRequest);
		if (newReviewers != null) {
			LOGGER.warn("Attempted to fix pull request by removing reviewers. Trying again.");
			return newReviewers;
		}
		// rescheduleTriggerIfNecessary always ends by throwing, so this method either returns a
		// non-null reviewer array or throws.
		rescheduleTriggerIfNecessary(e, input);
		return null;
	}

	@Override
	protected Set<MergeRequestAnnotationMechanism> getMergeRequestAnnotationMechanisms(ConnectorConfiguration connector) {
		Set<MergeRequestAnnotationMechanism> result = new LinkedHashSet<>();
		// Inline comments are off by default and Code Insights is on by default. Both can be
		// enabled together, and then the review comments are posted through both mechanisms.
		// Inline comments come first, so that the Code Insights report concluded last keeps its
		// annotations.
		if (CcpIntegrationFeatureEnablements.isOptionEnabled(
				"Add Detailed Line Comments For Findings and Test Gaps as Pull Request Comments",
				false, connector)) {
			result.add(MergeRequestAnnotationMechanism.INLINE_COMMENTS);
		}
		if (CcpIntegrationFeatureEnablements.isOptionEnabled(
				"Add Detailed Line Comments For Findings and Test Gaps as Code Insights Report",
				true, connector)) {
			result.add(MergeRequestAnnotationMechanism.PLATFORM_SPECIFIC);
		}
		return result;
	}

	@Override
	protected void deleteInlineFindingsCommentsAfterCommentLimitExceeded(
			SchedulingParameters schedulingParams, MergeRequestAnnotationInput input) throws ServiceCallException {
		// Removes only inline comments recognised as findings comments; test gap comments stay.
		deleteInlineCommentsAfterCommentLimitExceeded(schedulingParams, input,
				comment -> CcpCommentUtils.isMelnevoFindingsComment(comment.getText()));
	}

	@Override
	protected void deleteInlineTestGapCommentsAfterCommentLimitExceeded(
			SchedulingParameters schedulingParams, MergeRequestAnnotationInput input) throws ServiceCallException {
		// Removes only inline comments recognised as test gap comments; findings comments stay.
		deleteInlineCommentsAfterCommentLimitExceeded(schedulingParams, input,
				comment -> CcpCommentUtils.isMarkdownMelnevoTestGapComment(comment.getText()));
	}

	/**
	 * Deletes inline comments which match the given {@code filterPredicate}.
	 */
	@VisibleForTesting
	public void deleteInlineCommentsAfterCommentLimitExceeded(SchedulingParameters schedulingParams,
															  MergeRequestAnnotationInput input,
															  Predicate<BitbucketServerPullRequestComment> filterPredicate)
			throws ServiceCallException {
		// Reads the repositoryIdentifier field, so createMergeRequestProvider must have run in
		// this run.
		LOGGER.traceEntry();
		for (MergeRequestAnnotationMechanism annotationMechanism : getMergeRequestAnnotationMechanisms(
				schedulingParams.connector())) {
			switch (annotationMechanism) {
				case PLATFORM_SPECIFIC:
					// Code Insight reports are not deleted here
					break;
				case INLINE_COMMENTS:
					// Changed paths are fetched on each call and passed on; above the changed-file
					// limit, the deletion step only logs and returns.
					BitBucketServerPullRequestChanges changes =
							client.getPullRequestChanges(repositoryIdentifier, input.mergeRequest.getId());
					deleteExistingPullRequestComments(changes.getValues(), repositoryIdentifier, input.mergeRequest,
							filterPredicate);
					break;
				default:
					// Raises an error for any enum value this switch does not handle.
					throw new IllegalArgumentException("Unknown enum value " + annotationMechanism);
			}
		}
		LOGGER.traceExit();
	}

	@Override
	protected void addBadgesToMergeRequest(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input,
										   String badgeAsMarkdown) throws ServiceCallException, StorageException {
		// Description and version are read fresh, and both the first attempt and the retry build
		// on this same snapshot.
		BitbucketServerPullRequest pullRequest =
				client.getPullRequest(repositoryIdentifier, input.mergeRequest.getId());
		try {
			// The helper builds the new description from the old one, the badge, the markers and
			// the configured top or bottom position, then hands it to the callback, which writes
			// it with the fetched version and the current reviewers.
			MergeRequestAnnotationUtils.updateDescription(
					pullRequest.description(), badgeAsMarkdown, MARKER_START, MARKER_END,
					isBadgeSetToTopPosition(schedulingParams.connector()),
					description -> {
						client.putPullRequestDescription(repositoryIdentifier,
								input.mergeRequest.getId(), pullRequest.version(),
								description, pullRequest.reviewers());
					}
			);
		} catch (ServiceCallException e) {
			// On a conflict from invalid reviewers, the same update is repeated with the reduced
			// reviewer list; other failures are rethrown, or rescheduled and thrown, by
			// handle409Error.
			BitbucketServerReviewer[] bitbucketServerReviewers = handle409Error(input, pullRequest, e);
			if (bitbucketServerReviewers != null) {
				MergeRequestAnnotationUtils.updateDescription(
						pullRequest.description(), badgeAsMarkdown, MARKER_START, MARKER_END,
						isBadgeSetToTopPosition(schedulingParams.connector()),
						description -> {
							client.putPullRequestDescription(repositoryIdentifier,
									input.mergeRequest.getId(), pullRequest.version(),
									description, bitbucketServerReviewers);
						}
				);
			}
		}
	}

	@Override
	protected VotingRecord.EVotingState determineVotingStatesAndAddVotes(SchedulingParameters schedulingParams,
																		 MergeRequestAnnotationInput input)
			throws ServiceCallException, StorageException {
		// The base class computes and posts the votes first; the review then follows from the
		// combined state it returns.
		VotingRecord.EVotingState state = super.determineVotingStatesAndAddVotes(schedulingParams, input);
		reviewPullRequest(schedulingParams, input, state);
		return state;
	}

	@Override
	protected VotingRecord.EVotingState addFindingsVote(FindingsVotingInfo findingsVotingInfo,
														SchedulingParameters schedulingParams,
														MergeRequestAnnotationInput input) throws ServiceCallException {
		// Findings votes have no requirements check and are always posted.
		return postCommitStatus(schedulingParams, input, findingsVotingInfo,
				BitbucketUtils::createFindingsCommitStatus);
	}

	@Override
	protected VotingRecord.EVotingState addTestGapsVote(TestGapVotingInfo testGapVotingInfo,
														SchedulingParameters schedulingParams,
														MergeRequestAnnotationInput input) throws ServiceCallException {
		// Checked before the positive-vote shortcut in checkRequirementsAndCreateCommitStatus, so
		// a disabled test gap vote posts no status even when it is positive.
		if (testGapVotingInfo
				.getVotingRequirementsCheckerResult() == ETestingIntegrationRequirementsCheckerResult.TEST_GAP_VOTING_DISABLED) {
			return VotingRecord.EVotingState.VOTING_DISABLED;
		}
		return checkRequirementsAndCreateCommitStatus(testGapVotingInfo, schedulingParams, input,
				BitbucketUtils::createTestGapCommitStatus);
	}

	@Override
	protected VotingRecord.EVotingState addTestCoverageVote(LineCoverageVotingInfo coverageVotingInfo,
															SchedulingParameters schedulingParams,
															MergeRequestAnnotationInput input) throws ServiceCallException {
		// Coverage votes go through the requirements check, where a positive vote is always
		// posted.
		return checkRequirementsAndCreateCommitStatus(coverageVotingInfo, schedulingParams, input,
				BitbucketUtils::createTestCoverageCommitStatus);
	}

	/**
	 * Checks the requirements and creates a CommitStatus if all required integrations are fulfilled
	 *
	 * @param votingInfo             Information about the vote
	 * @param schedulingParams       Parameters of the current analysis run
	 * @param input                  Relevant data of the merge request to annotate
	 * @param commitStatusCreator    Function that takes the voting info and target URL and creates a
	 *                               particular {@link CommitStatus} instance
	 * @param <T>                    Voting type with requirements check
	 * @return The result of the voting action
	 */
	private <T extends IVotingInfoWithRequirementsCheck> VotingRecord.EVotingState checkRequirementsAndCreateCommitStatus(
			T votingInfo,
			SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input,
			BiFunction<T, String, CommitStatus> commitStatusCreator
	) throws ServiceCallException {
		// A positive vote is always posted, regardless of requirement fulfillment
		if (votingInfo.isPositiveVote()) {
			return postCommitStatus(schedulingParams, input, votingInfo, commitStatusCreator);
		}

		// Negative vote is only posted if the requirements are fulfilled
		ETestingIntegrationRequirementsCheckerResult votingRequirementsCheckerResult = votingInfo
				.getVotingRequirementsCheckerResult();
		// For a negative vote the results are tested in this order: incomplete build, disabled
		// voting, then any other unfulfilled requirement. Each of these returns without posting a
		// status. For example, a negative vote with BUILD_INCOMPLETE returns
		// VOTED_INCOMPLETE_BUILD, and the commit gets no failing status.
		if (votingRequirementsCheckerResult == ETestingIntegrationRequirementsCheckerResult.BUILD_INCOMPLETE) {
			return VotingRecord.EVotingState.VOTED_INCOMPLETE_BUILD;
		} else if (votingRequirementsCheckerResult == ETestingIntegrationRequirementsCheckerResult.TEST_GAP_VOTING_DISABLED) {
			return VotingRecord.EVotingState.VOTING_DISABLED;
		} else if (!votingRequirementsCheckerResult.isRequirementsFulfilled()) {
			return VotingRecord.EVotingState.VOTED;
		}

		return postCommitStatus(schedulingParams, input, votingInfo, commitStatusCreator);
	}

	/**
	 * Posts a commit status for a given commit
	 *
	 * @param votingInfo          Information about the vote
	 * @param schedulingParams    Parameters of the current analysis run
	 * @param input               Relevant data of the merge request to annotate
	 * @param commitStatusCreator Function that takes the voting info and target URL and creates a
	 *                            particular {@link CommitStatus} instance
	 * @param <T>                 Voting type
	 * @return The result of the voting action
	 * @throws ServiceCallException If the call to the Bitbucket Server API fails
	 */
	private <T extends IVotingInfo> VotingRecord.EVotingState postCommitStatus(
			SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input,
			T votingInfo,
			BiFunction<T, String, CommitStatus> commitStatusCreator) throws ServiceCallException {
		// The target URL is created by the input from the run's link provider and is passed to the
		// creator along with the voting info.
		String targetUrl = input.createMergeRequestDetailsLink(schedulingParams.linkProvider());
		CommitStatus status = commitStatusCreator
				.apply(votingInfo, targetUrl);
		// The first call runs the memoized server version check.
		if (isNewCommitStatusApiSupported.get()) {
			// The new API is addressed by repository and commit, with the repository taken from
			// the merge request's own path; the legacy call needs only the status and the commit.
			client.postNewCommitStatus(
					PlatformRepositoryIdentifier.fromRepositoryPath(input.mergeRequest.getRepositoryPath()),
					status,
					input.mergeRequest.sourceHead
			);
		} else {
			client.postNewLegacyCommitStatus(status, input.mergeRequest.sourceHead);
		}
		// The returned state depends only on the sign of the vote.
		return votingInfo.isPositiveVote() ? VotingRecord.EVotingState.VOTED_POSITIVE
				: VotingRecord.EVotingState.VOTED_NEGATIVE;
	}

	private void reviewPullRequest(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input,
								   VotingRecord.EVotingState state) throws ServiceCallException {
		// Reviews are an opt-in connector option and only follow a posted vote; states such as
		// VOTED, VOTING_DISABLED or VOTED_INCOMPLETE_BUILD leave the review unchanged.
		if (!CcpIntegrationFeatureEnablements.isVotingReviewEnabled(schedulingParams.connector())) {
			return;
		}
		if (state != VotingRecord.EVotingState.VOTED_POSITIVE && state != VotingRecord.EVotingState.VOTED_NEGATIVE) {
			return;
		}
		// The reviewing user's slug comes from the client; when it cannot be determined, the
		// review is skipped with a logged explanation instead of an exception.
		Optional<String> reviewUserSlug = client.getMelnevoUserSlug();
		if (reviewUserSlug.isEmpty()) {
			LOGGER.error(LoggingUtils.INTERACTION,
					"Skipping the pull request review for merge request {} because the acting Bitbucket user could not "
							+ "be determined. When authenticating with an access token only (no username configured), "
							+ "Melnevo reads the user from the '{}' response header, which the server did not return. "
							+ "Configure a username for the connector's credentials, or disable the '{}' option.",
					input.mergeRequest.getId(),
					"X-AUSERNAME",
					"Enable pull request review");
			return;
		}
		// VOTED_NEGATIVE maps to needs work and VOTED_POSITIVE to approved.
		BitbucketServerCodeStatus codeStatus = EBitbucketServerCodeStatus.NEEDS_WORK.getStatus();
		if (state == VotingRecord.EVotingState.VOTED_POSITIVE) {
			codeStatus = EBitbucketServerCodeStatus.APPROVED.getStatus();
		}
		client.putPullRequestReview(
				getPlatformRepositoryIdentifier(schedulingParams.connector()),
				input.mergeRequest.getId(),
				reviewUserSlug.get(),
				codeStatus
		);
	}

	@Override
	protected void addInlineComments(
			SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input,
			List<IReviewComment> reviewComments,
			MergeRequestAnnotationMechanism mechanism
	) throws ServiceCallException, StorageException {
		// The diff is fetched once and shared by both mechanisms, and so is the test gap
		// requirements result.
		BitbucketServerPullRequestDiffs diffs =
				client.getPullRequestDiff(repositoryIdentifier, input.mergeRequest.getId());
		ETestingIntegrationRequirementsCheckerResult testGapCheckerResult =
				checkTestGapLineCommentsRequirements(schedulingParams, input);
		// Iterates the connector's configured mechanisms in their set order. With both enabled,
		// each path concludes the report, and the Code Insights path runs last.
		for (MergeRequestAnnotationMechanism annotationMechanism : getMergeRequestAnnotationMechanisms(
				schedulingParams.connector())) {
			switch (annotationMechanism) {
				case PLATFORM_SPECIFIC:
					postCodeInsightAnnotations(schedulingParams, input, reviewComments, repositoryIdentifier, diffs,
							testGapCheckerResult);
					break;
				case INLINE_COMMENTS:
					// Changed paths are needed only for inline comments, so they are fetched only
					// on this branch.
					BitBucketServerPullRequestChanges changes =
							client.getPullRequestChanges(repositoryIdentifier, input.mergeRequest.getId());
					postInlineComments(schedulingParams, input, reviewComments, repositoryIdentifier, changes, diffs,
							testGapCheckerResult);
					break;
				default:
					throw new IllegalArgumentException("Unknown enum value " + annotationMechanism);
			}
		}
	}

	@Override
	protected void addBadgesAsMergeRequestComment(
			SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input
	) throws ServiceCallException {
		// Earlier badge comments are removed first, or get an outdated reply if someone answered
		// them, so only this run's badge comment is current.
		deleteExistingPullRequestComments(input,
				comment -> CcpCommentUtils.isMelnevoBadgeComment(
						comment.getText())
		);
		StringBuilder commentContent =
				new StringBuilder(buildMergeRequestMarkdownContent(input, schedulingParams.linkProvider()));
		// Limit warnings stored by addLineCommentLimitWarningToDescription during this run are
		// appended, each after a blank line; with none stored, the comment holds only the badge
		// content.
		for (String lineCommentLimitWarning : lineCommentLimitWarnings.values()) {
			commentContent.append("\n\n")
					.append(lineCommentLimitWarning);
		}
		postPullRequestComment(input.mergeRequest.getId(), commentContent.toString());
	}

	@Override
	protected void deleteExistingTestGapSummaryComments(SchedulingParameters schedulingParams,
														MergeRequestAnnotationInput input)
			throws ServiceCallException {
		// Summary comments are general comments, so the whole pull request's comment list is
		// filtered rather than the per-path lists.
		deleteExistingPullRequestComments(input,
				comment -> CcpCommentUtils.isMelnevoTestGapSummaryComment(comment.getText()));
	}

	@Override
	protected void postTestGapSummaryComment(SchedulingParameters schedulingParams,
											 long pullRequestId,
											 String commentContent)
			throws ServiceCallException {
		postPullRequestComment(pullRequestId, commentContent);
	}

	private void deleteExistingPullRequestComments(
			MergeRequestAnnotationInput input,
			Predicate<BitbucketServerPullRequestComment> commentFilter
	) throws ServiceCallException {
		long pullRequestId = input.mergeRequest.getId();
		// Fetches all general comments of the pull request in one call, then deletes or marks each
		// one that matches.
		List<BitbucketServerPullRequestComment> pullRequestComments =
				client.getPullRequestComments(repositoryIdentifier, pullRequestId);
		List<BitbucketServerPullRequestComment> existingAggregatedMelnevoComments =
				CollectionUtils.filter(pullRequestComments, commentFilter);
		for (BitbucketServerPullRequestComment comment : existingAggregatedMelnevoComments) {
			deleteOrReplyToComment(comment, repositoryIdentifier, input.mergeRequest);
		}
	}

	private void postPullRequestComment(long pullRequestId, String commentContent) throws ServiceCallException {
		// A new comment has no id and no version yet, so both are passed as null.
		client.postGeneralPullRequestComment(repositoryIdentifier, pullRequestId,
				new BitbucketServerPullRequestComment(null, commentContent, null));
	}

	/**
	 * Posts inline comments to the given pull request.
	 */
	@VisibleForTesting
	protected void postInlineComments(
			SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input,
			List<IReviewComment> reviewComments,
			PlatformRepositoryIdentifier repositoryIdentifier,
			BitBucketServerPullRequestChanges changes,
			BitbucketServerPullRequestDiffs diffs,
			ETestingIntegrationRequirementsCheckerResult testGapCheckerResult
	) throws ServiceCallException, StorageException {
		// Above the changed-file limit, no diff comments are read, posted or deleted, but the Code
		// Insights report is still concluded.
		if (exceedsMaximumChangesPerPrLimit(changes.getValues())) {
			LOGGER.warn(
					"Merge request {} has too many changed files. Skipping "
							+ "updating and posting of diff line comments.",
					input.mergeRequest.identifier
			);
			concludeInProgressReport(repositoryIdentifier, input, schedulingParams, testGapCheckerResult);
			return;
		}

		// Only comments accepted by the deletable-comment check take part in the matching below.
		List<BitbucketServerPullRequestComment> existingComments = getExistingPullRequestDiffComments(
				input.mergeRequest.getId(),
				changes.getValues()
		);

		// Both maps are consumed: each new comment that matches an entry removes it, so after the
		// loop they hold only comments this run no longer produces, which deleteOutdatedComments
		// then removes. Running the deletion before the loop would remove comments that are still
		// current.
		Map<String, BitbucketServerPullRequestComment> findingIdsToComments = new HashMap<>();
		Map<String, BitbucketServerPullRequestComment> normalisedExistingTestGapComments = new HashMap<>();
		collectFindingsAndTestGapComments(existingComments, findingIdsToComments, normalisedExistingTestGapComments);

		// New inline comments are built from the changes, the review comments and the diff.
		for (BitbucketServerInlinePullRequestComment newComment : BitbucketServerUtils.createInlineComments(
				changes,
				reviewComments,
				diffs
		)) {
			updateOrCreatePullRequestComment(newComment, findingIdsToComments, normalisedExistingTestGapComments,
					input.mergeRequest.getId());
		}
		deleteOutdatedComments(input.mergeRequest, findingIdsToComments, normalisedExistingTestGapComments);
		// The report is concluded only after the diff comments are in place.
		concludeInProgressReport(repositoryIdentifier, input, schedulingParams, testGapCheckerResult);
	}

	@VisibleForTesting
	protected List<BitbucketServerPullRequestComment> getExistingPullRequestDiffComments(
			long pullRequestId,
			List<BitbucketServerDiffPath> diffChangedPaths
	) throws ServiceCallException {
		List<BitbucketServerPullRequestComment> existingComments = new ArrayList<>();
		// One request per changed path, so a pull request with N changed paths costs N calls; the
		// changed-file limit bounds N for the callers shown.
		for (BitbucketServerDiffPath diffPath : diffChangedPaths) {
			List<BitbucketServerPullRequestComment> pullRequestComments =
					client.getPullRequestCommentsForPath(repositoryIdentifier, pullRequestId, diffPath.getPath());

			pullRequestComments = CollectionUtils.filter(pullRequestComments,
					comment -> CcpCommentUtils.isDeletableMelnevoComment(comment.getText()));

			existingComments.addAll(pullRequestComments);
		}
		return existingComments;
	}

	@VisibleForTesting
	protected static void collectFindingsAndTestGapComments(
			List<BitbucketServerPullRequestComment> existingComments,
			Map<String, BitbucketServerPullRequestComment> findingIdsToComments,
			Map<String, BitbucketServerPullRequestComment> normalisedExistingTestGapComments
	) {
		for (BitbucketServerPullRequestComment melnevoComment : existingComments) {
			// A finding id takes precedence: a comment that has one is never filed as a test gap
			// comment.
			Optional<String> findingId = CcpCommentUtils.extractFindingIdFromComment(melnevoComment.getText());
			// When two existing comments share a finding id, the later one overwrites the earlier
			// in the map, so only the later takes part in matching and deletion; the same holds
			// for identical test gap texts.
			findingId.ifPresent(s -> findingIdsToComments.put(s, melnevoComment));
			if (findingId.isPresent()) {
				continue;
			}
			// Comments with neither a finding id nor a test gap text end up in neither map and are
			// left alone.
			Optional<String> normalisedTestGapComment =
					CcpCommentUtils.extractNormalizedTestGapComment(melnevoComment.getText());
			normalisedTestGapComment
					.ifPresent(
							comment -> normalisedExistingTestGapComments.put(comment, melnevoComment));
		}
	}

	@VisibleForTesting
	protected void deleteOutdatedComments(
			MergeRequest mergeRequest,
			Map<String, BitbucketServerPullRequestComment> findingIdsToComments,
			Map<String, BitbucketServerPullRequestComment> normalisedExistingTestGapComments
	) throws ServiceCallException {
		// Every remaining entry is outdated; comments with replies get an outdated reply instead
		// of being deleted.
		for (Map.Entry<String, BitbucketServerPullRequestComment> entry : findingIdsToComments.entrySet()) {
			deleteOrReplyToComment(entry.getValue(), repositoryIdentifier, mergeRequest);
		}
		for (Map.Entry<String, BitbucketServerPullRequestComment> entry : normalisedExistingTestGapComments
				.entrySet()) {
			deleteOrReplyToComment(entry.getValue(), repositoryIdentifier, mergeRequest);
		}
	}

	/**
	 * Either updates existing comment on this finding ID or posts a new comment. Handles unexpected failures if a
	 * comment could not be posted.
	 */
	private void updateOrCreatePullRequestComment(
			BitbucketServerInlinePullRequestComment newComment,
			Map<String, BitbucketServerPullRequestComment> existingCommentsByFindingId,
			Map<String, BitbucketServerPullRequestComment> normalisedExistingTestGapComments,
			long pullRequestId
	) throws ServiceCallException {
		// Findings are matched by id, test gaps by their normalised text.
		Optional<String> findingsId = CcpCommentUtils.extractFindingIdFromComment(newComment.text());
		if (!findingsId.isEmpty() && existingCommentsByFindingId.containsKey(findingsId.get())) {
			// Removed from the map so the comment survives deleteOutdatedComments, whether or not
			// it gets updated.
			BitbucketServerPullRequestComment existingComment = existingCommentsByFindingId.remove(findingsId.get());

			// Both sides are normalised before comparing, so differences that normalisation
			// removes cause no update call.
			if (CcpCommentUtils.normalizeCommentText(newComment.text())
					.equals(CcpCommentUtils.normalizeCommentText(existingComment.getText()))) {
				// Don't touch existing comments if their normalized content has not changed.
				return;
			}

			// The update keeps the existing id and sends its version along with the new text.
			BitbucketServerPullRequestComment updatedComment = new BitbucketServerPullRequestComment(
					existingComment.getId(), newComment.text(), existingComment.getVersion());

			client.updatePullRequestComment(repositoryIdentifier, pullRequestId, existingComment.getId(),
					updatedComment);
			return;
		}

		Optional<String> normalizedTestGapComment =
				CcpCommentUtils.extractNormalizedTestGapComment(newComment.text());
		// remove returns non-null only if an identical test gap comment existed, and it also takes
		// that comment out of the map so it is not deleted as outdated. A new comment whose
		// finding id matched nothing still reaches this check before being posted.
		if (normalizedTestGapComment.isPresent() && normalisedExistingTestGapComments.remove(
				normalizedTestGapComment.get()) != null) {
			// We can skip posting the comment as a comment with the same text is already present
			return;
		}

		// Post failures are logged and not rethrown, so one failing comment does not stop the
		// remaining ones or the deletion of outdated comments.
		try {
			client.postInlinePullRequestComment(repositoryIdentifier, pullRequestId, newComment);
		} catch (ServiceCallException e) {
			logServiceCallFailures(e);
		} catch (UnsupportedEncodingException e) {
			LOGGER.error("Posting pull request comment failed: {}", e.getMessage(), e);
		}
	}

	/**
	 * Uploads Code Insights annotations to the latest commit in the pull request.
	 */
	@VisibleForTesting
	public void postCodeInsightAnnotations(
			SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input,
			List<IReviewComment> reviewComments,
			PlatformRepositoryIdentifier repositoryIdentifier,
			BitbucketServerPullRequestDiffs diffs,
			ETestingIntegrationRequirementsCheckerResult testGapCheckerResult
	) throws ServiceCallException, StorageException {
		// If another tool has already reported on this commit, annotations get a Melnevo prefix
		// so readers can tell them apart.
		boolean shouldAddMelnevoPrefix = client.hasForeignReport(repositoryIdentifier, input.mergeRequest.sourceHead);

		// Annotations are built from the review comments against the diff, with the prefix flag
		// applied.
		List<BitbucketServerCodeInsightAnnotation> commentsToBeAdded =
				BitbucketServerUtils.createCodeInsightAnnotationsFromFindings(reviewComments, diffs,
						shouldAddMelnevoPrefix);

		// The report is deleted and posted again before any annotation, so the annotations attach
		// to the new concluded report under the same key.
		concludeInProgressReport(repositoryIdentifier, input, schedulingParams, testGapCheckerResult);

		// Each annotation is posted on its own; a failing one is logged and the rest are still
		// tried.
		for (BitbucketServerCodeInsightAnnotation codeInsightAnnotation : commentsToBeAdded) {
			try {
				client.postCodeInsightAnnotation(repositoryIdentifier, input.mergeRequest.getId(),
						EBitbucketServerCodeInsightReportKey.MELNEVO_REPORT,
						codeInsightAnnotation, input.mergeRequest);
			} catch (ServiceCallException e) {
				logServiceCallFailures(e);
			} catch (UnsupportedEncodingException e) {
				LOGGER.error("Posting code insight annotation failed: {}", e.getMessage(), e);
			}
		}
	}

	private void concludeInProgressReport(PlatformRepositoryIdentifier repositoryIdentifier,
										  MergeRequestAnnotationInput input,
										  SchedulingParameters schedulingParams,
										  ETestingIntegrationRequirementsCheckerResult testGapCheckerResult)
			throws ServiceCallException, StorageException {
		String sourceHead = input.mergeRequest.sourceHead;
		// An existing report for the source head is deleted first and then replaced by the
		// concluded one.
		if (client.hasCodeInsightReport(repositoryIdentifier, sourceHead,
				EBitbucketServerCodeInsightReportKey.MELNEVO_REPORT)) {
			client.deleteCodeInsightReport(repositoryIdentifier, sourceHead,
					EBitbucketServerCodeInsightReportKey.MELNEVO_REPORT);
		}

		// The findings vote uses the added red and yellow findings, and the input flag says
		// whether yellow findings are ignored.
		FindingsVotingInfo findingsVotingInfo = new FindingsVotingInfo(
				input.getAddedRedFindings(),
				input.getAddedYellowFindings(),
				input.ignoreYellowFindingsForVotes
		);
		// Test gap and coverage voting info are computed here for the report; coverage also reads
		// project storage and the external upload voting condition.
		TestGapVotingInfo testGapVotingInfo =
				VotingConnectorUtils.computeTestGapVotingInfo(testGapCheckerResult, schedulingParams, input);
		LineCoverageVotingInfo lineCoverageVotingInfo =
				VotingConnectorUtils.computeLineCoverageVotingInfo(openProjectStorageSystem(),
						getExternalUploadsVotingCondition(), schedulingParams, input);

		BitbucketServerCodeInsightReport report =
				new BitbucketServerCodeInsightReportCreator(input.mergeRequest, schedulingParams.linkProvider())
						.createConcludedReport(schedulingParams.connector(), findingsVotingInfo, testGapVotingInfo,
								lineCoverageVotingInfo);
		// Posted under the same key that handleVotingException reads, so a later clean-up there
		// compares against this report's details.
		client.postCodeInsightReport(repositoryIdentifier, sourceHead,
				EBitbucketServerCodeInsightReportKey.MELNEVO_REPORT, report);
	}

	private void logServiceCallFailures(ServiceCallException e) {
		String responseBody = e.getResponseBody();
		// A 409 whose body contains the outdated message means new commits arrived during
		// commenting and is logged as a warning naming the scheduling commit; anything else is
		// logged as an error. Neither case rethrows.
		if (e.getStatusCode() == Response.Status.CONFLICT.getStatusCode()
				&& responseBody.contains(OUTDATED_PULL_REQUEST_MESSAGE)) {
			LOGGER.warn(
					"Pull request became outdated while commenting. This can happen if new commits are pushed while "
							+ "voting on an older commit. Melnevo will comment on the new latest commit instead and "
							+ "skip commit {}",
					jobDescriptor.getSchedulingCommit(), e);
		} else {
			LOGGER.error("Posting pull request comment failed: {}", e.getMessage(), e);
		}
	}

	/**
	 * Deletes existing diff comments on the changed paths of the merge request that match the given
	 * {@code filterPredicate}, or replies to them if they have replies.
	 */
	@VisibleForTesting
	public void deleteExistingPullRequestComments(
			List<BitbucketServerDiffPath> diffChangedPaths,
			PlatformRepositoryIdentifier repositoryIdentifier,
			MergeRequest mergeRequest,
			Predicate<BitbucketServerPullRequestComment> filterPredicate
	) throws ServiceCallException {
		// Strictly more paths than the limit skip all deletion, and the caller gets no error.
		if (exceedsMaximumChangesPerPrLimit(diffChangedPaths)) {
			LOGGER.warn("Merge request {} has too many changed files. Skipping "
					+ "deletion of existing pull request diff comments.", mergeRequest.identifier);
			return;
		}

		for (BitbucketServerDiffPath diffPath : diffChangedPaths) {
			// Comments are read per changed path, so comments on paths that are no longer in the
			// change list are not found.
			List<BitbucketServerPullRequestComment> pullRequestComments = client
					.getPullRequestCommentsForPath(repositoryIdentifier, mergeRequest.getId(), diffPath.getPath());

			pullRequestComments = CollectionUtils.filter(pullRequestComments, filterPredicate);

			for (BitbucketServerPullRequestComment comment : pullRequestComments) {
				deleteOrReplyToComment(comment, repositoryIdentifier, mergeRequest);
			}
		}
	}

	/**
	 * Whether the changes for this merge request exceed the maximum number of changes per PR limit.
	 */
	@VisibleForTesting
	public static boolean exceedsMaximumChangesPerPrLimit(List<BitbucketServerDiffPath> diffChangedPaths) {
		// With the default limit, 1000 paths return false and 1001 return true.
		return diffChangedPaths.size() > MAX_BITBUCKET_FILES_CHANGED_PER_PR;
	}

	private void deleteOrReplyToComment(BitbucketServerPullRequestComment comment,
										PlatformRepositoryIdentifier repositoryIdentifier,
										MergeRequest mergeRequest)
			throws ServiceCallException {
		// Comments with replies are kept and marked instead, and deleteComment checks that no
		// replies exist.
		if (comment.getReplies().isEmpty()) {
			deleteComment(comment, repositoryIdentifier, mergeRequest);
		} else {
			declareCommentPotentiallyOutdated(comment, repositoryIdentifier, mergeRequest);
		}
	}

	/**
	 * Replies to the given comment that it is potentially outdated, unless such a reply already exists.
	 */
	private void declareCommentPotentiallyOutdated(BitbucketServerPullRequestComment comment,
												   PlatformRepositoryIdentifier repositoryIdentifier,
												   MergeRequest mergeRequest)
			throws ServiceCallException {
		// Scanning the replies for the outdated text means repeated runs add at most one such
		// reply per comment.
		for (BitbucketServerPullRequestComment reply : comment.getReplies()) {
			if (reply.getText().contains(COMMENT_OUTDATED_TEXT)) {
				// already replied, do nothing
				return;
			}
		}
		// The fourth argument sets this comment as the parent, making the new comment a reply to
		// it.
		BitbucketServerPullRequestComment newReply =
				new BitbucketServerPullRequestComment(null, COMMENT_OUTDATED_TEXT, null, comment.getId());
		client.postGeneralPullRequestComment(repositoryIdentifier, mergeRequest.getId(), newReply);
	}

	private void deleteComment(BitbucketServerPullRequestComment comment,
							   PlatformRepositoryIdentifier repositoryIdentifier,
							   MergeRequest mergeRequest)
			throws ServiceCallException {
		// Throws IllegalArgumentException if replies exist; deleteOrReplyToComment sends only
		// comments without replies here.
		Preconditions.checkArgument(comment.getReplies().isEmpty(), "Comment must not have replies.");
		// The comment's version is passed along with its id.
		client.deletePullRequestComment(repositoryIdentifier, mergeRequest.getId(), comment.getId(),
				comment.getVersion());
	}

	private static BitbucketServerRepositoryIdentifier getPlatformRepositoryIdentifier(
			ConnectorConfiguration connector) {
		// Builds a fresh identifier from the connector's repository path on every call.
		return BitbucketServerRepositoryIdentifier.fromRepositoryPath(getRepositoryPath(connector));
	}

	@Override
	protected ERepositoryConnector getRepositoryConnector() {
		return ERepositoryConnector.BITBUCKET_SERVER;
	}

	private void rescheduleTriggerIfNecessary(ServiceCallException serviceCallException,
											  MergeRequestAnnotationInput input) throws ServiceCallException {
		try {
			// The job parameter targets the same merge request identifier, with the other two
			// arguments passed as false and null.
			MergeRequestUpdateTriggerBase.JobParameter parameter = new MergeRequestUpdateTriggerBase.JobParameter(
					input.mergeRequest.identifier,
					false,
					null
			);
			// Schedules a privileged update trigger for the same project, and its scheduling
			// reason quotes the current job's reason.
			JobDescriptor job =
					JobDescriptor.forProject(jobDescriptor.getInternalProjectId())
							.withPrivilegedTrigger(BitbucketServerMergeRequestUpdateTrigger.class)
							.withSchedulingReason("Reschedule trigger created with reason '"
									+ jobDescriptor.getSchedulingReason() +
									"' because we tried to update a pull request with outdated information.")
							.withParameter(parameter).build();
			ISchedulerCommunicator.getInstance().scheduleExternalJob(getIndexLayer(), job);

			// We cannot continue, as the update failed
			throw serviceCallException;
		} catch (StorageException exception) {
			// A scheduling failure surfaces as a ServiceCallException with the storage error as
			// cause, so this method never returns normally.
			throw new ServiceCallException("Could not reschedule trigger after pull request description update failed",
					exception);
		}
	}

	/**
	 * We need to support servers with the old status API but at the same time we want to use the new status API if it's
	 * available, which is decided based on the server version. The new API was introduced in 7.4.
	 */
	private boolean bitbucketVersionSupportsNewCommitStatusApi() {
		String bitbucketVersion;
		try {
			// Any failure yields false and the legacy API; through the memoized supplier, that
			// choice then holds for the rest of this instance's life.
			bitbucketVersion = client.getServerVersion();
		} catch (ServiceCallException e) {
			logVersionCheckError("fetching the Bitbucket version failed", e);
			return false;
		}
		try {
			// For example, 7.4.0 or 8.9 parse and return true, 7.3 returns false, and a string
			// that fails to parse also returns false.
			Version version = Version.parseVersion(bitbucketVersion);
			return version.isGreaterOrEqual(MIN_VERSION_FOR_NEW_COMMIT_STATUS_API);
		} catch (FormatException e) {
			logVersionCheckError("parsing the Bitbucket version '" + bitbucketVersion + "' failed", e);
			return false;
		}
	}

	private static void logVersionCheckError(String message, Exception cause) {
		LOGGER.atError().withThrowable(cause).log(
				"Cannot check if new build status API is supported because {}. Will use the legacy API.",
				message);
	}

	@Override
	protected boolean appendSizeValuesToMarkdownImage() {
		// The server version is fetched on every call and is not cached like the commit status
		// check.
		Version minimumVersion = new Version(7, 5);
		try {
			// Size values are added unless the connector descriptor reports the server version as
			// outdated against 7.5; if the version fetch fails, support is assumed and the method
			// returns true.
			return !BitbucketServerRepositoryConnectorDescriptor
					.isOutdatedServerVersion(minimumVersion, client.getServerVersion());
		} catch (ServiceCallException e) {
			LOGGER.warn("Failed to retrieve server version for Bitbucket. Assuming that it supports markdown image "
					+ "resizing in pull requests.", e);
			return true;
		}
	}

	@Override
	protected boolean omitTitleInMarkdownImage() {
		// Markdown images on this platform are always built without a title.
		return true;
	}
}
