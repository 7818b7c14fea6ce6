package com.melnevo.index.repository.git.gitlab;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.HttpPaginationUtils;
import com.melnevo.core.rest.client.Retrofit;
import com.melnevo.core.rest.client.converter.ResponseBodyConverter;
import com.melnevo.index.repository.git.gitlab.data.EAccessLevel;
import com.melnevo.index.repository.git.gitlab.data.GitLabAwardEmoji;
import com.melnevo.index.repository.git.gitlab.data.GitLabCommit;
import com.melnevo.index.repository.git.gitlab.data.GitLabCommitStatus;
import com.melnevo.index.repository.git.gitlab.data.GitLabDiscussion;
import com.melnevo.index.repository.git.gitlab.data.GitLabHook;
import com.melnevo.index.repository.git.gitlab.data.GitLabMergeRequest;
import com.melnevo.index.repository.git.gitlab.data.GitLabNote;
import com.melnevo.index.repository.git.gitlab.data.GitLabProject;
import com.melnevo.index.repository.git.gitlab.data.GitlabProjectLanguages;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Client for the GitLab API
 */
public class GitLabClient {

	/**
	 * The page size is sent with every paginated and listing request. The emoji listing is not
	 * paginated, so it returns at most this many entries.
	 */
	private static final int PAGE_LIMIT = 100;
	private static final String GITLAB_COM_BASE_URL = "https://gitlab.com/";
	private static final MediaType TEXT_HTML = MediaType.get("text/html");
	private final String baseUrl;
	/**
	 * The GitLab client.
	 */
	protected final IGitLabApi gitlab;
	private final Logger logger;
	/**
	 * The user name is loaded on first use and cached for the lifetime of this client. The user id
	 * is not cached.
	 */
	private @Nullable String cachedCurrentUserName;

	public GitLabClient(String baseUrl, String accessToken, Logger interactionLogger) {
		this.logger = interactionLogger;
		this.baseUrl = StringUtils.ensureEndsWith(baseUrl, "/");
		gitlab = Retrofit.builder(this.baseUrl)
				.withBearerAuthentication(accessToken)
				.withInteractionLogger(interactionLogger)
				.withResponseValidators(
						(responseBody, type) -> validateNoHtmlResponse(responseBody)
				)
				.withInterceptors(new GitLabErrorMessageInterceptor())
				.create(IGitLabApi.class);
	}

	/**
	 * This prevents a common mistake (putting the full git-repository URL (e.g. "https://gitlab.com/project/repo.git")
	 * into a GitLab configuration) from failing confusingly, by telling the user what to do.
	 */
	private void validateNoHtmlResponse(ResponseBody response) throws IOException {
		// Only HTML bodies are rejected. Any other content type passes through to normal
		// conversion.
		if (!ResponseBodyConverter.isOfContentType(response.contentType(), TEXT_HTML)) {
			return;
		}
		String baseUrlPath = URI.create(baseUrl).getPath();
		String baseMessage = "GitLab returned an HTML page. This likely indicates a wrong base URI.";
		// A base URL with only "/" as its path gets the generic message, because no path component
		// can be blamed.
		boolean hasNonRootPath = baseUrlPath != null && !baseUrlPath.equals("/");
		if (hasNonRootPath) {
			if (baseUrl.startsWith("https://gitlab.com/")) {
				throw new IOException(baseMessage
						+ " The URI should not have a path in the credentials config. Should be: 'https://gitlab.com/'."
				);
			} else {
				throw new IOException(baseMessage
						+ " Please check that the base URI in the credentials config is valid and does not contain the repository name, e.g. https://gitlab.com/"
				);
			}
		} else {
			throw new IOException(baseMessage);
		}
	}

	/**
	 * Returns the GitLab project with the given path.
	 */
	public GitLabProject getProject(String repositoryPath) throws ServiceCallException {
		return gitlab.getProject(repositoryPath);
	}

	/**
	 * Return the GitLab Webhooks configured for the project.
	 */
	public List<GitLabHook> listProjectHooks(String repositoryPath) throws ServiceCallException {
		return Arrays.asList(gitlab.getProjectHooks(repositoryPath));
	}

	/**
	 * Returns the list of {@link GitLabProject} for which the user has at least reporter rights.
	 */
	public List<GitLabProject> listProjectsUserHasReporterAccessTo() throws ServiceCallException {
		return HttpPaginationUtils.executeGetWithLinkHeaderPagination(
				() -> gitlab.getProjectsWithAccessLevel(EAccessLevel.REPORTER.getLevel(), PAGE_LIMIT),
				gitlab::getNextProjectsWithAccessLevel
		);
	}

	/**
	 * Get the percentage of the languages used in the project
	 */
	public GitlabProjectLanguages getLanguagesForProject(String projectId) throws ServiceCallException {
		return gitlab.getLanguagesForProject(projectId);
	}

	/**
	 * Register a web hook
	 */
	public void createProjectHook(String repositoryPath, String targetUrl) throws ServiceCallException {
		// The boolean flags are passed in the same order as the update path uses, so creating and
		// updating a hook register the same event selection.
		GitLabHook hook = new GitLabHook(targetUrl, true, true, true, false, true);

		gitlab.postProjectHook(repositoryPath, hook);
	}

	/**
	 * Update a specified web hook
	 */
	public void updateProjectHook(int hookId, String repositoryPath, String targetUrl) throws ServiceCallException {
		GitLabHook hook = new GitLabHook(targetUrl, true, true, true, false, true);

		gitlab.updateProjectHook(repositoryPath, hookId, hook);
	}

	public GitLabMergeRequest getMergeRequest(String repositoryPath, long mergeRequestId) throws ServiceCallException {
		return gitlab.getMergeRequest(repositoryPath, mergeRequestId);
	}

	public String getMergeRequestUrl(String repositoryPath, long mergeRequestId) {
		return baseUrl + repositoryPath + "/merge_requests/" + mergeRequestId;
	}

	/**
	 * Update the description of a GitLab merge request
	 */
	public void updateMergeRequestDescription(String repositoryPath, long mergeRequestId, String newDescription)
			throws ServiceCallException {
		logger.traceEntry();
		logger.debug("Attempting to update description of GitLab merge request in repo {} to say \"{}\"",
				repositoryPath, newDescription
		);
		gitlab.updateMergeRequestDescription(repositoryPath, mergeRequestId, newDescription);
		logger.traceExit();
	}

	/**
	 * List all open merge requests of the project.
	 *
	 * @param repositoryPath the identifier of the repository
	 */
	public List<GitLabMergeRequest> listOpenMergeRequests(String repositoryPath) throws ServiceCallException {
		return HttpPaginationUtils.executeGetWithLinkHeaderPagination(
				() -> gitlab.getOpenMergeRequests(repositoryPath, PAGE_LIMIT),
				gitlab::getNextOpenMergeRequests
		);
	}

	/**
	 * Get a merge request, including the complete diff.
	 */
	public GitLabMergeRequest getMergeRequestWithChanges(String repositoryPath, long mergeRequestId)
			throws ServiceCallException {
		return gitlab.getMergeRequestWithChanges(repositoryPath, mergeRequestId);
	}

	/**
	 * Lists all discussions of a merge request.
	 */
	public List<GitLabDiscussion> listOpenOrResolvedMergeRequestDiscussions(String repositoryPath, long mergeRequestId)
			throws ServiceCallException {
		return HttpPaginationUtils.executeGetWithLinkHeaderPagination(
				() -> gitlab.getMergeRequestDiscussions(repositoryPath, mergeRequestId, PAGE_LIMIT),
				gitlab::getNextMergeRequestDiscussions
		);
	}

	/**
	 * Create a new thread on the given merge request.
	 *
	 * @param repositoryPath The ID of a project or URL-encoded NAMESPACE/PROJECT_NAME of the project.
	 * @param mergeRequestId The internal ID of the merge request.
	 * @param note           The new discussion's first note.
	 * @return The new thread as a discussion.
	 */
	public GitLabDiscussion createMergeRequestDiscussion(String repositoryPath, long mergeRequestId,
														 GitLabNote note) throws ServiceCallException {
		return gitlab.createMergeRequestDiscussion(repositoryPath, mergeRequestId, note);
	}

	/**
	 * Sets the resolve status of the thread.
	 *
	 * @param repositoryPath The ID of a project or URL-encoded NAMESPACE/PROJECT_NAME of the project.
	 * @param mergeRequestId The internal ID of the merge request.
	 * @param discussionId   The ID of a thread.
	 * @param resolved       The resolve status.
	 */
	public void resolveMergeRequestDiscussion(String repositoryPath, long mergeRequestId, String discussionId,
											  boolean resolved) throws ServiceCallException {
		gitlab.resolveMergeRequestDiscussion(repositoryPath, mergeRequestId, discussionId, resolved);
	}

	/**
	 * Modify existing thread note of a merge request.
	 *
	 * @param repositoryPath The ID of a project or URL-encoded NAMESPACE/PROJECT_NAME of the project.
	 * @param mergeRequestId The internal ID of the merge request.
	 * @param discussionId   The ID of a thread.
	 * @param noteId         The ID of a thread note.
	 * @param newBody        The new content of the note.
	 */
	public void updateMergeRequestDiscussion(String repositoryPath, long mergeRequestId, String discussionId,
											 long noteId, String newBody) throws ServiceCallException {
		gitlab.updateMergeRequestDiscussionNote(repositoryPath, mergeRequestId, discussionId, noteId, newBody);
	}

	/**
	 * Add a new reply to a thread.
	 *
	 * @param repositoryPath The ID or URL-encoded path of the project.
	 * @param mergeRequestId The internal ID of the merge request.
	 * @param discussionId   The ID of a thread.
	 * @param body           The content of a note.
	 * @return The added reply.
	 */
	public GitLabNote replyToMergeRequestDiscussion(String repositoryPath, long mergeRequestId, String discussionId,
													String body) throws ServiceCallException {
		return gitlab.addNoteToDiscussion(repositoryPath, mergeRequestId, discussionId, body);
	}

	public void deleteMergeRequestNote(String repositoryPath, long mergeRequestId, long noteId)
			throws ServiceCallException {
		gitlab.deleteMergeRequestNote(repositoryPath, mergeRequestId, noteId);
	}

	public GitLabAwardEmoji addAwardEmojiToMergeRequestNote(String repositoryPath, long mergeRequestId, long noteId,
															String emojiName) throws ServiceCallException {
		return gitlab.addAwardEmojiToMergeRequestNote(repositoryPath, mergeRequestId, noteId, emojiName);
	}

	public List<GitLabAwardEmoji> listAwardEmojiForMergeRequestNote(String repositoryPath, long mergeRequestId,
																	long noteId) throws ServiceCallException {
		// This is a single request of at most PAGE_LIMIT entries, so awards beyond the first page
		// are not returned. The result is an immutable list.
		return List.of(gitlab.listAwardEmojiForMergeRequestNote(repositoryPath, mergeRequestId, noteId, PAGE_LIMIT));
	}

	public void deleteAwardEmojiFromMergeRequestNote(String repositoryPath, long mergeRequestId, long noteId,
													 long awardId) throws ServiceCallException {
		gitlab.deleteAwardEmojiFromMergeRequestNote(repositoryPath, mergeRequestId, noteId, awardId);
	}

	/**
	 * Get the access level of the current user for the given project.
	 */
	public EAccessLevel getProjectAccessLevel(String repositoryPath) throws ServiceCallException {
		// This takes two API calls, one to resolve the current user id and one to fetch that
		// user's project membership.
		return gitlab.getProjectUser(repositoryPath, getCurrentUserId()).getAccessLevel();
	}

	private int getCurrentUserId() throws ServiceCallException {
		return gitlab.getUser().id();
	}

	/**
	 * Returns the username of the current user.
	 */
	public String getCurrentUserName() throws ServiceCallException {
		// Concurrent first calls may each fetch the user, which is harmless because they store the
		// same name.
		if (cachedCurrentUserName == null) {
			cachedCurrentUserName = gitlab.getUser().username();
		}
		return cachedCurrentUserName;
	}

	public List<GitLabCommitStatus> getCommitStatuses(String repositoryPath, String commitSha)
			throws ServiceCallException {
		return HttpPaginationUtils.executeGetWithLinkHeaderPagination(
				() -> gitlab.getCommitStatuses(repositoryPath, commitSha, PAGE_LIMIT),
				gitlab::getNextCommitStatuses
		);
	}

	public List<GitLabCommit> getCommits(String repositoryPath, @Nullable String refName) throws ServiceCallException {
		// A null refName is passed through to the API unchanged. The result is a fixed-size list.
		return Arrays.asList(gitlab.getCommits(repositoryPath, refName));
	}

	public String getVersion() throws ServiceCallException {
		return gitlab.getVersion().version();
	}
}
