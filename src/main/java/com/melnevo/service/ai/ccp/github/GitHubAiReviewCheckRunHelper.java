package com.melnevo.service.ai.ccp.github;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.ai.merge_request.response.AiReviewFinding;
import com.melnevo.index.ai.merge_request.response.AiReviewResponse;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.github.ECheckRunType;
import com.melnevo.index.repository.git.github.client.GitHubPullRequestClient;
import com.melnevo.index.repository.git.github.data.CheckRun;
import com.melnevo.index.repository.git.github.data.CheckRunBuilder;
import com.melnevo.service.ai.ccp.AiReviewCommentBodies;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.UnaryOperator;

import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Builds, creates and updates the agentic review check run of a pull request: in progress while the review runs,
 * then completed with the review result, or failed or skipped with an explanation.
 */
@NullMarked
class GitHubAiReviewCheckRunHelper {

	/**
	 * The maximum number of annotations attached to the check run.
	 */
	private static final int ANNOTATIONS_LIMIT = 50;

	/**
	 * The length of abbreviated commit IDs.
	 */
	private static final int ABBREVIATED_REVISION_LENGTH = 7;

	private final GitHubPullRequestClient client;
	private final PlatformRepositoryIdentifier repositoryIdentifier;
	private final String contextIdentifier;
	@Nullable
	private final String detailsUrl;

	GitHubAiReviewCheckRunHelper(GitHubPullRequestClient client, PlatformRepositoryIdentifier repositoryIdentifier,
								 String contextIdentifier, @Nullable String detailsUrl) {
		this.client = client;
		this.repositoryIdentifier = repositoryIdentifier;
		this.contextIdentifier = contextIdentifier;
		this.detailsUrl = detailsUrl;
	}

	/**
	 * Finds the agentic review check run of this helper's context on the given revision.
	 */
	Optional<CheckRun> findExisting(String revision) throws ServiceCallException {
		// Lookups filter by this exact name, so creating and finding a check run must both derive
		// it from the same context identifier and type.
		String checkRunName = CheckRunBuilder.createCheckRunName(contextIdentifier, ECheckRunType.AGENTIC_REVIEW);
		// The client result is filtered again on the exact name and a present id, so a differently
		// named or id-less entry is never reused.
		return client.getCheckRunsByName(repositoryIdentifier, revision, checkRunName).stream()
				.filter(checkRun -> checkRunName.equals(checkRun.name()) && checkRun.id() != null)
				.findFirst();
	}

	/**
	 * Creates a check run on the given revision, returning its id.
	 */
	long create(String revision, UnaryOperator<CheckRunBuilder> body) throws ServiceCallException {
		return client.createCheckRun(repositoryIdentifier, body.apply(newBuilder(revision)).build());
	}

	/**
	 * Updates the check run of the given revision, keeping its name and link.
	 */
	void update(long checkRunId, String revision, UnaryOperator<CheckRunBuilder> body) throws ServiceCallException {
		// The id is set on the builder as well as passed to the client, so the body is built the
		// same way as in create plus the id.
		client.updateCheckRun(repositoryIdentifier, checkRunId, body.apply(newBuilder(revision).withId(checkRunId)).build());
	}

	/**
	 * Updates the agentic review check run of the given revision if it already exists and hasn't completed yet, otherwise creates it there.
	 *
	 * @return the id of the updated or created check run.
	 */
	long createOrUpdate(String revision, UnaryOperator<CheckRunBuilder> body) throws ServiceCallException {
		Optional<CheckRun> existing = findExisting(revision);
		// A completed check run is never reopened; a new one is created next to it, so every
		// finished result stays visible on the commit.
		if (!existing.isEmpty() && existing.get().status() != CheckRun.Status.COMPLETED) {
			// findExisting only returns runs with an id, so this check only fails if that filter
			// changes.
			long checkRunId = Objects.requireNonNull(existing.get().id(),
					"The agentic review check run on " + revision + " was returned without an id.");
			update(checkRunId, revision, body);
			return checkRunId;
		}
		return create(revision, body);
	}

	/**
	 * Pre-fills a builder with this helper's context and details URL.
	 */
	private CheckRunBuilder newBuilder(String revision) {
		return CheckRun.builder(ECheckRunType.AGENTIC_REVIEW, contextIdentifier, revision, detailsUrl);
	}

	/**
	 * The check run body while the review is running.
	 */
	static UnaryOperator<CheckRunBuilder> inProgress() {
		return builder -> builder.setInProgress().withOutputTitle("Agentic review is running. This may take a while.");
	}

	/**
	 * Completes the check run with the response's annotations and conclusion.
	 */
	static UnaryOperator<CheckRunBuilder> result(AiReviewResponse response) {
		AnnotatedFindings findings = AnnotatedFindings.of(response);
		// Findings are turned into annotations once, outside the lambda, so applying the operator
		// several times does not redo the mapping.
		return builder -> builder.withConclusion(conclusionFor(response))
				.withOutputTitle("Agentic review completed.")
				.withOutputSummary(summaryFor(response))
				.withCommentLimitExceededWarning(findings.truncationWarning())
				.withAnnotations(findings.annotations());
	}

	/**
	 * Fails the check run with the given explanation.
	 */
	static UnaryOperator<CheckRunBuilder> failure(String explanation) {
		return builder -> builder.withConclusion(CheckRun.Conclusion.FAILURE)
				.withOutputTitle("Agentic review failed.")
				.withOutputSummary(explanation);
	}

	/**
	 * Skips the check run with the given explanation instead of reporting a result.
	 */
	static UnaryOperator<CheckRunBuilder> skipped(String explanation) {
		return builder -> builder.withConclusion(CheckRun.Conclusion.SKIPPED)
				.withOutputTitle("Agentic review skipped.")
				.withOutputSummary(explanation);
	}

	/**
	 * Closes the check run once the review reported on a commit, but not the one it was opened on.
	 */
	static UnaryOperator<CheckRunBuilder> reviewedElsewhere(String reviewedRevision) {
		// The full revision goes into the summary and the abbreviated one into the title, which
		// stays short.
		String summary = "Melnevo reviewed commit " + reviewedRevision
				+ " rather than this one, because that commit is the pull request HEAD Melnevo had analyzed when the review ran. "
				+ "The results are published as Check Run for " + reviewedRevision + ".";
		return builder -> builder.withConclusion(CheckRun.Conclusion.NEUTRAL)
				.withOutputTitle("Agentic review reported on commit " + abbreviate(reviewedRevision) + ".")
				.withOutputSummary(summary);
	}

	/**
	 * @return the AI's summary comment if it provided one, or else sentences counting the review comments.
	 */
	private static String summaryFor(AiReviewResponse response) {
		String summaryComment = response.summaryComment();
		// Both null and empty summaries fall back to the count sentences.
		if (!StringUtils.isEmpty(summaryComment)) {
			return summaryComment;
		}
		// The count covers all findings, including those left off the check run once the
		// annotation limit is hit.
		return String.join(" ", AiReviewCommentBodies.buildReviewCommentCountSentences(response, response.findings().size()));
	}

	/**
	 * A response without findings is a {@link CheckRun.Conclusion#SUCCESS}, otherwise action is required.
	 */
	private static CheckRun.Conclusion conclusionFor(AiReviewResponse response) {
		// Any finding, minor ones too, makes the conclusion ACTION_REQUIRED.
		if (response.findings().isEmpty()) {
			return CheckRun.Conclusion.SUCCESS;
		}
		return CheckRun.Conclusion.ACTION_REQUIRED;
	}

	private static String abbreviate(String revision) {
		// Revisions shorter than the limit are returned whole, e.g. "abc" stays "abc" and a
		// 40-character id becomes its first 7 characters.
		return revision.substring(0, Math.min(revision.length(), ABBREVIATED_REVISION_LENGTH));
	}

	/**
	 * Maps a finding to an annotation whose level matches the finding's severity.
	 */
	private static CheckRun.CheckRunAnnotation toAnnotation(AiReviewFinding finding) {
		// The switch has no default, so a new severity constant fails to compile until it is
		// mapped here.
		CheckRun.CheckRunAnnotation.Level level = switch (finding.severity()) {
			case MAJOR -> CheckRun.CheckRunAnnotation.Level.FAILURE;
			case MINOR -> CheckRun.CheckRunAnnotation.Level.WARNING;
		};
		return new CheckRun.CheckRunAnnotation(finding.filePath(), finding.startLine(), finding.endLine(), level, finding.description());
	}

	/**
	 * The review's findings as annotations for the check run, with a warning when they exceeded the annotation limit.
	 */
	private record AnnotatedFindings(List<CheckRun.CheckRunAnnotation> annotations, @Nullable String truncationWarning) {
		/**
		 * Renders the response's findings as annotations, truncated to the annotation limit.
		 */
		private static AnnotatedFindings of(AiReviewResponse response) {
			List<CheckRun.CheckRunAnnotation> annotations = response.findings().stream().map(GitHubAiReviewCheckRunHelper::toAnnotation).toList();
			// With exactly 50 findings all are shown and there is no warning; with 60, the first
			// 50 are kept and the warning reads "50 of 60".
			if (annotations.size() <= ANNOTATIONS_LIMIT) {
				return new AnnotatedFindings(annotations, null);
			}
			// subList keeps the order of the response's findings, so the first findings the AI
			// returned are the ones shown.
			return new AnnotatedFindings(annotations.subList(0, ANNOTATIONS_LIMIT),
					"Only the first " + ANNOTATIONS_LIMIT + " of " + annotations.size() + " review comments are shown here.");
		}
	}
}
