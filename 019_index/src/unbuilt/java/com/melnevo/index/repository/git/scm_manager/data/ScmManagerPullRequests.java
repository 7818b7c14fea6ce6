/*
 * Maps SCM-Manager pull request JSON onto plain fields with Jackson: PullRequests reads the
 * _embedded object, which wraps the array of PullRequest entries, and exposes that array as a
 * list. Dates and the other values are kept as the raw strings from the response.
 */
package com.melnevo.index.repository.git.scm_manager.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.TestOnly;

/**
 * Container classes for parsing pull request details from SCM-Manager.
 */
public class ScmManagerPullRequests {

	public static class PullRequests {
		@JsonProperty("_embedded")
		private EmbeddedPullRequests embeddedPullRequests;

		public List<PullRequest> getPullRequests() {
			// Arrays.asList wraps the parsed array without copying, so the list is fixed-size and
			// adding or removing entries throws UnsupportedOperationException.
			return Arrays.asList(embeddedPullRequests.pullRequests);
		}
	}

	/**
	 * Private holder for the JSON nesting level only; callers reach its array through
	 * PullRequests.
	 */
	private static class EmbeddedPullRequests {
		@JsonProperty("pullRequests")
		private PullRequest[] pullRequests;
	}

	public static class PullRequest {

		@JsonProperty("id")
		private String id;

		@JsonProperty("title")
		private String title;

		/**
		 * The JSON keys source and target are mapped to the branch fields.
		 */
		@JsonProperty("source")
		private String sourceBranch;

		@JsonProperty("target")
		private String targetBranch;

		@JsonProperty("status")
		private String status;

		@JsonProperty("sourceRevision")
		private String sourceRevision;

		@JsonProperty("targetRevision")
		private String targetRevision;

		/**
		 * Dates stay unparsed strings in whatever format the server sends.
		 */
		@JsonProperty("creationDate")
		private String creationDate;

		@JsonProperty("lastModified")
		private String lastModified;

		/**
		 * Return the title of the pull request.
		 */
		public String getTitle() {
			return title;
		}

		/**
		 * Marked test-only; no other field has a setter, so outside tests values come from
		 * deserialization.
		 */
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
	}
}
