/*
 * Jackson model of an SCM-Manager pull request list. Each request carries branches, revisions,
 * status, dates, author and reviewers. The list sits under "_embedded", and the reviewer list may
 * be missing.
 */
package com.melnevo.index.repository.git.scm_manager.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jetbrains.annotations.TestOnly;
import org.jspecify.annotations.Nullable;

public class ScmManagerPullRequests {

	public static class PullRequests {

		@JsonProperty("_embedded")
		private EmbeddedPullRequests embeddedPullRequests;

		/**
		 * Reads the array from the "_embedded" wrapper; the wrapper must be present.
		 */
		public List<PullRequest> getPullRequests() {
			return Arrays.asList(embeddedPullRequests.pullRequests);
		}
	}

	private static class EmbeddedPullRequests {

		@JsonProperty
		private PullRequest[] pullRequests;
	}

	public static class PullRequest {

		@JsonProperty
		private String id;

		@JsonProperty
		private String title;

		/**
		 * The JSON keys "source" and "target" hold branch names, not revisions; the revisions are
		 * kept in their own fields.
		 */
		@JsonProperty("source")
		private String sourceBranch;

		@JsonProperty("target")
		private String targetBranch;

		@JsonProperty
		private String status;

		@JsonProperty
		private String sourceRevision;

		@JsonProperty
		private String targetRevision;

		/**
		 * Dates are kept as the raw strings from the server and are not parsed here.
		 */
		@JsonProperty
		private String creationDate;

		@JsonProperty
		private String lastModified;

		@JsonProperty
		private ScmManagerUser author;

		/**
		 * The JSON key is the singular "reviewer"; it is null when the key is absent.
		 */
		@JsonProperty("reviewer")
		private @Nullable List<ScmManagerUser> reviewers;

		public String getTitle() {
			return title;
		}

		@TestOnly
		public void setTitle(String title) {
			this.title = title;
		}

		public String getId() {
			return id;
		}

		public String getSourceBranch() {
			return sourceBranch;
		}

		public String getTargetBranch() {
			return targetBranch;
		}

		public String getStatus() {
			return status;
		}

		public String getSourceRevision() {
			return sourceRevision;
		}

		public String getTargetRevision() {
			return targetRevision;
		}

		public String getCreationDate() {
			return creationDate;
		}

		public String getLastModified() {
			return lastModified;
		}

		public ScmManagerUser getAuthor() {
			return author;
		}

		/**
		 * Returns an empty list instead of null when no reviewers were sent.
		 */
		public List<ScmManagerUser> getReviewers() {
			return Optional.ofNullable(reviewers).orElse(CollectionUtils.emptyList());
		}

		public static class ScmManagerUser {

			@JsonProperty
			private String id;

			@JsonProperty
			private String displayName;

			@JsonProperty
			private String mail;

			public String getId() {
				return id;
			}

			public String getDisplayName() {
				return displayName;
			}

			public String getMail() {
				return mail;
			}
		}
	}
}
