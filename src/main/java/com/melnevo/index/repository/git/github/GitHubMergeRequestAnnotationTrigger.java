/*
 * Reports merge-request voting results to GitHub as check runs: one each for findings, test gaps
 * and test coverage, plus any critical-change check runs. createMergeRequestProvider (or the test
 * constructor) sets the client and repository identifier, which every GitHub call needs.
 * performVoting first builds a check-run builder per type in prepareCheckRuns, then runs the base
 * voting, whose overridden hooks here write titles, conclusions, badges and annotations into those
 * builders, and finally sends them in sendCheckRuns. The builders and annotation arrays are shared
 * state between these steps, so the hooks rely on prepareCheckRuns having run first. On a
 * VotingException, handleVotingException concludes any check run still in progress as skipped or
 * failed.
 */
package com.melnevo.index.repository.git.github;

import static com.melnevo.core.analysis.configuration.model.ERepositoryConnector.GITHUB;
import static com.melnevo.index.merge_request.voting.VotingRecord.EVotingState.VOTED_NEGATIVE;
import static com.melnevo.index.merge_request.voting.VotingRecord.EVotingState.VOTED_POSITIVE;
import static com.melnevo.index.merge_request.voting.VotingRecord.EVotingState.VOTING_DISABLED;
import static com.melnevo.index.repository.git.common.CcpIntegrationFeatureEnablements.isFindingsIntegrationEnabled;
import static com.melnevo.index.repository.git.common.CcpIntegrationFeatureEnablements.isVotingForFindingsEnabled;
import static com.melnevo.index.repository.git.common.TestingIntegrationRequirementsChecker.ETestingIntegrationRequirementsCheckerResult.BUILD_INCOMPLETE;
import static com.melnevo.index.repository.git.common.TestingIntegrationRequirementsChecker.ETestingIntegrationRequirementsCheckerResult.TEST_GAP_VOTING_DISABLED;
import static com.melnevo.index.repository.git.common.TestingIntegrationRequirementsChecker.ETestingIntegrationRequirementsCheckerResult.WAITING_EXTERNAL_UPLOADS;
import static org.solmerio.engine.core.logging.LoggingUtils.INTERACTION;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.index.repository.git.github.GitHubInstallationIndex;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.links.MelnevoCommitLinkProvider;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.MergeRequestAnnotationInput;
import com.melnevo.index.merge_request.MergeRequestAnnotationTriggerBase;
import com.melnevo.index.merge_request.MergeRequestAnnotationTriggerBase.MergeRequestAnnotationMechanism;
import com.melnevo.index.merge_request.MergeRequestIdentifier;
import com.melnevo.index.merge_request.MergeRequestProvider;
import com.melnevo.index.comments.IReviewComment;
import com.melnevo.index.merge_request.voting.VotingException;
import com.melnevo.index.merge_request.voting.VotingRecord.EVotingState;
import com.melnevo.index.repository.git.common.CcpCommentUtils;
import com.melnevo.index.repository.git.common.CcpIntegrationFeatureEnablements;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase.SchedulingParameters;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.common.TestingIntegrationRequirementsChecker.ETestingIntegrationRequirementsCheckerResult;
import com.melnevo.index.repository.git.common.VotingConnectorUtils;
import com.melnevo.index.repository.git.common.voting_info.FindingsVotingInfo;
import com.melnevo.index.repository.git.common.voting_info.IVotingInfoWithRequirementsCheck;
import com.melnevo.index.repository.git.common.voting_info.LineCoverageVotingInfo;
import com.melnevo.index.repository.git.common.voting_info.TestGapVotingInfo;
import com.melnevo.index.repository.git.github.client.GitHubPullRequestClient;
import com.melnevo.index.repository.git.github.data.CheckRun;
import com.melnevo.index.repository.git.github.data.CheckRunBuilder;
import com.melnevo.index.repository.git.github.data.GitHubBuildJob;
import com.melnevo.index.repository.git.github.data.GitHubChangedFile;
import com.melnevo.index.repository.git.github.data.GitHubPullRequest;
import com.melnevo.index.repository.git.github.data.GitHubPullRequestComment;
import com.melnevo.index.repository.git.github.index.GitHubCheckRunIndex;
import com.melnevo.index.repository.git.github.index.GitHubWebhookPayloadIndex;
import com.melnevo.index.repository.git.github.merge_request_fetch_strategy.EPayloadIndexAccessMode;
import com.melnevo.index.repository.git.github.merge_request_fetch_strategy.GitHubDataFetchConfiguration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.cancel.ExecutionCanceledException;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jetbrains.annotations.TestOnly;
import org.jspecify.annotations.NonNull;

/**
 * Automatically annotates pull requests in GitHub with Coverage and Findings Reports.
 */
public class GitHubMergeRequestAnnotationTrigger
		extends MergeRequestAnnotationTriggerBase<GitHubPullRequest, GitHubBuildJob> {

	/**
	 * Shared logger, also handed to the repository access helper so that its messages land in the
	 * same log.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Character cap applied both to the output text of each check run and to each annotation
	 * message; createAnnotations cuts longer messages down to exactly this length.
	 */
	protected static final int TEXT_FIELD_LIMIT = 64000;

	/**
	 * Max number of annotations that can be attached to check runs as part of a single API call.
	 */

	private static final int ANNOTATIONS_LIMIT = 50;

	/**
	 * Set by createMergeRequestProvider or the test constructor; every GitHub request in this
	 * class goes through it, so it must be set before voting starts.
	 */
	private GitHubPullRequestClient client;

	/**
	 * Replaced on every performVoting by prepareCheckRuns. Until then it is null, which
	 * postSkippedCheckRun treats as nothing to clean up.
	 */
	private CheckRunBuilder findingsCheckRunBuilder;

	/**
	 * Same lifecycle as the findings builder; it receives the test gap badge, output, conclusion
	 * and annotations.
	 */
	private CheckRunBuilder testGapsCheckRunBuilder;

	/**
	 * Filled by addTestCoverageVote and sent without annotations, and only when test coverage
	 * voting is enabled.
	 */
	private CheckRunBuilder testCoverageCheckRunBuilder;

	/**
	 * Built by GitHubCriticalChangeCheckRunCreator. Each entry is sent as its own check run, and
	 * none of them is recorded in the check run index.
	 */
	private List<CheckRunBuilder> criticalChangeBadgesCheckRunBuilders;

	/**
	 * Holds all findings annotations from addInlineComments until sendCheckRuns, so that
	 * sendCheckRun can patch those beyond the first batch; reset to null after sending so that a
	 * later run does not resend old annotations.
	 */
	private CheckRun.CheckRunAnnotation[] findingsAnnotations;

	/**
	 * Test gap counterpart of findingsAnnotations. It is reset after sending even when the test
	 * gap check run itself was not sent.
	 */
	private CheckRun.CheckRunAnnotation[] testGapAnnotations;

	/**
	 * Derived from the connector's repository path and used for all client calls; the index
	 * updates derive their identifier from the merge request instead.
	 */
	private PlatformRepositoryIdentifier repositoryIdentifier;

	/**
	 * Opened lazily and cached by openCheckRunIndex; the test constructor may supply it directly.
	 */
	private GitHubCheckRunIndex checkRunIndex;

	/** Constructor for project element instantiation only. */
	public GitHubMergeRequestAnnotationTrigger() {
	}

	/**
	 * Injects the collaborators that createMergeRequestProvider would otherwise build, so the
	 * voting and sending paths can run without storage or a real GitHub connection.
	 */
	@TestOnly
	protected GitHubMergeRequestAnnotationTrigger(GitHubPullRequestClient client,
			PlatformRepositoryIdentifier repositoryIdentifier, GitHubCheckRunIndex checkRunIndex) {
		this.client = client;
		this.repositoryIdentifier = repositoryIdentifier;
		this.checkRunIndex = checkRunIndex;
	}

	@Override
	protected MergeRequestProvider<GitHubPullRequest, GitHubBuildJob> createMergeRequestProvider(
			SchedulingParameters schedulingParameters) throws StorageException {
		// Gives access to the global installation and access-token indexes that the access helper
		// needs.
		GlobalStorageSystem globalStorage = indexLayer.openGlobalStorageSystem();

		String repositoryPath = getRepositoryPath(schedulingParameters.connector());
		// Stored in the field because later client calls (comments, files, check runs) read it
		// from there.
		repositoryIdentifier = PlatformRepositoryIdentifier.fromRepositoryPath(repositoryPath);

		String githubServerUrl = schedulingParameters.connector().getOptionValue("GitHub Server URL");

		// The helper combines the server URL, repository path, installation index, server options
		// and access-token index to build the client; StorageException::new lets it report its own
		// failures as storage errors.
		GitHubAppBasedRepositoryAccessHelper<StorageException> repositoryAccessHelper =
				new GitHubAppBasedRepositoryAccessHelper<>(
						githubServerUrl,
						repositoryPath,
						globalStorage.openGlobalIndex(GitHubInstallationIndex.class),
						serverOptionIndex,
						globalStorage.openGlobalIndex(AccessTokenIndex.class),
						StorageException::new, LOGGER);
		try {
			// The client is kept in the field for the whole voting run. A service failure is
			// rewrapped because this method may only throw StorageException.
			client = repositoryAccessHelper.createGitHubPullRequestClient();
		} catch (ServiceCallException e) {
			throw new StorageException("Could not create GitHub pull request client: " + e.getMessage(), e);
		}

		// The fetch configuration gets the same client and the project's webhook payload index in
		// READ_WRITE mode.
		GitHubDataFetchConfiguration configuration =
				new GitHubDataFetchConfiguration(client,
						this.<GitHubWebhookPayloadIndex>openIndexInProject(GitHubWebhookPayloadIndex.class),
						EPayloadIndexAccessMode.READ_WRITE);
		// The provider gets the connector's build include/exclude patterns and the same context
		// identifier that the check runs are created with.
		return new GitHubMergeRequestProvider(configuration, repositoryPath,
				VotingConnectorUtils.getBuildIncludeExcludePatterns(schedulingParameters.connector()),
				getContextIdentifier(schedulingParameters.connector()));
	}

	@Override
	protected void handleVotingException(SchedulingParameters schedulingParameters,
			MergeRequest mergeRequest, VotingException votingException) {
		/*
		 * Concludes the check runs that are still in state "in_progress", so that none of them is left unfinished.
		 */
		LOGGER.debug("Cleaning up findings check run");
		// Each of the three main types is handled in turn and a failure in one does not stop the
		// others; critical-change check runs are not cleaned up here.
		postSkippedCheckRun(ECheckRunType.FINDINGS, findingsCheckRunBuilder, mergeRequest, votingException);
		LOGGER.debug("Cleaning up test gaps check run");
		postSkippedCheckRun(ECheckRunType.TEST_GAPS, testGapsCheckRunBuilder, mergeRequest, votingException);
		LOGGER.debug("Cleaning up test coverage check run");
		postSkippedCheckRun(ECheckRunType.TEST_COVERAGE, testCoverageCheckRunBuilder, mergeRequest, votingException);
	}

	private void postSkippedCheckRun(@NonNull ECheckRunType type, CheckRunBuilder checkRunBuilder,
			MergeRequest mergeRequest, VotingException votingException) {
		// A null builder means the exception came before prepareCheckRuns created it, so there is
		// no check run to conclude: skips are logged at debug level, errors at error level.
		if (checkRunBuilder == null) {
			switch (votingException) {
				case VotingException.Skipped skippedException ->
						LOGGER.debug(INTERACTION,
								"No clean up required: Skip happened before check run was initialized, " +
										"indicating that skipping reason '{}' is not " +
										"reported to the CCP.", skippedException.getReason(), skippedException);
				case VotingException.Error errorException ->
						LOGGER.error(INTERACTION, "Clean up can not proceed, because a non-recoverable error" +
								" happened before check run was initialized.", errorException);
			}
			return;
		}

		// Builds a snapshot only to inspect the id and status; the builder itself stays unchanged
		// until the conclusion is set below.
		CheckRun currentCheckRun = checkRunBuilder.build();

		// Only a check run that already exists on GitHub (has an id) and is still in progress is
		// concluded; a new or already completed one is left alone.
		if (currentCheckRun.id() == null || currentCheckRun.status() != CheckRun.Status.IN_PROGRESS) {
			LOGGER.debug(INTERACTION, "No clean up required: No existing check run with " +
							"status '{}' found.", CheckRun.Status.IN_PROGRESS.name(),
					votingException);
			return;
		}

		// Maps the two exception kinds to conclusions: Skipped becomes SKIPPED, and Error becomes
		// FAILURE.
		CheckRun.Conclusion conclusion = switch (votingException) {
			case VotingException.Skipped ignored -> CheckRun.Conclusion.SKIPPED;
			case VotingException.Error ignored -> CheckRun.Conclusion.FAILURE;
		};

		checkRunBuilder.withConclusion(conclusion);
		// The exception message becomes the check run title, so the reason is visible on the pull
		// request.
		checkRunBuilder.withOutputTitle(votingException.getMessage());
		try {
			// Sent without annotations, so no extra patching happens; sendCheckRun also refreshes
			// the index entry for this type.
			sendCheckRun(type, checkRunBuilder, null, mergeRequest.identifier);
		} catch (ServiceCallException | ExecutionCanceledException e) {
			// The failure is only logged, so a send error here does not hide the original voting
			// exception or block cleanup of the other types.
			LOGGER.atError().withThrowable(e)
					.log("Concluding check run {} failed.", currentCheckRun::id);
		}
	}

	@Override
	protected EVotingState performVoting(SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input)
			throws StorageException, VotingException, ExecutionCanceledException, ServiceCallException {
		// Must come before the base voting, because the vote, badge and inline-comment hooks write
		// into the builders created here.
		prepareCheckRuns(schedulingParams, input);

		EVotingState state = super.performVoting(schedulingParams, input);

		// A cancellation during voting stops the run before anything is sent to GitHub.
		verifyNotCanceled();

		// Sending happens only after all hooks have filled the builders, so each check run goes
		// out with its final content.
		sendCheckRuns(schedulingParams.connector(), input.mergeRequest.identifier);
		return state;
	}

	private void prepareCheckRuns(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input)
			throws StorageException {
		// One index instance is shared by the three lookups below.
		GitHubCheckRunIndex checkRunIndex = openCheckRunIndex();
		String contextIdentifier = getContextIdentifier(schedulingParams.connector());
		// Each builder starts with conclusion NEUTRAL and, when an earlier run left a check run of
		// that type open for the same revision, with its stored id.
		findingsCheckRunBuilder = initCheckRun(ECheckRunType.FINDINGS, contextIdentifier, input, schedulingParams,
				checkRunIndex);
		testGapsCheckRunBuilder = initCheckRun(ECheckRunType.TEST_GAPS, contextIdentifier, input, schedulingParams,
				checkRunIndex);
		testCoverageCheckRunBuilder = initCheckRun(ECheckRunType.TEST_COVERAGE, contextIdentifier, input,
				schedulingParams, checkRunIndex);
		// Critical-change builders come from a separate creator and take no id from the index, so
		// each run posts them as new check runs.
		criticalChangeBadgesCheckRunBuilders =
				GitHubCriticalChangeCheckRunCreator.initCriticalChangeCheckRuns(contextIdentifier, input,
						schedulingParams);
	}

	private static CheckRunBuilder initCheckRun(ECheckRunType type, String contextIdentifier,
			MergeRequestAnnotationInput input, SchedulingParameters schedulingParams,
			GitHubCheckRunIndex checkRunIndex)
			throws StorageException {
		// The source head commit is both the commit the check runs attach to and the revision key
		// for the index lookup.
		String revision = input.mergeRequest.sourceHead;

		// NEUTRAL stays the conclusion unless a vote hook overrides it; for example, a findings
		// vote with voting disabled leaves it NEUTRAL.
		CheckRunBuilder checkRunBuilder = CheckRun.builder(type, contextIdentifier, revision,
				input.createMergeRequestDetailsLink(schedulingParams.linkProvider()))
				.withConclusion(CheckRun.Conclusion.NEUTRAL);

		// Reusing a stored id makes createOrUpdateCheckRun update the existing GitHub check run
		// instead of creating a second one for the same revision and type.
		checkRunIndex.readId(revision,
						PlatformRepositoryIdentifier.fromMergeRequest(input.mergeRequest.identifier, StorageException::new),
						type)
				.ifPresent(checkRunBuilder::withId);
		return checkRunBuilder;
	}

	private GitHubCheckRunIndex openCheckRunIndex() throws StorageException {
		// Opened at most once per instance; an index given to the test constructor is used as is.
		if (checkRunIndex == null) {
			checkRunIndex = openIndexInProject(GitHubCheckRunIndex.class);
		}
		return checkRunIndex;
	}

	@Override
	protected void addBadgesToMergeRequest(SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input, String badgeAsMarkdown) {
		// The given badge goes to the findings check run only; the test gap check run gets its own
		// badge built from the input, and the coverage check run gets none.
		findingsCheckRunBuilder.withMarkdownBadge(badgeAsMarkdown);

		testGapsCheckRunBuilder
				.withMarkdownBadge(input.buildTestGapBadgeAsMarkdown(
						schedulingParams.linkProvider(), appendSizeValuesToMarkdownImage()));
	}

	@Override
	protected EVotingState addFindingsVote(FindingsVotingInfo findingsVotingInfo, SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input)
			throws StorageException {
		return createCommitStatusForFindings(findingsVotingInfo, schedulingParams);
	}

	private EVotingState createCommitStatusForFindings(FindingsVotingInfo findingsVotingInfo,
			SchedulingParameters schedulingParams) {
		// Title and summary are always set; the detailed text, cut to TEXT_FIELD_LIMIT, is added
		// only when findings integration is enabled.
		findingsCheckRunBuilder.withOutputTitle(findingsVotingInfo.getTitle());
		findingsCheckRunBuilder.withOutputSummary(findingsVotingInfo.toReadableDescription());

		if (isFindingsIntegrationEnabled(schedulingParams.connector())) {
			findingsCheckRunBuilder.withOutputText(
					findingsVotingInfo.createAnnotationDetails(schedulingParams.linkProvider(),
							TEXT_FIELD_LIMIT));
		}

		// With findings voting disabled, VOTED is returned and the conclusion stays NEUTRAL;
		// otherwise a positive vote gives SUCCESS and a negative one gives ACTION_REQUIRED.
		if (!isVotingForFindingsEnabled(schedulingParams.connector())) {
			return EVotingState.VOTED;
		} else if (findingsVotingInfo.isPositiveVote()) {
			findingsCheckRunBuilder.withConclusion(CheckRun.Conclusion.SUCCESS);
			return EVotingState.VOTED_POSITIVE;
		} else {
			findingsCheckRunBuilder.withConclusion(CheckRun.Conclusion.ACTION_REQUIRED);
			return EVotingState.VOTED_NEGATIVE;
		}
	}

	@Override
	protected EVotingState addTestGapsVote(TestGapVotingInfo testGapVotingInfo,
			SchedulingParameters schedulingParams, MergeRequestAnnotationInput input) {
		return addTestRelatedVoteWithRequirementsCheck(
				testGapVotingInfo,
				testGapsCheckRunBuilder,
				schedulingParams.linkProvider());
	}

	@Override
	protected EVotingState addTestCoverageVote(LineCoverageVotingInfo coverageVotingInfo,
			SchedulingParameters schedulingParams, MergeRequestAnnotationInput input) {
		return addTestRelatedVoteWithRequirementsCheck(
				coverageVotingInfo,
				testCoverageCheckRunBuilder,
				schedulingParams.linkProvider());
	}

	/**
	 * Shared by test gap and coverage voting; title, summary and detail text are set in every case
	 * before the requirements result decides the conclusion.
	 */
	private static EVotingState addTestRelatedVoteWithRequirementsCheck(
			IVotingInfoWithRequirementsCheck votingInfo, CheckRunBuilder checkRunBuilder,
			MelnevoCommitLinkProvider linkProvider) {
		checkRunBuilder.withOutputTitle(votingInfo.getTitle());
		checkRunBuilder.withOutputSummary(votingInfo.toReadableDescription());
		checkRunBuilder.withOutputText(votingInfo.createAnnotationDetails(linkProvider, TEXT_FIELD_LIMIT));

		ETestingIntegrationRequirementsCheckerResult votingRequirementsCheckerResult =
				votingInfo.getVotingRequirementsCheckerResult();
		// The order of checks matters: disabled voting returns first and keeps NEUTRAL even for a
		// positive vote, and a positive vote wins even when requirements are unfulfilled;
		// ACTION_REQUIRED is set only when requirements are fulfilled and the vote is negative.
		if (votingRequirementsCheckerResult == TEST_GAP_VOTING_DISABLED) {
			return VOTING_DISABLED;
		} else if (votingInfo.isPositiveVote()) {
			checkRunBuilder.withConclusion(CheckRun.Conclusion.SUCCESS);
			return VOTED_POSITIVE;
		} else if (!votingRequirementsCheckerResult.isRequirementsFulfilled()) {
			return setStatusForUnfulfilledRequirements(checkRunBuilder, votingRequirementsCheckerResult);
		} else {
			checkRunBuilder.withConclusion(CheckRun.Conclusion.ACTION_REQUIRED);
			return VOTED_NEGATIVE;
		}
	}

	private static EVotingState setStatusForUnfulfilledRequirements(CheckRunBuilder checkRunBuilder,
			ETestingIntegrationRequirementsCheckerResult votingRequirementsCheckerResult) {
		// An incomplete build or pending external uploads keeps the check run in progress, so
		// updateCheckRunInIndex stores its id and a later vote on the same revision updates this
		// check run.
		if (votingRequirementsCheckerResult == BUILD_INCOMPLETE ||
				votingRequirementsCheckerResult == WAITING_EXTERNAL_UPLOADS) {
			checkRunBuilder.setInProgress();
		}

		// Only BUILD_INCOMPLETE yields VOTED_INCOMPLETE_BUILD; any other unfulfilled result
		// returns VOTED and leaves the conclusion unchanged.
		if (votingRequirementsCheckerResult == BUILD_INCOMPLETE) {
			return EVotingState.VOTED_INCOMPLETE_BUILD;
		} else {
			return EVotingState.VOTED;
		}
	}

	@Override
	protected void addInlineComments(SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input, List<IReviewComment> reviewComments,
			MergeRequestAnnotationMechanism mechanism) {
		// Keeps only comments on files changed in the pull request; if fetching the file list
		// fails, the list is empty and no annotations are added.
		List<IReviewComment> filteredReviewComments = filterReviewComments(input, reviewComments);

		// Splits annotations by the "[Test Gap] " message prefix; partitioningBy always yields
		// both keys, so the get calls below never return null.
		Map<Boolean, List<CheckRun.CheckRunAnnotation>> findingsAndTestGapAnnotations =
				createAnnotations(filteredReviewComments)
						.stream()
						.collect(Collectors.partitioningBy(annotation -> annotation.message().startsWith("[Test Gap] ")));

		// The full array is kept for sendCheckRun, while the builder takes at most the first
		// ANNOTATIONS_LIMIT entries.
		findingsAnnotations =
				CollectionUtils.toArray(findingsAndTestGapAnnotations.get(false), CheckRun.CheckRunAnnotation.class);
		addAnnotationsToCheckRun(findingsCheckRunBuilder, findingsAnnotations);

		testGapAnnotations = CollectionUtils.toArray(findingsAndTestGapAnnotations.get(true),
				CheckRun.CheckRunAnnotation.class);
		addAnnotationsToCheckRun(testGapsCheckRunBuilder, testGapAnnotations);
	}

	private static void addAnnotationsToCheckRun(CheckRunBuilder checkRunBuilder,
			CheckRun.CheckRunAnnotation[] annotations) {
		// With 120 annotations the builder gets indices 0 to 49; with none it gets an empty array.
		CheckRun.CheckRunAnnotation[] annotationsBatch =
				Arrays.copyOfRange(annotations, 0, Math.min(ANNOTATIONS_LIMIT, annotations.length));
		checkRunBuilder.withAnnotations(annotationsBatch);
	}

	@Override
	protected void deleteExistingTestGapSummaryComments(SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input) throws ServiceCallException {
		// The pull request id is narrowed to int, as the client's comment and file calls take an
		// int number.
		List<GitHubPullRequestComment> allComments =
				client.getPullRequestComments(repositoryIdentifier, (int) (input.mergeRequest.getId()));

		// Only comments recognised as test gap summaries are deleted, so other comments on the
		// pull request stay.
		List<GitHubPullRequestComment> aggregatedMelnevoComments = CollectionUtils.filter(allComments,
				c -> CcpCommentUtils.isMelnevoTestGapSummaryComment(c.body()));

		for (GitHubPullRequestComment comment : aggregatedMelnevoComments) {
			client.deletePullRequestComment(repositoryIdentifier, comment.id());
		}
	}

	@Override
	protected void postTestGapSummaryComment(SchedulingParameters schedulingParams,
			long pullRequestId, String commentContent) throws IOException, ServiceCallException {
		// Posts the new summary as a regular pull request comment, the same kind that
		// deleteExistingTestGapSummaryComments removes on a later run.
		client.createPullRequestComment(repositoryIdentifier, (int) pullRequestId,
				new GitHubPullRequestComment(commentContent, null));
	}

	private static List<CheckRun.CheckRunAnnotation> createAnnotations(List<IReviewComment> reviewComments) {
		List<CheckRun.CheckRunAnnotation> annotations = new ArrayList<>();
		for (IReviewComment reviewComment : reviewComments) {
			ElementLocation location = reviewComment.getLocation();
			String commentContent = reviewComment.getText();

			// A 70,000-character message keeps its first 63,999 characters plus the
			// single-character ellipsis, giving exactly 64,000.
			if (commentContent.length() > TEXT_FIELD_LIMIT) {
				commentContent = commentContent.substring(0, TEXT_FIELD_LIMIT - "…".length()) + "…";
			}

			CheckRun.CheckRunAnnotation annotation = createAnnotation(reviewComment, location, commentContent);
			annotations.add(annotation);
		}
		return annotations;
	}

	private static CheckRun.CheckRunAnnotation createAnnotation(IReviewComment reviewComment,
			ElementLocation location, String commentContent) {
		// Only RED and YELLOW are mapped; any other assessment throws IllegalStateException, which
		// aborts createAnnotations for the whole list.
		CheckRun.CheckRunAnnotation.Level annotationLevel =
				switch (reviewComment.getAssessment()) {
					case RED -> CheckRun.CheckRunAnnotation.Level.FAILURE;
					case YELLOW -> CheckRun.CheckRunAnnotation.Level.WARNING;
					default -> throw new IllegalStateException(
							"Can't create a check run annotation from assessment " +
									reviewComment.getAssessment() + ".");
				};

		// GitHub annotations need a start and end line, so the location is converted to a text
		// region and its raw lines are used.
		TextRegionLocation startAndEndLine = CcpCommentUtils.toTextRegionLocation(location);

		return new CheckRun.CheckRunAnnotation(location.getUniformPath(), startAndEndLine.getRawStartLine(),
				startAndEndLine.getRawEndLine(), annotationLevel, commentContent);
	}

	@Override
	protected void addLineCommentLimitWarningToDescription(SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input, String commentLimitWarningExceededMessage,
			String commentLimitWarningFormat) {
		// The exact test gap format string routes the warning to the test gap check run; any other
		// format goes to the findings check run.
		if (commentLimitWarningFormat.equals(
				"There are %s test gaps. This number exceeds the set limit for test gaps to be shown as individual comments. Please navigate to [Melnevo](%s) instead for more test gap details.")) {
			testGapsCheckRunBuilder.withCommentLimitExceededWarning(commentLimitWarningExceededMessage);
		} else {
			findingsCheckRunBuilder.withCommentLimitExceededWarning(commentLimitWarningExceededMessage);
		}
	}

	@Override
	protected void deleteInlineFindingsCommentsAfterCommentLimitExceeded(SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input) throws ExecutionCanceledException {
		/* Nothing to delete: for GitHub, comments are attached as check run annotations, and the comment limit
		   warning is added to the check run. */
	}

	@Override
	protected void deleteInlineTestGapCommentsAfterCommentLimitExceeded(SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input) throws ServiceCallException, StorageException,
			ExecutionCanceledException {
		/* Nothing to delete: for GitHub, comments are attached as check run annotations, and the comment limit
		   warning is added to the check run. */
	}

	@Override
	protected EnumSet<MergeRequestAnnotationMechanism> getMergeRequestAnnotationMechanisms(
			ConnectorConfiguration connector) {
		return EnumSet.of(MergeRequestAnnotationMechanism.PLATFORM_SPECIFIC);
	}

	private List<IReviewComment> filterReviewComments(MergeRequestAnnotationInput input,
			List<IReviewComment> reviewComments) {
		try {
			List<GitHubChangedFile> pullRequestFiles =
					client.getPullRequestFiles(repositoryIdentifier, (int) (input.mergeRequest.getId()));

			Set<String> pullRequestFileNames =
					CollectionUtils.mapToSet(pullRequestFiles, GitHubChangedFile::fileName);

			// A comment survives only if its uniform path exactly equals a changed file name
			// reported by GitHub.
			return CollectionUtils.filter(reviewComments,
					comment -> pullRequestFileNames.contains(comment.getLocation().getUniformPath()));
		} catch (ServiceCallException e) {
			LOGGER.error("Fetching the pull request files and filtering the comments to be annotated failed: {}",
					e.getMessage(), e);
			return new ArrayList<>();
		}
	}

	/** Sends the findings, test gap, test coverage and critical change check runs to GitHub. */
	private void sendCheckRuns(ConnectorConfiguration connector, MergeRequestIdentifier mergeRequestIdentifier)
			throws ExecutionCanceledException, ServiceCallException {
		// The findings check run is always sent, while test gaps and coverage depend on their
		// feature flags below.
		sendCheckRun(ECheckRunType.FINDINGS, findingsCheckRunBuilder, findingsAnnotations, mergeRequestIdentifier);
		findingsAnnotations = null;

		if (CcpIntegrationFeatureEnablements.isTestGapIntegrationEnabled(connector)) {
			sendCheckRun(ECheckRunType.TEST_GAPS, testGapsCheckRunBuilder, testGapAnnotations, mergeRequestIdentifier);
		}
		// Cleared even when the test gap check run was not sent, so stale annotations never carry
		// over to the next run.
		testGapAnnotations = null;

		if (CcpIntegrationFeatureEnablements.isVotingForTestCoverageEnabled(connector)) {
			// The test coverage check run is sent without annotations
			sendCheckRun(ECheckRunType.TEST_COVERAGE, testCoverageCheckRunBuilder, null, mergeRequestIdentifier);
		}

		// Each critical-change builder is sent without annotations; updateCheckRunInIndex skips
		// this type.
		if (!criticalChangeBadgesCheckRunBuilders.isEmpty()) {
			for (CheckRunBuilder checkRunBuilder : criticalChangeBadgesCheckRunBuilders) {
				sendCheckRun(ECheckRunType.CRITICAL_CHANGES, checkRunBuilder, null, mergeRequestIdentifier);
			}
		}
	}

	private void sendCheckRun(@NonNull ECheckRunType type, CheckRunBuilder checkRunBuilder,
			CheckRun.CheckRunAnnotation[] annotations, MergeRequestIdentifier mergeRequestIdentifier)
			throws ExecutionCanceledException, ServiceCallException {
		// The snapshot carries at most the first ANNOTATIONS_LIMIT annotations, which
		// addInlineComments put into the builder.
		CheckRun checkRun = checkRunBuilder.build();
		LOGGER.debug(INTERACTION, "Sending check run '{}'.", checkRun);
		// Returns the GitHub id for both new and existing check runs, which the patching and index
		// update below need.
		long checkRunId = createOrUpdateCheckRun(checkRun);
		// With 120 annotations, 0 to 49 go out with the create or update call, then 50 to 99 and
		// 100 to 119 are patched in.
		if (annotations != null && annotations.length > ANNOTATIONS_LIMIT) {
			patchRemainingAnnotations(checkRunId, checkRunBuilder, annotations);
		}
		try {
			// The index is updated from the snapshot taken before patching; a storage failure is
			// only logged, and the check run on GitHub stays as sent.
			updateCheckRunInIndex(checkRunId, checkRun, type,
					PlatformRepositoryIdentifier.fromMergeRequest(mergeRequestIdentifier, StorageException::new));
		} catch (StorageException e) {
			LOGGER.error("Failed to update check run with id '{}' in index.", checkRunId);
		}
	}

	/**
	 * Decides whether a check run must be updated or created and calls the patch or post service respectively.
	 *
	 * @return the id of the created or updated check run.
	 */
	private long createOrUpdateCheckRun(CheckRun checkRun) throws ServiceCallException {
		Long checkRunId = checkRun.id();
		// A null id means no stored in-progress check run for this revision and type, so a new one
		// is posted; otherwise the existing one is patched and its id reused.
		if (checkRunId == null) {
			LOGGER.debug(INTERACTION, "Creating a new check run.");
			return callCheckRunCreationService(checkRun);
		} else {
			LOGGER.debug(INTERACTION, "Updating existing check run with id '{}'.", checkRunId);
			client.updateCheckRun(repositoryIdentifier, checkRunId, checkRun);
			return checkRunId;
		}
	}

	/**
	 * If the given check run is completed, it will be purged from the index as there won't be further updates.
	 * Otherwise, the updated details will be stored in the index.
	 */
	private void updateCheckRunInIndex(long checkRunId, CheckRun checkRun,
			@NonNull ECheckRunType type, PlatformRepositoryIdentifier repositoryIdentifier) throws StorageException {
		// Critical-change check runs are never stored, so they never take the update path.
		if (type == ECheckRunType.CRITICAL_CHANGES) {
			return;
		}

		GitHubCheckRunIndex checkRunIndex = openCheckRunIndex();

		// Completed check runs are removed because nothing will update them again; open ones are
		// stored so the next run on the same head SHA patches them.
		if (checkRun.status() == CheckRun.Status.COMPLETED) {
			LOGGER.debug("Removing check run with id '{}' from index as it is completed.", checkRunId);
			checkRunIndex.removeCheckRun(checkRun.headSha(), repositoryIdentifier, type);
		} else {
			LOGGER.debug("Storing check run with id '{}' for revision '{}' and type '{}' as it is still in progress.",
					checkRunId, checkRun.headSha(), type.getReadableName());
			checkRunIndex.storeId(checkRun.headSha(), repositoryIdentifier, type, checkRunId);
		}
	}

	/**
	 * Patches the annotations after the first ANNOTATIONS_LIMIT ones into the check run, in batches of
	 * ANNOTATIONS_LIMIT. Afterwards, the given CheckRunBuilder holds the last batch of annotations.
	 */
	private void patchRemainingAnnotations(Long checkRunId, CheckRunBuilder checkRunBuilder,
			CheckRun.CheckRunAnnotation[] annotations) throws ExecutionCanceledException {
		int startIndex = ANNOTATIONS_LIMIT;
		while (startIndex < annotations.length) {
			// Checked before each batch, so a cancellation stops the remaining batches; batches
			// already patched stay on GitHub.
			verifyNotCanceled();

			int endIndex = Math.min(startIndex + ANNOTATIONS_LIMIT, annotations.length);
			CheckRun.CheckRunAnnotation[] nextAnnotationsBatch = Arrays.copyOfRange(annotations, startIndex,
					endIndex);
			checkRunBuilder.withAnnotations(nextAnnotationsBatch);
			// Only the annotations differ from the earlier snapshot; title, conclusion and the
			// other fields are sent again as they are in the builder.
			CheckRun updateCheckRun = checkRunBuilder.build();
			// A failed batch is only logged and the loop continues with the next one.
			updateCheckRunBestEffort(updateCheckRun, checkRunId);

			startIndex = endIndex;
		}
	}

	private Long callCheckRunCreationService(CheckRun checkRun) throws ServiceCallException {
		try {
			// A client failure is rethrown wrapped in a new ServiceCallException with the original
			// as its cause.
			return client.createCheckRun(repositoryIdentifier, checkRun);
		} catch (ServiceCallException e) {
			throw new ServiceCallException(e);
		}
	}

	/** Initiates a check run patch request and handles potential exceptions. */
	private void updateCheckRunBestEffort(CheckRun checkRun, Long checkRunId) {
		try {
			client.updateCheckRun(repositoryIdentifier, checkRunId, checkRun);
		} catch (ServiceCallException e) {
			LOGGER.atError().withThrowable(e).log("Updating check run '{}' failed: {}", checkRunId, e.getMessage());
		}
	}

	@Override
	protected boolean shouldAddFindingsVoteOnMergeRequest(SchedulingParameters schedulingParams) {
		return true; // findings voting on a merge request is always possible
	}

	@Override
	protected boolean shouldIncludeTestGapBadge() {
		return false;
	}

	@Override
	protected boolean shouldIncludeCriticalChangeBadges() {
		return false;
	}

	@Override
	protected ERepositoryConnector getRepositoryConnector() {
		return GITHUB;
	}

	/**
	 * Gets the GitHub check run context identifier computed from the configured context identifier option.
	 *
	 * @see ConnectorConfiguration#getOptionValue(String)
	 */
	protected static String getContextIdentifier(ConnectorConfiguration connector) {
		// The raw option is normalized by the connector descriptor; the same value feeds the
		// provider and every check run builder, so both use one identifier.
		String contextIdentifier = connector.getOptionValue("Context identifier");
		return GitHubRepositoryConnectorDescriptor.computeContextIdentifier(contextIdentifier);
	}
}
