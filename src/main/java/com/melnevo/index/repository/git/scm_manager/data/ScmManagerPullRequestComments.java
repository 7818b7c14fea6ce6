/*
 * Jackson model of SCM-Manager pull request comments, covering both comments read from the server
 * and comments built to be sent. Comments sit under "_embedded"; each comment can carry its own
 * "_embedded" block that holds its replies in the same shape. The convenience constructors always
 * set the type to COMMENT and leave id and author empty.
 */
package com.melnevo.index.repository.git.scm_manager.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;

import org.jspecify.annotations.Nullable;

public class ScmManagerPullRequestComments {

	public static class PullRequestComments {

		@JsonProperty("_embedded")
		private EmbeddedPullRequestComments embeddedPullRequestComments;

		/**
		 * Reads the comment array from the "_embedded" wrapper; the wrapper must be present.
		 */
		public List<PullRequestComment> getComments() {
			return Arrays.asList(embeddedPullRequestComments.comments);
		}
	}

	public static class EmbeddedPullRequestComments {

		@JsonProperty("pullRequestComments")
		private PullRequestComment[] comments;

		@JsonProperty
		private List<PullRequestComment> replies;

		public List<PullRequestComment> getReplies() {
			return replies;
		}
	}

	public static class PullRequestComment {

		@JsonProperty
		private String comment;
		@JsonProperty
		private String id;
		@JsonProperty
		private String type;
		@JsonProperty
		private CommentAuthor author;
		@JsonProperty
		private CommentLocation location;
		@JsonProperty("_embedded")
		private EmbeddedPullRequestComments commentReplies;

		// Required for deserialization
		public PullRequestComment() {
		}

		/**
		 * Builds a comment anchored to a file, hunk and line pair; id and author stay null until
		 * the server assigns them.
		 */
		public PullRequestComment(String text, String file, String hunk, Integer newLineNumber, Integer oldLineNumber) {
			this.comment = text;
			this.type = "COMMENT";
			this.location = new CommentLocation(file, hunk, newLineNumber, oldLineNumber);
		}

		/**
		 * Builds a comment with no location, so getLocation returns null.
		 */
		public PullRequestComment(String text) {
			this.comment = text;
			this.type = "COMMENT";
		}

		public CommentAuthor getAuthor() {
			return author;
		}

		public String getId() {
			return id;
		}

		public String getComment() {
			return comment;
		}

		public @Nullable CommentLocation getLocation() {
			return location;
		}

		public EmbeddedPullRequestComments getEmbeddedPullRequestComments() {
			return commentReplies;
		}
	}

	/**
	 * Position of a comment: the file path, the hunk text, and the line numbers on the new and old
	 * sides.
	 */
	public record CommentLocation(@JsonProperty String file, @JsonProperty String hunk,
								  @JsonProperty Integer newLineNumber, @JsonProperty Integer oldLineNumber) {
		@Override
		@JsonProperty
		public String file() {
			return file;
		}

		@Override
		@JsonProperty
		public String hunk() {
			return hunk;
		}

		@Override
		@JsonProperty
		public Integer newLineNumber() {
			return newLineNumber;
		}

		@Override
		@JsonProperty
		public Integer oldLineNumber() {
			return oldLineNumber;
		}
	}

	public record CommentAuthor(@JsonProperty String id) {
		@Override
		@JsonProperty
		public String id() {
			return id;
		}
	}
}
