package com.melnevo.service.ai.ccp.bitbucket;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.ai.merge_request.response.AiReviewFinding;
import com.melnevo.index.ai.merge_request.response.AiReviewResponse;
import com.melnevo.index.ai.merge_request.response.EAiReviewFindingSeverity;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.bitbucket.server.BitbucketServerUtils;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerClient;
import com.melnevo.index.repository.git.bitbucket.server.model.insights.BitbucketServerCodeInsightAnnotation;
import com.melnevo.index.repository.git.bitbucket.server.model.insights.BitbucketServerCodeInsightReport;
import com.melnevo.index.repository.git.bitbucket.server.model.insights.EBitbucketServerCodeInsightReportKey;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.changes.BitBucketServerPullRequestChanges;
import com.melnevo.service.ai.ccp.AiReviewCommentBodies;
import com.melnevo.service.ai.ccp.IAiReviewPoster;
import com.melnevo.service.ai.ccp.bitbucket.BitbucketServerAiReviewDiffAnchoring.AnchoredFinding;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Publishes an agentic-review result to Bitbucket Data Center by attaching inline Code Insights annotations to the
 * "Melnevo Agentic Review" report of a pull request.
 * <p>
 * The report and the finding annotations are attached to the pull request's current source commit.
 */
@NullMarked
final class BitbucketServerAiReviewCodeInsightsHelper {

	private static final Logger LOGGER = LogManager.getLogger();

	private BitbucketServerAiReviewCodeInsightsHelper() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Publishes the given {@code response} to the Code Insights report and annotations of {@code pullRequestId}.
	 *
	 * @param melnevoMergeRequestUrl the Melnevo link to the merge request, may be {@code null} if Melnevo is not
	 *                                 configured
	 */
	static IAiReviewPoster.PostedArtifacts publishReview(BitbucketServerClient client,
												PlatformRepositoryIdentifier repositoryIdentifier,
												long pullRequestId, AiReviewResponse response,
												@Nullable String melnevoMergeRequestUrl) throws ServiceCallException {
		// The diff is fetched once and shared: it anchors findings to changed lines and supplies
		// the source head commit the report is attached to.
		BitBucketServerPullRequestChanges changes = client.getPullRequestChanges(repositoryIdentifier, pullRequestId);

		List<AnchoredFinding> anchoredFindings = List.of();
		// Anchoring makes further client calls, so a review with no findings skips it and yields
		// no annotations.
		if (!response.findings().isEmpty()) {
			anchoredFindings = BitbucketServerAiReviewDiffAnchoring.anchorFindingsInDiff(client,
					repositoryIdentifier, pullRequestId, response.findings(), changes);
		}
		List<BitbucketServerCodeInsightAnnotation> annotations =
				buildAnnotations(anchoredFindings, repositoryIdentifier, pullRequestId, melnevoMergeRequestUrl);

		// A failed report upload leaves the review unpublished, but doesn't fail it.
		@Nullable String commit = tryPostCodeInsightsReport(client, repositoryIdentifier, pullRequestId, response,
				annotations, changes.getToHash(), melnevoMergeRequestUrl);
		// Bitbucket Code Insights have no discussion threads to record, so only the commit of the report is returned.
		return new IAiReviewPoster.PostedArtifacts(0L, List.of(), commit);
	}

	/**
	 * Removes a previous (re-)run's report, then creates the review's "Melnevo Agentic Review" report and all review
	 * findings as annotations on the given {@code sourceHead} commit.
	 * <p>
	 * If the report or its annotations cannot be published, this logs a warning instead of aborting the review.
	 *
	 * @param annotations       the inline annotations to attach to the report
	 * @param sourceHead        the commit hash to attach the report and annotations to
	 * @param melnevoMergeRequestUrl the Melnevo link to the merge request, may be {@code null} if Melnevo is not
	 *                                 configured
	 * @return the commit hash the report (and annotations) were published for, or {@code null} if they could not be
	 * published
	 */
	private static @Nullable String tryPostCodeInsightsReport(BitbucketServerClient client,
															  PlatformRepositoryIdentifier repositoryIdentifier,
															  long pullRequestId, AiReviewResponse response,
															  List<BitbucketServerCodeInsightAnnotation> annotations, String sourceHead,
															  @Nullable String melnevoMergeRequestUrl) {
		try {
			// Deleting an existing report first keeps a re-run on the same commit from mixing old
			// annotations with new ones under the same report key.
			if (client.hasCodeInsightReport(repositoryIdentifier, sourceHead, EBitbucketServerCodeInsightReportKey.AI_REVIEW)) {
				client.deleteCodeInsightReport(repositoryIdentifier, sourceHead, EBitbucketServerCodeInsightReportKey.AI_REVIEW);
			}
			// The report must exist before annotations can be attached to its key, so it is posted
			// first; its count uses only the anchored annotations, not all findings.
			client.postCodeInsightReport(repositoryIdentifier, sourceHead, EBitbucketServerCodeInsightReportKey.AI_REVIEW,
					buildCodeInsightsReport(response, annotations.size(), melnevoMergeRequestUrl));
			// With zero anchored findings the report alone is posted, showing PASS or FAIL without
			// inline markers.
			if (!annotations.isEmpty()) {
				client.postCodeInsightAnnotations(repositoryIdentifier, sourceHead, EBitbucketServerCodeInsightReportKey.AI_REVIEW,
						annotations);
			}
			return sourceHead;
		} catch (ServiceCallException e) {
			LOGGER.warn("Bitbucket rejected the agentic-review Code Insights report on commit {} for PR {}!{}: {}",
					sourceHead, repositoryIdentifier, pullRequestId, e.getMessage(), e);
			return null;
		}
	}

	private static BitbucketServerCodeInsightReport buildCodeInsightsReport(AiReviewResponse response,
																			int annotatedFindingCount,
																			@Nullable String melnevoMergeRequestUrl) {
		// Both details and annotation messages are run through the Bitbucket character limit
		// because Bitbucket rejects oversized text.
		String details = BitbucketServerUtils.ensureCommentCharacterLimit(
				AiReviewCommentBodies.buildCodeInsightsReportDetails(response, annotatedFindingCount));
		return new BitbucketServerCodeInsightReport("Melnevo Agentic Review",
				details, melnevoMergeRequestUrl, null,
				"Melnevo", EBitbucketServerCodeInsightReportKey.AI_REVIEW.getKey(),
				buildReportResult(response).name());
	}

	/**
	 * Fails the report whenever the review found anything.
	 */
	private static BitbucketServerCodeInsightReport.EResult buildReportResult(AiReviewResponse response) {
		// Any finding fails the report, even one that could not be anchored and so has no
		// annotation.
		if (response.findings().isEmpty()) {
			return BitbucketServerCodeInsightReport.EResult.PASS;
		}
		return BitbucketServerCodeInsightReport.EResult.FAIL;
	}

	/**
	 * Creates a Code Insights annotation for every review finding that could be anchored to a changed line.
	 */
	private static List<BitbucketServerCodeInsightAnnotation> buildAnnotations(List<AnchoredFinding> anchoredFindings,
																			   PlatformRepositoryIdentifier repositoryIdentifier,
																			   long pullRequestId, @Nullable String melnevoMergeRequestUrl) {
		List<BitbucketServerCodeInsightAnnotation> annotations = new ArrayList<>();
		for (AnchoredFinding anchoredFinding : anchoredFindings) {
			// A null annotation line means anchoring found no changed line in the file; such
			// findings stay in the report summary only.
			if (anchoredFinding.annotationLine() == null) {
				// Without a changed line to place it on, the finding gets no annotation.
				AiReviewFinding finding = anchoredFinding.finding();
				LOGGER.warn("Skipping the Code Insights annotation for the review finding on {}:{} for PR {}!{}: " +
						"the file has no changed lines to place it on.", finding.filePath(), finding.startLine(), repositoryIdentifier, pullRequestId);
				continue;
			}
			annotations.add(buildAnnotation(anchoredFinding.finding(), anchoredFinding.annotationLine(), melnevoMergeRequestUrl));
		}
		return annotations;
	}

	private static BitbucketServerCodeInsightAnnotation buildAnnotation(AiReviewFinding finding, int annotationLine,
																		@Nullable String melnevoMergeRequestUrl) {
		String message = AiReviewCommentBodies.buildAnnotationMessage(finding);
		// When anchoring moved the finding, for example from line 40 to changed line 42, the real
		// start line 40 is appended so the original location is not lost.
		if (annotationLine != finding.startLine()) {
			message += " " + String.format("(comment was moved to visible diff, actual start line: %d)",
					finding.startLine());
		}
		// The limit is applied after the moved-line note is appended, so the note counts toward
		// the limit.
		message = BitbucketServerUtils.ensureCommentCharacterLimit(message);
		return new BitbucketServerCodeInsightAnnotation(finding.filePath(), annotationLine, message,
				toAnnotationSeverity(finding.severity()), melnevoMergeRequestUrl, null, finding.id());
	}

	private static String toAnnotationSeverity(EAiReviewFindingSeverity severity) {
		// The switch has no default, so adding a severity constant makes this fail to compile
		// until it is mapped.
		return switch (severity) {
			case MAJOR -> "HIGH";
			case MINOR -> "MEDIUM";
		};
	}

}
