package com.melnevo.index.repository.git.bitbucket.server.client;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.repository.git.bitbucket.BitbucketInstallationRepositories;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.solmerio.lib.commons.string.StringUtils;

/** A Pull Request description according to the Bitbucket Server Api JSON response. */
public class BitbucketServerPullRequest {

  /**
   * Wrapper class parsing a list of {@link PullRequest}s from a paginated response retrieved using
   * {@link BitbucketServerPagination}
   */
  public static class PullRequests extends BitbucketServerPagination<PullRequest> {
    @JsonCreator
    private PullRequests(@JsonProperty("nextPageStart") long nextPageStart,
        @JsonProperty("isLastPage") boolean isLastPage, @JsonProperty("values") PullRequest[] values) {
      super(nextPageStart, isLastPage, values);
    }
  }

  /** Holds the data of a particular pull request. */
  public static class PullRequest {
    @JsonProperty("id")
    private long id;

    @JsonProperty("version")
    private int version;

    @JsonProperty("state")
    private String state;

    @JsonProperty("title")
    private String title;

    @JsonProperty("description")
    private String description;

    @JsonProperty("toRef")
    private Branch toRef;

    @JsonProperty("fromRef")
    private Branch fromRef;

    @JsonProperty("reviewers")
    private Reviewer[] reviewers;

    @JsonProperty("createdDate")
    private long createdDate;

    /**
     * Jackson builds instances through this constructor, so every JSON property that should be
     * read needs a matching annotated parameter here.
     */
    @JsonCreator
    public PullRequest(
        @JsonProperty("id") long id,
        @JsonProperty("version") int version,
        @JsonProperty("state") String state,
        @JsonProperty("title") String title,
        @JsonProperty("description") String description,
        @JsonProperty("toRef") Branch toRef,
        @JsonProperty("fromRef") Branch fromRef,
        @JsonProperty("reviewers") Reviewer[] reviewers,
        @JsonProperty("createdDate") long createdDate) {
      this.id = id;
      this.version = version;
      this.state = state;
      this.title = title;
      this.description = description;
      this.toRef = toRef;
      this.fromRef = fromRef;
      this.reviewers = reviewers;
      this.createdDate = createdDate;
    }

    /** Returns the latest commit on the source branch side of the pull request. */
    public String getLatestSourceCommit() {
      // Throws a NullPointerException when the response had no fromRef; the other branch accessors
      // below behave the same way.
      return fromRef.latestCommit;
    }

    /** Returns the source branch name of the pull request. */
    public String getSourceBranchName() {
      return fromRef.displayId;
    }

    /** Returns the target branch name of the pull request. */
    public String getTargetBranchName() {
      return toRef.displayId;
    }

    /** Returns the target repo project key of the pull request. */
    public String getTargetProjectKey() {
      return toRef.repository.getProjectKey();
    }

    /** Returns the source repo project key of the pull request. */
    public String getSourceProjectKey() {
      return fromRef.repository.getProjectKey();
    }

    /** Returns the target repo slug of the pull request. */
    public String getTargetRepoSlug() {
      return toRef.repository.getSlug();
    }

    /** Returns the source repo slug of the pull request. */
    public String getSourceRepoSlug() {
      return fromRef.repository.getSlug();
    }

    /** Returns the id of the pull request. */
    public long getId() {
      return id;
    }

    /**
     * The version is read back so it can be sent with an update; it has to match the server's
     * current pull request version.
     */
    public int getVersion() {
      return version;
    }

    public String getTitle() {
      return title;
    }

    /**
     * A missing description comes back as an empty string rather than null, so callers can append
     * to it directly.
     */
    public String getDescription() {
      return StringUtils.emptyIfNull(description);
    }

    public String getState() {
      return state;
    }

    /**
     * Returns the live array, so changes made by the caller are seen by this instance; it is null
     * when the response had no reviewers.
     */
    public Reviewer[] getReviewers() {
      return reviewers;
    }

    public long getCreatedDate() {
      return createdDate;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      PullRequest that = (PullRequest) o;
      // Reviewers are compared element by element with Arrays.equals, because an array's own
      // equals checks only identity.
      return id == that.id
          && version == that.version
          && Objects.equals(state, that.state)
          && Objects.equals(title, that.title)
          && Objects.equals(description, that.description)
          && Objects.equals(toRef, that.toRef)
          && Objects.equals(fromRef, that.fromRef)
          && Arrays.equals(reviewers, that.reviewers)
          && createdDate == that.createdDate;
    }

    @Override
    public int hashCode() {
      // Reviewers are left out of Objects.hash and folded in afterwards, because an array's own
      // hashCode is based on identity and would break the equals contract.
      int result = Objects.hash(id, version, state, title, description, toRef, fromRef, createdDate);
      result = 31 * result + Arrays.hashCode(reviewers);
      return result;
    }

    /**
     * Replaces the reviewer array with a new one built from the list, so later changes to the list
     * do not affect this pull request.
     */
    public void setReviewers(List<Reviewer> reviewers) {
      this.reviewers = reviewers.toArray(Reviewer[]::new);
    }
  }

  /** Parses related info about a source or target branch of a pull request. */
  private static class Branch {
    @JsonProperty("repository")
    private BitbucketInstallationRepositories.InstallationRepository repository;

    @JsonProperty("displayId")
    private String displayId;

    @JsonProperty("latestCommit")
    private String latestCommit;

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      Branch branch = (Branch) o;
      return Objects.equals(repository, branch.repository)
          && Objects.equals(displayId, branch.displayId)
          && Objects.equals(latestCommit, branch.latestCommit);
    }

    @Override
    public int hashCode() {
      return Objects.hash(repository, displayId, latestCommit);
    }
  }

  /** Parsed from the Bitbucket Server PR JSON response. */
  public static class Reviewer {

    @JsonProperty("user")
    public User user;

    @JsonCreator
    public Reviewer(@JsonProperty("user") User user) {
      this.user = user;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      Reviewer reviewer = (Reviewer) o;
      return Objects.equals(user, reviewer.user);
    }

    @Override
    public int hashCode() {
      return Objects.hash(user);
    }
  }

  /** Parsed from the Bitbucket Server JSON response. */
  public static class User {

    @JsonProperty("name")
    public String name;

    @JsonCreator
    public User(@JsonProperty("name") String name) {
      this.name = name;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      User user = (User) o;
      return Objects.equals(name, user.name);
    }

    @Override
    public int hashCode() {
      return Objects.hash(name);
    }
  }

  /** An object describing a particular pull request. Used to update metadata in bitbucket. */
  public static class BitbucketPullRequestDescription {

    @JsonProperty("id")
    private long id;

    @JsonProperty("version")
    private int version;

    @JsonProperty("description")
    private String description;

    @JsonProperty("reviewers")
    private Reviewer[] reviewers;

    /**
     * All fields are set here and only read back when Jackson serializes the object into the body
     * of an update request.
     */
    public BitbucketPullRequestDescription(
        long id, int version, String description, Reviewer[] reviewers) {
      this.id = id;
      this.version = version;
      this.description = description;
      this.reviewers = reviewers;
    }
  }
}
