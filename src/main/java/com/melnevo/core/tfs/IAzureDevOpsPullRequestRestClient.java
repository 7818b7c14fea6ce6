/*
 * Declares the Retrofit endpoints for pull requests in an Azure DevOps Git repository, and the
 * Jackson-mapped types that their JSON bodies map onto. Each method's relative URL is resolved
 * against the base address of the Retrofit instance that creates the proxy, and the repository id
 * and pull request id are filled into the path. Reads return wrappers such as PullRequests or
 * PullRequestThreads, whose "value" arrays hold the items. Writes send a body object and get the
 * server's copy back. Comments live inside threads, so a comment is added to, changed in or
 * deleted from an existing thread named by its thread id.
 */
package com.melnevo.core.tfs;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.IRetrofitApi;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * No implementation exists in code; callers get a proxy from
 * TfsHttpConnection.createPullRequestRestClient, which binds these paths to the server address.
 */
@SuppressWarnings("unused")
public interface IAzureDevOpsPullRequestRestClient extends IRetrofitApi {

	/**
	 * Unlike getPullRequest, this call does not pass includeCommits=true, so only getPullRequest
	 * requests the commit list that getHeadCommitDate reads.
	 */
	@GET("_apis/git/repositories/{repositoryId}/pullRequests?api-version=5.0")
	PullRequests getPullRequests(@retrofit2.http.Path("repositoryId") String repoId) throws ServiceCallException;

	/**
	 * The includeCommits=true query parameter asks for the commits array that
	 * PullRequest.getHeadCommitDate reads.
	 */
	@GET("_apis/git/repositories/{repositoryId}/pullRequests/{pullRequestId}?api-version=5.0&includeCommits=true")
	PullRequest getPullRequest(@retrofit2.http.Path("repositoryId") String repoId,
							   @retrofit2.http.Path("pullRequestId") long pullRequestId) throws ServiceCallException;

	/**
	 * Posts a status made of state, description, context and target URL.
	 * PullRequestStatus.SUCCEEDED and FAILED are the state values defined for it. This endpoint
	 * alone uses a preview api-version.
	 */
	@POST("_apis/git/repositories/{repositoryId}/pullRequests/{pullRequestId}/statuses?api-version=5.0-preview.1")
	PullRequestStatus createPullRequestStatus(@retrofit2.http.Path("repositoryId") String repoId,
											  @retrofit2.http.Path("pullRequestId") int pullRequestId,
											  @retrofit2.http.Body PullRequestStatus status) throws ServiceCallException;

	/**
	 * The body holds only a description, so the PATCH carries just that field; the updated pull
	 * request comes back.
	 */
	@PATCH("_apis/git/repositories/{repositoryId}/pullRequests/{pullRequestId}?api-version=5.0")
	PullRequest updatePullRequest(@retrofit2.http.Path("repositoryId") String repoId,
								  @retrofit2.http.Path("pullRequestId") int pullRequestId,
								  @retrofit2.http.Body PullRequestDescription requestDescription) throws ServiceCallException;

	/**
	 * Returns every thread of the pull request, each with its comments, status and optional file
	 * position.
	 */
	@GET("_apis/git/repositories/{repositoryId}/pullRequests/{pullRequestId}/threads?api-version=5.0")
	PullRequestThreads getPullRequestThreads(@retrofit2.http.Path("repositoryId") String repoId,
											 @retrofit2.http.Path("pullRequestId") int pullRequestId) throws ServiceCallException;

	/**
	 * A comment is addressed inside its thread, so both the thread id and the comment id are
	 * needed; the Void result carries no data.
	 */
	@DELETE("_apis/git/repositories/{repositoryId}/pullRequests/{pullRequestId}/threads/{threadId}/comments/{commentId}?api-version=5.0")
	Void deletePullRequestComment(@retrofit2.http.Path("repositoryId") String repoId,
								  @retrofit2.http.Path("pullRequestId") int prId, @retrofit2.http.Path("threadId") int threadId,
								  @retrofit2.http.Path("commentId") int commentId) throws ServiceCallException;

	/**
	 * Sends the ThreadComment body for an existing comment in a thread and returns the server's
	 * version of it.
	 */
	@PATCH("_apis/git/repositories/{repositoryId}/pullRequests/{pullRequestId}/threads/{threadId}/comments/{commentId}?api-version=5.0")
	ThreadComment updatePullRequestComment(@retrofit2.http.Path("repositoryId") String repoId,
										   @Path("pullRequestId") int pullRequestId, @Path("threadId") int threadId,
										   @retrofit2.http.Path("commentId") int commentId, @Body ThreadComment comment) throws ServiceCallException;

	/**
	 * Appends a comment to an existing thread. A ThreadComment built from text alone leaves id and
	 * parentCommentId at 0.
	 */
	@POST("_apis/git/repositories/{repositoryId}/pullRequests/{pullRequestId}/threads/{threadId}/comments?api-version=5.0")
	ThreadComment addPullRequestComment(@retrofit2.http.Path("repositoryId") String repoId,
										@retrofit2.http.Path("pullRequestId") int prId, @retrofit2.http.Path("threadId") int threadId,
										@retrofit2.http.Body ThreadComment threadComment) throws ServiceCallException;

	/**
	 * The convenience PullRequestThread constructors build bodies for this call: one comment,
	 * status active, and optionally a file range.
	 */
	@POST("_apis/git/repositories/{repositoryId}/pullRequests/{pullRequestId}/threads?api-version=5.0")
	PullRequestThread createPullRequestThread(@retrofit2.http.Path("repositoryId") String repoId,
			@retrofit2.http.Path("pullRequestId") int prId,
			@retrofit2.http.Body PullRequestThread thread) throws ServiceCallException;

	/**
	 * A body built with PullRequestThread(String status) has only its status set; its other fields
	 * keep their defaults.
	 */
	@PATCH("_apis/git/repositories/{repositoryId}/pullRequests/{pullRequestId}/threads/{threadId}?api-version=5.0")
	PullRequestThread updatePullRequestThread(@retrofit2.http.Path("repositoryId") String repoId,
											  @retrofit2.http.Path("pullRequestId") int prId, @Path("threadId") int threadId,
											  @retrofit2.http.Body PullRequestThread thread) throws ServiceCallException;


	/**
	 * Only the count of iterations is read from the response.
	 */
	@GET("_apis/git/repositories/{repositoryId}/pullRequests/{pullRequestId}/iterations?api-version=5.0")
	PullRequestIterations getPullRequestIterations(@retrofit2.http.Path("repositoryId") String repoId,
												   @retrofit2.http.Path("pullRequestId") long prId) throws ServiceCallException;

	/**
	 * Lists the files changed in one iteration; ChangeItem.getPath turns each server path into a
	 * relative one.
	 */
	@GET("_apis/git/repositories/{repositoryId}/pullRequests/{pullRequestId}/iterations/{iterationId}/changes?api-version=5.0")
	IterationChanges getPullRequestIterationChanges(@retrofit2.http.Path("repositoryId") String repoId,
													@retrofit2.http.Path("pullRequestId") long prId,
													@retrofit2.http.Path("iterationId") int iterationId) throws ServiceCallException;

	/**
	 * The server nests the pull requests under a "value" array, which Jackson maps into values.
	 */
	class PullRequests {
		@JsonProperty("value")
		private List<PullRequest> values;

		public List<PullRequest> getValues() {
			return values;
		}
	}

	/**
	 * isActive and isCompleted depend on the status string alone; any other value, such as
	 * "abandoned", makes both false.
	 */
	class PullRequest {
		private static final String ACTIVE_STATUS = "active";
		public static final String ABANDONED_STATUS = "abandoned";
		private static final String COMPLETED_STATUS = "completed";

		@JsonProperty("pullRequestId")
		private int pullRequestId;

		@JsonProperty("status")
		private String status;

		@JsonProperty("title")
		private String title;

		@JsonProperty("description")
		private String description;

		@JsonProperty("sourceRefName")
		private String sourceRefName;

		@JsonProperty("targetRefName")
		private String targetRefName;

		/**
		 * The source side's merge commit; getLastMergeSourceCommitId reads its id.
		 */
		@JsonProperty("lastMergeSourceCommit")
		private Commit lastMergeSourceCommit;

		@JsonProperty("lastMergeTargetCommit")
		private Commit lastMergeTargetCommit;

		/**
		 * Kept as the raw server string; nothing here parses it into a date type.
		 */
		@JsonProperty("creationDate")
		private String creationDate;

		/**
		 * Filled when the request asks for includeCommits=true; element 0 is the one read as the
		 * head commit.
		 */
		@JsonProperty("commits")
		private @Nullable Commit[] commits;

		/** Returns true if the {@link PullRequest} is currently active. */
		public boolean isActive() {
			return ACTIVE_STATUS.equals(status);
		}

		/** Returns true if the {@link PullRequest} was completed. */
		public boolean isCompleted() {
			return COMPLETED_STATUS.equals(status);
		}

		public String getStatus() {
			return status;
		}

		public String getTitle() {
			return title;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public int getId() {
			return pullRequestId;
		}

		public String getTargetBranch() {
			return targetRefName;
		}

		/** Returns the commit id of the head commit. */
		public String getLastMergeSourceCommitId() {
			// Reads lastMergeSourceCommit directly, so it requires that the response contained
			// that object.
			return lastMergeSourceCommit.commitId;
		}

		public String getSourceBranch() {
			return sourceRefName;
		}

		/**
		 * The creation date of this {@link PullRequest}, not of the commit.
		 */
		public String getCreationDate() {
			return creationDate;
		}

		/**
		 * The commit date of this {@link PullRequest}s head commit. Note that this is not {@link #creationDate}. May return
		 * null if no commit date was provided.
		 */
		public @Nullable String getHeadCommitDate() {
			// Each link in commits[0].committer.date is checked in turn. A null array, an empty
			// array, a null first element or a null committer all yield null.
			if (commits == null || commits.length == 0 || commits[0] == null || commits[0].committer == null) {
				return null;
			}
			return commits[0].committer.date;
		}
	}

	/**
	 * PullRequest reads these private fields directly, which Java allows because both classes are
	 * nested in the same interface.
	 */
	class Commit {
		@JsonProperty("commitId")
		private String commitId;

		@JsonProperty("committer")
		private @Nullable GitUserDate committer;
	}

	/**
	 * Only the date is mapped from the committer object, and it is kept as a raw string.
	 */
	record GitUserDate(@JsonProperty("date") String date) {
	}

	/**
	 * Used both as the request body of createPullRequestStatus and as its response; all fields are
	 * final and set once through the Jackson creator.
	 */
	class PullRequestStatus {
		/** The PR has been reviewed and checks out with the target branch */
		public static final String SUCCEEDED = "succeeded";

		/**
		 * The PR has either unresolved conflicts with the target branch or failed to be reviewed
		 */
		public static final String FAILED = "failed";

		@JsonProperty("state")
		private final String state;

		@JsonProperty("description")
		private final String description;

		@JsonProperty("context")
		private final StatusContext context;

		@JsonProperty("targetUrl")
		private final String targetUrl;

		@JsonCreator
		public PullRequestStatus(@JsonProperty("state") String state,
								 @JsonProperty("description") String description,
								 @JsonProperty("context") StatusContext context,
								 @JsonProperty("targetUrl") String targetUrl) {
			this.state = state;
			this.description = description;
			this.targetUrl = targetUrl;
			this.context = context;
		}

		public String getState() {
			return state;
		}
	}

	/**
	 * Sub-object of a status holding its name and genre. It has no getters, so only Jackson reads
	 * its values.
	 */
	class StatusContext {
		@JsonProperty("name")
		private final String name;

		@JsonProperty("genre")
		private final String genre;

		@JsonCreator
		public StatusContext(@JsonProperty("name") String name,
							 @JsonProperty("genre") String genre) {
			this.name = name;
			this.genre = genre;
		}
	}

	/**
	 * Same "value" wrapper shape as PullRequests, here holding threads.
	 */
	class PullRequestThreads {
		@JsonProperty("value")
		private List<PullRequestThread> values;

		public List<PullRequestThread> getValues() {
			return values;
		}
	}

	/**
	 * Jackson builds it through the annotated creator when reading. The other constructors build
	 * new threads or status-only updates.
	 */
	class PullRequestThread {
		public static final String STATUS_FIXED = "fixed";
		public static final String STATUS_CLOSED = "closed";
		private static final String STATUS_ACTIVE = "active";

		/**
		 * Thread statuses that count as resolved, i.e. take the thread out of the active state.
		 */
		private static final Set<String> RESOLVED_STATES =
				Set.of(STATUS_FIXED, STATUS_CLOSED, "byDesign", "wontFix");

		@JsonProperty("id")
		private int id;

		@JsonProperty("isDeleted")
		private boolean isDeleted;

		@JsonProperty("threadContext")
		private ThreadContext threadContext;

		@JsonProperty("comments")
		private List<ThreadComment> comments;

		/**
		 * The field is final, so every constructor sets it. The non-Jackson constructors leave id,
		 * isDeleted, threadContext or comments at their defaults (0, false, null) where they don't
		 * assign them.
		 */
		@JsonProperty("status")
		private final String status;

		@JsonCreator
		public PullRequestThread(@JsonProperty("id") int id,
								 @JsonProperty("isDeleted") boolean isDeleted,
								 @JsonProperty("threadContext") ThreadContext threadContext,
								 @JsonProperty("comments") List<ThreadComment> comments,
								 @JsonProperty("status") String status) {
			this.id = id;
			this.isDeleted = isDeleted;
			this.threadContext = threadContext;
			this.comments = comments;
			this.status = status;
		}

		/**
		 * Builds a thread anchored to a file range, with a single comment and status active.
		 * ThreadContext turns the path into an absolute one, and id stays 0.
		 */
		public PullRequestThread(String path, String comment, int startLine, int startColumn, int endLine,
								 int endColumn) {
			this.threadContext = new ThreadContext(path, startLine, startColumn, endLine, endColumn);
			// Collections.singletonList yields an immutable one-item list, so this object's
			// comments list can't be added to later.
			this.comments = Collections.singletonList(new ThreadComment(comment));
			this.status = STATUS_ACTIVE;
		}

		/**
		 * Same as the positional constructor, but takes a ready ThreadContext.
		 */
		public PullRequestThread(String comment, ThreadContext threadContext) {
			this.comments = Collections.singletonList(new ThreadComment(comment));
			this.threadContext = threadContext;
			this.status = STATUS_ACTIVE;
		}

		/**
		 * Only status is set; comments and threadContext remain null and id remains 0.
		 */
		public PullRequestThread(String status) {
			this.status = status;
		}

		public int getId() {
			return id;
		}

		public boolean isDeleted() {
			return isDeleted;
		}

		/**
		 * "fixed", "closed", "byDesign" and "wontFix" count as resolved, while "active", null or
		 * any other string does not. The null check is needed because a Set.of set throws on
		 * contains(null).
		 */
		public boolean isResolved() {
			return status != null && RESOLVED_STATES.contains(status);
		}

		public ThreadContext getThreadContext() {
			return threadContext;
		}

		public List<ThreadComment> getComments() {
			return comments;
		}

		/**
		 * Appends a newline after each content, so ["a","b"] gives "a\nb\n" and an empty list
		 * gives an empty string.
		 */
		public String printThreadComments() {
			StringBuilder builder = new StringBuilder();
			comments.forEach(comment -> builder.append(comment.getContent()).append("\n"));
			return builder.toString();
		}
	}

	/**
	 * Location of a thread in a file: the path plus start and end positions, stored under the
	 * right-file JSON keys.
	 */
	class ThreadContext {
		@JsonProperty("filePath")
		private final String filePath;

		@JsonProperty("rightFileStart")
		private final FilePosition rightFileStart;

		@JsonProperty("rightFileEnd")
		private final FilePosition rightFileEnd;

		@JsonCreator
		public ThreadContext(@JsonProperty("filePath") String filePath,
							 @JsonProperty("rightFileStart") FilePosition rightFileStart,
							 @JsonProperty("rightFileEnd") FilePosition rightFileEnd) {
			this.filePath = filePath;
			this.rightFileStart = rightFileStart;
			this.rightFileEnd = rightFileEnd;
		}

		/**
		 * Positional form used by the PullRequestThread file-range constructor.
		 */
		public ThreadContext(String path, int startLine, int startColumn, int endLine, int endColumn) {
			// Prefixes "/", so "src/A.java" becomes "/src/A.java", which is the form that
			// ChangeItem.getPath strips back.
			this.filePath = "/" + path;
			// The start column is paired with the start line and the end column with the end line.
			// The order of the arguments to FilePosition matters here.
			this.rightFileEnd = new FilePosition(endLine, endColumn);
			this.rightFileStart = new FilePosition(startLine, startColumn);
		}
	}

	/**
	 * A line and offset pair; the constructor takes the line first.
	 */
	class FilePosition {
		@JsonProperty("line")
		private final int line;

		@JsonProperty("offset")
		private final int offset;

		@JsonCreator
		public FilePosition(@JsonProperty("line") int line,
							@JsonProperty("offset") int offset) {
			this.line = line;
			this.offset = offset;
		}
	}

	/**
	 * id and parentCommentId are not final, so the text-only constructor can leave them at 0.
	 */
	class ThreadComment {
		@JsonProperty("content")
		private final String content;

		@JsonProperty("id")
		private int id;

		@JsonProperty("parentCommentId")
		private int parentCommentId;

		@JsonCreator
		public ThreadComment(@JsonProperty("content") String content,
							 @JsonProperty("id") int id,
							 @JsonProperty("parentCommentId") int parentCommentId) {
			this.content = content;
			this.id = id;
			this.parentCommentId = parentCommentId;
		}

		/**
		 * Text-only form used when creating comments; id and parentCommentId stay 0.
		 */
		public ThreadComment(String content) {
			this.content = content;
		}

		public int getId() {
			return id;
		}

		public String getContent() {
			return content;
		}

		public int getParentCommentId() {
			return parentCommentId;
		}
	}

	/**
	 * Request body for updatePullRequest, holding just the new description.
	 */
	class PullRequestDescription {
		@JsonProperty("description")
		public final String description;

		@JsonCreator
		public PullRequestDescription(@JsonProperty("description") String description) {
			this.description = description;
		}
	}

	/**
	 * Only the count is mapped from the iterations response.
	 */
	class PullRequestIterations {
		@JsonProperty("count")
		private int count;

		public int getCount() {
			return count;
		}
	}

	class IterationChanges {
		@JsonProperty("changeEntries")
		private List<ChangeEntry> changeEntries;

		public List<ChangeEntry> getChangeEntries() {
			return changeEntries;
		}
	}

	/**
	 * One changed file in an iteration: the item with its path, plus the change type string as the
	 * server sent it.
	 */
	class ChangeEntry {
		@JsonProperty("item")
		private ChangeItem item;

		@JsonProperty("changeType")
		private String changeType;

		public ChangeItem getChangeItem() {
			return item;
		}

		public String getChangeType() {
			return changeType;
		}
	}

	class ChangeItem {
		@JsonProperty("path")
		private String path;

		/**
		 * "/src/A.java" becomes "src/A.java". Only one leading slash is removed, so "//x" becomes
		 * "/x", and a path without a leading slash comes back unchanged.
		 */
		public String getPath() {
			// remove leading '/' to make path relative
			if (path.startsWith("/")) {
				return path.substring(1);
			} else {
				return path;
			}
		}
	}
}
