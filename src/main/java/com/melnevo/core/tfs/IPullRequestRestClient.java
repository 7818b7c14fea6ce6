/*
 * Declares Retrofit calls against the Azure DevOps Git REST API for pull requests, together with
 * the nested Jackson-mapped types that carry their request and response bodies. Each method
 * returns a Retrofit Call that the caller executes; path parameters are substituted into relative
 * URLs, so they resolve against the base URL of whatever Retrofit instance creates this client.
 * Read results arrive as the @JsonCreator or field-mapped types, while outgoing bodies for
 * statuses, descriptions and review threads are built through the plain constructors. ChangeItem
 * paths lose their leading slash and ThreadContext adds one back, so a changed file's path can be
 * used directly when commenting on it.
 */
package com.melnevo.core.tfs;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Rest API Client for retrieving Azure DevOps Pull Requests (PR)
 */
public interface IPullRequestRestClient {

    /**
     * The relative path has no leading slash, so Retrofit appends it to the base URL's own path
     * rather than replacing it; every endpoint pins its api-version in the query string.
     */
    @GET("_apis/git/repositories/{repositoryId}/pullRequests?api-version=5.0")
    Call<PullRequests> getPullRequests(@Path("repositoryId") String repositoryId);

    /**
     * Looks up a pull request by id alone, without a repository, and takes the id as a long while
     * the write calls use int.
     */
    @GET("_apis/git/pullRequests/{pullRequestId}?api-version=5.0")
    Call<PullRequest> getPullRequest(@Path("pullRequestId") long pullRequestId);

    /**
     * Status creation uses a preview api-version, unlike the other endpoints here.
     */
    @POST("_apis/git/repositories/{repositoryId}/pullRequests/{pullRequestId}/statuses?api-version=5.0-preview.1")
    Call<PullRequestStatus> createPullRequestStatus(@Path("repositoryId") String repositoryId,
                                                    @Path("pullRequestId") int pullRequestId, @Body PullRequestStatus body);

    /**
     * The PATCH body is a PullRequestDescription, so only the description property is serialized
     * and sent.
     */
    @PATCH("_apis/git/repositories/{repositoryId}/pullRequests/{pullRequestId}?api-version=5.0")
    Call<PullRequest> updatePullRequest(@Path("repositoryId") String repositoryId,
                                        @Path("pullRequestId") int pullRequestId, @Body PullRequestDescription body);

    @GET("_apis/git/repositories/{repositoryId}/pullRequests/{pullRequestId}/threads?api-version=5.0")
    Call<PullRequestThreads> getPullRequestThreads(@Path("repositoryId") String repositoryId,
                                                   @Path("pullRequestId") int pullRequestId);

    /**
     * No body is mapped for a deletion, so the raw ResponseBody is returned for the caller to
     * close or inspect.
     */
    @DELETE("_apis/git/repositories/{repositoryId}/pullRequests/{pullRequestId}/threads/{threadId}/comments/{commentId}?api-version=5.0")
    Call<ResponseBody> deletePullRequestComment(@Path("repositoryId") String repositoryId,
                                                        @Path("pullRequestId") int pullRequestId,
                                                        @Path("threadId") int threadId,
                                                        @Path("commentId") int commentId);

    @POST("_apis/git/repositories/{repositoryId}/pullRequests/{pullRequestId}/threads?api-version=5.0")
    Call<PullRequestThread> createPullRequestThread(@Path("repositoryId") String repositoryId,
                                                    @Path("pullRequestId") int pullRequestId, @Body PullRequestThread body);

    /**
     * Gets all iterations of a pull request.
     */
    @GET("_apis/git/repositories/{repositoryId}/pullRequests/{pullRequestId}/iterations?api-version=5.0")
    Call<PullRequestIterations> getPullRequestIterations(@Path("repositoryId") String repositoryId,
                                                         @Path("pullRequestId") long pullRequestId);

    /**
     * Gets all changes of a specific iteration of a pull request
     */
    @GET("_apis/git/repositories/{repositoryId}/pullRequests/{pullRequestId}/iterations/{iterationId}/changes?api-version=5.0")
    Call<IterationChanges> getPullRequestIterationChanges(@Path("repositoryId") String repositoryId,
                                                          @Path("pullRequestId") long pullRequestId, @Path("iterationId") int iterationId);


    /**
     * Azure DevOps wraps list results in an object whose array sits under "value"; this type
     * unwraps that for the pull request list.
     */
    class PullRequests {
        @JsonProperty("value")
        private List<PullRequest> values;

        public List<PullRequest> getValues() {
            return values;
        }
    }

    /**
     * Holds the mapped pull request fields; the is* checks compare the raw status string against
     * the constants.
     */
    class PullRequest {
        private static final String ACTIVE_STATUS = "active";
        /**
         * Only this status is public and has no is* helper, so callers compare getStatus() against
         * it themselves.
         */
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

        @JsonProperty("lastMergeSourceCommit")
        private Commit lastMergeSourceCommit;

        @JsonProperty("lastMergeTargetCommit")
        private Commit lastMergeTargetCommit;

        /**
         * Kept as the raw JSON string; no date parsing happens here.
         */
        @JsonProperty("creationDate")
        private String creationDate;
        /**
         * Calling equals on the constant means a missing status yields false instead of throwing.
         */
        public boolean isActive() {
            return ACTIVE_STATUS.equals(this.status);
        }

        public boolean isCompleted() {
            return COMPLETED_STATUS.equals(this.status);
        }

        public String getStatus() {
            return this.status;
        }

        public String getTitle() {
            return this.title;
        }

        public String getDescription() {
            return this.description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public int getId() {
            return this.pullRequestId;
        }

        public String getTargetBranch() {
            return this.targetRefName;
        }

        /**
         * Throws NullPointerException if the JSON had no lastMergeSourceCommit object.
         */
        public String getLastMergeSourceCommitId() {
            return this.lastMergeSourceCommit.commitId;
        }

        public String getSourceBranch() {
            return this.sourceRefName;
        }

        public String getCreationDate() {
            return this.creationDate;
        }
    }

    /**
     * Its private commitId is readable from PullRequest because both are nested in the same
     * top-level type.
     */
    class Commit {
        @JsonProperty("commitId")
        private String commitId;
    }

    class PullRequestStatus {

        public static final String SUCCEEDED = "succeeded";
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
        public PullRequestStatus(@JsonProperty("state") String state, @JsonProperty("description") String description,
                                 @JsonProperty("context") StatusContext context, @JsonProperty("targetUrl") String targetUrl) {
            this.state = state;
            this.description = description;
            this.targetUrl = targetUrl;
            this.context = context;
        }

        public String getState() {
            return this.state;
        }


    }

    /**
     * Name and genre together form the status context sent with a PullRequestStatus.
     */
    class StatusContext {
        @JsonProperty("name")
        private final String name;

        @JsonProperty("genre")
        private final String genre;


        @JsonCreator
        public StatusContext(@JsonProperty("name") String name, @JsonProperty("genre") String genre) {
            this.name = name;
            this.genre = genre;
        }
    }

    class PullRequestThreads {
        @JsonProperty("value")
        private List<PullRequestThread> values;

        public List<PullRequestThread> getValues() {
            return this.values;
        }
    }


    static class PullRequestThread {
        @JsonProperty("id")
        private int id;

        @JsonProperty("isDeleted")
        private boolean isDeleted;

        @JsonProperty("threadContext")
        private final ThreadContext threadContext;

        @JsonProperty("comments")
        private final List<ThreadComment> comments;

        /**
         * Final with an initializer, so every thread, read or built, serializes its status as
         * "active" whatever the server returned.
         */
        @JsonProperty("status")
        private final String status = "active";


        @JsonCreator
        public PullRequestThread(@JsonProperty("id") int id, @JsonProperty("isDeleted") boolean isDeleted,
                                 @JsonProperty("threadContext") ThreadContext threadContext, @JsonProperty("comments") List<ThreadComment> comments) {
            this.id = id;
            this.isDeleted = isDeleted;
            this.threadContext = threadContext;
            this.comments = comments;
        }

        /**
         * Builds a one-comment thread anchored to a file range; the singleton list cannot be
         * modified, so comments cannot be appended later.
         */
        public PullRequestThread(String path, String comment, int startLine, int startColumn, int endLine, int endColumn) {
            this.threadContext = new ThreadContext(path, startLine, startColumn, endLine, endColumn);
            this.comments = Collections.singletonList(new ThreadComment(comment));
        }


        public int getId() {
            return this.id;
        }

        public boolean isDeleted() {
            return this.isDeleted;
        }

        public ThreadContext getThreadContext() {
            return this.threadContext;
        }

        public List<ThreadComment> getComments() {
            return this.comments;
        }
    }

    /**
     * Both constructors set all three fields; the JSON one takes ready positions, the other builds
     * them from line and column numbers.
     */
    class ThreadContext {
        @JsonProperty("filePath")
        private final String filePath;

        @JsonProperty("rightFileStart")
        private final FilePosition rightFileStart;

        @JsonProperty("rightFileEnd")
        private final FilePosition rightFileEnd;

        @JsonCreator
        public ThreadContext(@JsonProperty("filePath") String filePath, @JsonProperty("rightFileStart") FilePosition rightFileStart, @JsonProperty("rightFileEnd") FilePosition rightFileEnd) {
            this.filePath = filePath;
            this.rightFileStart = rightFileStart;
            this.rightFileEnd = rightFileEnd;
        }

        public ThreadContext(String filePath, int startLine, int startColumn, int endLine, int endColumn) {
            // A leading slash is always prepended, e.g. "src/A.java" becomes "/src/A.java",
            // matching the form ChangeItem.getPath strips off; a path already starting with "/"
            // would get a second one.
            this.filePath = "/" + filePath;
            this.rightFileEnd = new FilePosition(endLine, endColumn);
            this.rightFileStart = new FilePosition(startLine, startColumn);
        }
    }

    /**
     * A single position; the column arguments of ThreadContext end up in offset.
     */
    class FilePosition {
        @JsonProperty("line")
        private final int line;

        @JsonProperty("offset")
        private final int offset;

        @JsonCreator
        public FilePosition(@JsonProperty("line") int line, @JsonProperty("offset") int offset) {
            this.line = line;
            this.offset = offset;
        }
    }

    /**
     * The content-only constructor is for new comments and leaves id and parentCommentId at 0.
     */
    class ThreadComment {
        @JsonProperty("content")
        private final String content;

        @JsonProperty("id")
        private int id;

        @JsonProperty("parentCommentId")
        private int parentCommentId;

        @JsonCreator
        public ThreadComment(@JsonProperty("content") String content, @JsonProperty("id") int id, @JsonProperty("parentCommentId") int parentCommentId) {
            this.content = content;
            this.id = id;
            this.parentCommentId = parentCommentId;
        }

        public ThreadComment(String content) {
            this.content = content;
        }

        public int getId() {
            return this.id;
        }
        public String getContent() {return  this.content;}

        public int getParentCommentId() {
            return parentCommentId;
        }
    }
    /**
     * A public final field, serialized as {"description": ...} for the PATCH update.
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
     * Only the count property of the iterations response is mapped.
     */
    class PullRequestIterations {
        @JsonProperty("count")
        private int count;

        public int getCount() {
            return count;
        }
    }

    /**
     * Each entry pairs a changed item with its change type string as returned by the service.
     */
    class IterationChanges {
        @JsonProperty("changeEntries")
        private List<ChangeEntry> changeEntries;

        public List<ChangeEntry> getChangeEntries() {
            return changeEntries;
        }
    }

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
         * Removes exactly one leading slash: "/src/A.java" gives "src/A.java", while "src/A.java"
         * is returned unchanged; a missing path throws NullPointerException.
         */
        public String getPath() {
            if (this.path.startsWith("/")) {
                return this.path.substring(1);
            } else {
                return this.path;
            }
        }
    }
}
