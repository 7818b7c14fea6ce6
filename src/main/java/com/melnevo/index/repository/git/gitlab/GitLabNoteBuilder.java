package com.melnevo.index.repository.git.gitlab;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.comments.IReviewComment;
import com.melnevo.index.repository.git.common.CcpCommentUtils;
import com.melnevo.index.repository.git.gitlab.data.GitLabMergeRequest;
import com.melnevo.index.repository.git.gitlab.data.GitLabNote;
import com.melnevo.index.repository.git.gitlab.data.GitLabPosition;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.error.FormatException;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.version.Version;

/**
 * Builds {@link GitLabNote} instances from a list of {@link IReviewComment} as well as the information of a merge
 * request. It is used to convert findings into review comments that can be added to the MR.
 */
public class GitLabNoteBuilder {

	private static final Logger LOGGER = LogManager.getLogger(GitLabNoteBuilder.class);
	private static final Version MIN_VERSION_FOR_FILE_COMMENTS = new Version(16, 4);

	/**
	 * The merge request this instance provides notes for. It is used to determine which changes are part of the MR,
	 * which in turn determines which of the given comments can be added to the MR as note (everything outside of the
	 * MR is ignored).
	 */
	private final GitLabMergeRequest mergeRequest;
	private final SupplierWithException<String, ServiceCallException> gitlabVersionSupplier;

	public GitLabNoteBuilder(GitLabMergeRequest mergeRequest,
							 SupplierWithException<String, ServiceCallException> gitlabVersionSupplier) {
		this.mergeRequest = mergeRequest;
		this.gitlabVersionSupplier = gitlabVersionSupplier;
	}

	public List<GitLabNote> buildNotes(List<IReviewComment> reviewComments) {
		// Comments are keyed by uniform path and later matched against each change's new path;
		// comments on paths with no change, or with only an empty diff, produce no note.
		Map<String, List<IReviewComment>> pathToComments = reviewComments.stream()
				.collect(Collectors.groupingBy(comment -> comment.getLocation().getUniformPath()));

		// Splits the changes into text (false) and binary (true) files; groupingBy creates no key
		// for an empty group, hence the containsKey checks below.
		Map<Boolean, List<GitLabChangeReviewComments>> changesWithCommentsByAnnotationType =
				mergeRequest.changes().stream()
						.filter(change -> !change.isDiffEmpty() && pathToComments.containsKey(change.getNewPath()))
						.map(change -> new GitLabChangeReviewComments(change, pathToComments.get(change.getNewPath())))
						.collect(Collectors.groupingBy(GitLabChangeReviewComments::isBinaryFile));

		List<GitLabNote> notesToBeAdded = new ArrayList<>();
		if (changesWithCommentsByAnnotationType.containsKey(false)) {
			for (GitLabChangeReviewComments changeReviewCommentsForLines : changesWithCommentsByAnnotationType.get(false)) {
				notesToBeAdded.addAll(buildTextNotes(changeReviewCommentsForLines));
			}
		}
		if (changesWithCommentsByAnnotationType.containsKey(true)) {
			// All binary changes are handled in one call, so the GitLab version is fetched at most
			// once per buildNotes call, and only when a binary file has comments.
			notesToBeAdded.addAll(buildFileNotes(changesWithCommentsByAnnotationType.get(true)));
		}

		return notesToBeAdded;
	}

	/**
	 * Creates file-level {@link GitLabNote} instances for the given changes of binary files, provided the GitLab
	 * instance supports file comments.
	 */
	private List<GitLabNote> buildFileNotes(List<GitLabChangeReviewComments> changesWithReviewComments) {
		LOGGER.traceEntry();

		List<GitLabNote> notes = new ArrayList<>();

		if (!areFileCommentsSupported()) {
			LOGGER.atInfo()
					.log("Skipping comments for binary files because this is not supported by the GitLab instance " +
							"(requires at least version {}).", MIN_VERSION_FOR_FILE_COMMENTS);
			return LOGGER.traceExit(notes);
		}

		for (GitLabChangeReviewComments changeReviewComments : changesWithReviewComments) {
			// A file note has no line of its own, so line 1 is passed for the comment content.
			notes.add(new GitLabNote(
					CcpCommentUtils.createInlineCommentMarkdownContent(changeReviewComments.comments(), 1),
					GitLabPosition.createFilePosition(mergeRequest, changeReviewComments.change())));
		}

		return LOGGER.traceExit(notes);
	}

	/**
	 * Checks whether file comments are supported by the configured GitLab instance.
	 * <p>
	 * Comments for binary files have only been supported since GitLab version 16.4.
	 */
	private boolean areFileCommentsSupported() {
		String gitlabVersion;
		// Any failure to fetch or parse the version only drops binary-file notes; text notes are
		// still returned.
		try {
			gitlabVersion = gitlabVersionSupplier.get();
		} catch (ServiceCallException e) {
			logVersionCheckError("fetching the GitLab version failed", e);
			return false;
		}

		try {
			// A pre-release suffix is stripped first, so for example "16.4-pre" compares as 16.4
			// and counts as supported.
			Version version = Version.parseVersion(StringUtils.stripSuffix(gitlabVersion, "-pre"));
			return version.isGreaterOrEqual(MIN_VERSION_FOR_FILE_COMMENTS);
		} catch (FormatException e) {
			logVersionCheckError("parsing the GitLab version '" + gitlabVersion + "' failed", e);
			return false;
		}
	}

	private static void logVersionCheckError(String message, Exception cause) {
		LOGGER.atError()
				.withThrowable(cause)
				.log("Cannot check if file comments are supported because {}. Will skip any comments for binary files.",
						message);
	}

	/**
	 * Creates {@link GitLabNote} instances for the given change of a text file, one note per start line of the
	 * comments.
	 */
	private List<GitLabNote> buildTextNotes(GitLabChangeReviewComments changeReviewComments) {
		LOGGER.traceEntry();

		// Comments sharing a start line are merged into one note; groupingBy guarantees no map
		// ordering, so notes need not come out in line order.
		Map<Integer, List<IReviewComment>> lineToCommentsMap = changeReviewComments.comments().stream()
				.collect(Collectors.groupingBy(IReviewComment::getStartLine));

		List<GitLabNote> notes = new ArrayList<>();

		lineToCommentsMap.forEach((line, commentsByLine) -> notes.add(new GitLabNote(
				CcpCommentUtils.createInlineCommentMarkdownContent(commentsByLine, line),
				GitLabPosition.createTextPosition(mergeRequest, changeReviewComments.change(), line))));

		return LOGGER.traceExit(notes);
	}
}
