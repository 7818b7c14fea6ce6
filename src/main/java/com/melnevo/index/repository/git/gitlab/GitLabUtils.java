package com.melnevo.index.repository.git.gitlab;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.comments.IReviewComment;
import com.melnevo.index.repository.git.gitlab.data.GitLabDiscussion;
import com.melnevo.index.repository.git.gitlab.data.GitLabMergeRequest;
import com.melnevo.index.repository.git.gitlab.data.GitLabNote;

import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utility methods for communicating with GitLab
 */
public final class GitLabUtils {

	/** Pattern to match the header of a change hunk in a diff */
	private static final Pattern CHANGE_HUNK_HEADER_PATTERN = Pattern.compile("@@ -(\\d*)(?:,\\d*)? \\+(\\d*)(?:,\\d*)? @@.*");

	/** The name of GitLab's main branch */
	public static final String MAIN_BRANCH = "main";

	/**
	 * Returns only those comments whose location is a path that is part of the given merge request.
	 */
	static List<IReviewComment> filterCommentsNotInMergeRequest(List<IReviewComment> comments,
			GitLabMergeRequest mergeRequest) {
		// The merge request's path set is read once, before filtering, and reused for every
		// comment.
		Set<String> pathsInMergeRequest = mergeRequest.getPaths();
		return CollectionUtils
				.filter(comments, comment -> pathsInMergeRequest.contains(comment.getLocation().getUniformPath()));
	}

	/**
	 * Calculates the mapping of lines in the new version to the corresponding lines in the old version for a diff.
	 * <p>
	 * Note that the lines are 1-indexed. Added lines are mapped to {@code null}.
	 *
	 * @return The mapping of lines in the new version to the corresponding lines in the old version.
	 */
	public static TreeMap<Integer, Integer> buildParallelLineMap(String diff) {
		// Only lines up to the end of the last hunk are mapped, because context lines after it are
		// not in the diff. Callers must treat a missing key differently from a key mapped to null.
		TreeMap<Integer, Integer> newToOldLineMap = new TreeMap<>();
		int newLine = 0;
		int oldLine = 0;
		// Separators are normalized first, so diffs with CRLF or CR line endings split into the
		// same lines as LF diffs.
		for (String line : StringUtils.normalizeLineSeparatorsPlatformIndependent(diff).split("\n")) {
			Matcher matcher;
			// The "@@" prefix check runs before the regex, so the pattern is only tried on likely
			// headers. A line starting with "@@" that does not match the pattern is counted as a
			// context line.
			if (line.startsWith("@@") && (matcher = CHANGE_HUNK_HEADER_PATTERN.matcher(line)).matches()) {
				// Change hunk header lines look like:
				// @@ -37,7 +37,7 @@public class Sample {\n
				// The first number in the pair after the "-" is the line number of the first line in the old file
				// in the hunk.
				// The first number in the pair after the "+" is the line number of the first line in the new file
				// in the hunk.
				int oldBlockStart = Integer.parseInt(matcher.group(1)) - 1;
				// Both starts are turned into the number of lines before the hunk. For "@@ -5,3
				// +7,4 @@", oldBlockStart is 4 and newBlockStart is 6.
				int newBlockStart = Integer.parseInt(matcher.group(2)) - 1;

				// Before the hunk starts, there might be lines that are unchanged.
				while (oldLine < oldBlockStart && newLine < newBlockStart) {
					// The gap lines between hunks are unchanged, so they advance in step. With the
					// example above and no earlier hunk, new lines 1 to 4 map to old lines 1 to 4.
					newLine++;
					oldLine++;
					newToOldLineMap.put(newLine, oldLine);
				}

				// Remaining lines of the new file before the hunk are mapped to the current old line.
				while (newLine < newBlockStart) {
					// The new file has more lines before the hunk than the old one, so the extra
					// new lines map to the last old line. In the example, new lines 5 and 6 both
					// map to old line 4.
					newLine++;
					newToOldLineMap.put(newLine, oldLine);
				}

				// This holds only while hunks come in ascending order and do not overlap. If
				// newLine already passed newBlockStart, both loops are skipped and this fails when
				// assertions are enabled.
				assert newLine == newBlockStart;
			} else if (line.startsWith("+")) {
				// For newly added lines, we do not have a mapping to the old version.
				newLine++;
				newToOldLineMap.put(newLine, null);
			} else if (line.startsWith("-")) {
				// For removed lines, we do not have a mapping to the new version.
				oldLine++;
			} else {
				// Every other line, including context lines starting with a space, advances both
				// sides by one.
				newLine++;
				oldLine++;
				newToOldLineMap.put(newLine, oldLine);
			}
		}
		return newToOldLineMap;
	}

	/**
	 * Constrained variation of {@link GitLabClient} specific for a merge request.
	 */
	static class MergeRequestSpecificGitLabClient {

		/**
		 * All calls go through this client, with the repository and merge request id fixed at
		 * construction.
		 */
		private final GitLabClient client;

		private final String repository;

		private final long mergeRequestId;

		MergeRequestSpecificGitLabClient(GitLabClient client, String repository, long mergeRequestId) {
			this.client = client;
			this.repository = repository;
			this.mergeRequestId = mergeRequestId;
		}

		GitLabMergeRequest getMergeRequestWithChanges() throws ServiceCallException {
			return client.getMergeRequestWithChanges(repository, mergeRequestId);
		}

		List<GitLabDiscussion> listOpenOrResolvedMergeRequestDiscussions() throws ServiceCallException {
			return client.listOpenOrResolvedMergeRequestDiscussions(repository, mergeRequestId);
		}

		void createMergeRequestDiscussion(GitLabNote note) throws ServiceCallException {
			client.createMergeRequestDiscussion(repository, mergeRequestId, note);
		}

		void resolveMergeRequestDiscussion(GitLabDiscussion discussion) throws ServiceCallException {
			// The true flag always marks the discussion resolved. This wrapper never reopens a
			// discussion.
			client.resolveMergeRequestDiscussion(repository, mergeRequestId, discussion.getId(), true);
		}

		void updateMergeRequestDiscussion(GitLabDiscussion discussion, String newBody) throws ServiceCallException {
			// Only the discussion's first note is edited, not any later replies.
			client.updateMergeRequestDiscussion(repository, mergeRequestId, discussion.getId(),
					discussion.getFirstNoteId(), newBody);
		}

		void replyToMergeRequestDiscussion(GitLabDiscussion discussion, String message) throws ServiceCallException {
			client.replyToMergeRequestDiscussion(repository, mergeRequestId, discussion.getId(), message);
		}

		void deleteMergeRequestNote(long noteId) throws ServiceCallException {
			client.deleteMergeRequestNote(repository, mergeRequestId, noteId);
		}

	}

	private GitLabUtils() {
		// This class holds only static members, so creating an instance always throws.
		throw new UtilsInstantiationNotSupportedException();
	}

}
