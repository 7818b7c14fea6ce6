package com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.comments;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.TestOnly;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * A pull request comment(also general comments) as stored in the database of Bitbucket Server. The comment json objects
 * of Bitbucket are nested recursively meaning that a comment object "A" could have a field called "comments" that
 * receives an array of comments. Those comments all have their respective reply. This implies that any number of
 * replies to a comment can be easily fetched. So, this model is essentially the nested structure of a comment thread.
 * Any activity has a {@link #getVersion()} (the count of modification made to the model by the REST API).
 */
public class BitbucketServerPullRequestComment {

	private static final String COMMENTS_PROPERTY = "comments";

	/** See: {@link #getId()} */
	@JsonProperty
	private final Long id;

	/** See: {@link #getText()} */
	@JsonProperty
	private final String text;

	/** See: {@link #getVersion()} */
	@JsonProperty
	private final Long version;

	/** See: {@link #getReplies()} */
	@JsonProperty(COMMENTS_PROPERTY)
	private @Nullable BitbucketServerPullRequestComment[] replies;

	/** Needed to determine if a comment is a reply. If present, then not null. */
	@JsonProperty
	private @Nullable Parent parent;

	/**
	 * The author of the comment. Can be null if the comment model is deleted.
	 */
	@JsonProperty
	private @Nullable Author author;

	/**
	 * This is the anchor to a specific line/file.
	 * If there is no anchor, this is a global comment.
	 */
	@JsonProperty
	private @Nullable BitbucketServerPullRequestInlineCommentAnchor anchor;

	/** Used by Jackson. */
	@JsonCreator
	public BitbucketServerPullRequestComment(@JsonProperty Long id, @JsonProperty String text,
											 @JsonProperty Long version) {
		// Replies, parent, author and anchor are set by Jackson via fields after construction, so
		// they are null until then.
		this.id = id;
		this.text = text;
		this.version = version;
	}

	/**
	 * Constructor for replies to comments for which only the parent ID is known.
	 */
	public BitbucketServerPullRequestComment(@JsonProperty Long id, @JsonProperty String text,
											 @JsonProperty Long version, long parentId) {
		this.id = id;
		this.text = text;
		this.version = version;
		// Only the parent's id is known here; no parent comment object is built.
		this.parent = new Parent(parentId);
	}

	/** Constructor for tests. */
	@TestOnly
	public BitbucketServerPullRequestComment(Long id, String text) {
		this.id = id;
		this.text = text;
		// Version is arbitrarily set. Only used for testing.
		this.version = Long.valueOf(1);
	}

	/**
	 * Id of the comment
	 */
	public long getId() {
		// Unboxing throws NullPointerException if the JSON had no id.
		return id;
	}

	/**
	 * See {@link #text}
	 */
	public String getText() {
		return text;
	}

	/**
	 * See {@link #version}
	 */
	public long getVersion() {
		// Unboxing throws NullPointerException if the JSON had no version.
		return version;
	}

	/**
	 * Gets any replies attached to this comment. Replies are comments which have an {@link #parent}.
	 *
	 * @return Any replies attached to this comment. Replies are comments which have an {@link #parent}.
	 * @see #COMMENTS_PROPERTY See nested structure of comment models.
	 */
	public List<BitbucketServerPullRequestComment> getReplies() {
		if (replies == null) {
			return List.of();
		}
		// Returns an immutable copy so callers cannot change the replies array; List.copyOf throws
		// if any reply element is null.
		return List.copyOf(Arrays.asList(replies));
	}

	public @Nullable Author getAuthor() {
		return author;
	}

	/**
	 * Gets the anchor of this comment if it is a inline comment (inline comments reference a file and a line in a diff)
	 *
	 * @return The anchor of this comment if it is a inline comment.
	 */
	public @Nullable BitbucketServerPullRequestInlineCommentAnchor getAnchor() {
		return anchor;
	}

	/**
	 * Gets the parent ID of this comment. This does not refer to a thread.
	 * Instead, this determines if the comment is a reply (and of whom it is a reply).
	 *
	 * @return The parent ID of this comment.
	 */
	@VisibleForTesting
	public @Nullable Long getParentId() {
		// A missing parent means a top-level comment, not a reply.
		if (parent == null) {
			return null;
		}
		return parent.id();
	}

	/** For replies.  */
	private record Parent(@JsonProperty long id) {

		@JsonCreator
		private Parent {
		}

		@JsonProperty
		public long id() {
			return id;
		}
	}

	/**
	 * The comment's author. Can be null if the comment model was deleted.
	 */
	public record Author(@JsonProperty String slug) {

		@JsonCreator
		public Author {
		}

		@JsonProperty
		public String slug() {
			return slug;
		}
	}
}
