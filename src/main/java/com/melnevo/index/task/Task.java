package com.melnevo.index.task;

import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A task of a project: a piece of work (typically fixing findings) with a subject, description, author and assignee,
 * a status and resolution, tags, comments and the findings and code snippets it is about.
 */
@IndexValueClass(containedInBackup = true)
public class Task implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The ID of the task, unique within the project (0 for a task not stored yet). */
	@JsonProperty
	private int id;

	@JsonProperty
	private String subject;

	/** The user name of the author. */
	@JsonProperty
	private String author;

	@JsonProperty
	private String description;

	/** The user name of the assignee (may be empty). */
	@JsonProperty
	private String assignee;

	/** Creation time (milliseconds since the epoch). */
	@JsonProperty
	private long created;

	/** Time of the last change (milliseconds since the epoch). */
	@JsonProperty
	private long updated;

	/** The user name of the user who changed the task last. */
	@JsonProperty
	private @Nullable String updatedBy;

	@JsonProperty
	private ETaskStatus status;

	@JsonProperty
	private ETaskResolution resolution;

	/** The findings of the task. */
	@JsonProperty
	private List<FindingIdWithBranch> findings;

	@JsonProperty
	private List<String> tags;

	@JsonProperty
	private List<Comment> comments = new ArrayList<>();

	/** Time of the last change of the status (milliseconds since the epoch). */
	@JsonProperty
	private long lastStatusUpdate;

	@JsonProperty
	private List<CodeSnippet> codeSnippets;

	/** The ID of the issue created for the task in an issue tracker, if any. */
	@JsonProperty
	private @Nullable String issueTrackerId;

	/** Constructor; missing values get defaults (empty texts and lists, open status, no resolution). */
	@JsonCreator
	public Task(@JsonProperty("id") int id, @JsonProperty("subject") @Nullable String subject,
			@JsonProperty("author") @Nullable String author, @JsonProperty("description") @Nullable String description,
			@JsonProperty("assignee") @Nullable String assignee, @JsonProperty("created") @Nullable Long created,
			@JsonProperty("updated") @Nullable Long updated, @JsonProperty("status") @Nullable ETaskStatus status,
			@JsonProperty("resolution") @Nullable ETaskResolution resolution,
			@JsonProperty("findings") @Nullable Collection<FindingIdWithBranch> findings,
			@JsonProperty("tags") @Nullable Collection<String> tags,
			@JsonProperty("lastStatusUpdate") @Nullable Long lastStatusUpdate,
			@JsonProperty("codeSnippets") @Nullable Collection<CodeSnippet> codeSnippets,
			@JsonProperty("issueTrackerId") @Nullable String issueTrackerId) {
		this.id = id;
		this.subject = Objects.requireNonNullElse(subject, "");
		this.author = Objects.requireNonNullElse(author, "");
		this.description = Objects.requireNonNullElse(description, "");
		this.assignee = Objects.requireNonNullElse(assignee, "");
		this.created = Objects.requireNonNullElse(created, 0L);
		this.updated = Objects.requireNonNullElse(updated, this.created);
		this.status = Objects.requireNonNullElse(status, ETaskStatus.OPEN);
		this.resolution = Objects.requireNonNullElse(resolution, ETaskResolution.NONE);
		this.findings = new ArrayList<>(CollectionUtils.emptyIfNull(findings));
		this.tags = new ArrayList<>(CollectionUtils.emptyIfNull(tags));
		this.lastStatusUpdate = Objects.requireNonNullElse(lastStatusUpdate, this.updated);
		this.codeSnippets = new ArrayList<>(CollectionUtils.emptyIfNull(codeSnippets));
		this.issueTrackerId = issueTrackerId;
	}

	/** Copy constructor (the lists are copied, their elements are shared). */
	public Task(Task other) {
		this(other.id, other.subject, other.author, other.description, other.assignee, other.created, other.updated,
				other.status, other.resolution, other.findings, other.tags, other.lastStatusUpdate, other.codeSnippets,
				other.issueTrackerId);
		this.updatedBy = other.updatedBy;
		this.comments = new ArrayList<>(other.comments);
	}

	/** @see #id */
	public int getId() {
		return id;
	}

	/** @see #id */
	public void setId(int id) {
		this.id = id;
	}

	/** @see #subject */
	public String getSubject() {
		return subject;
	}

	/** @see #author */
	public String getAuthor() {
		return author;
	}

	/** @see #author */
	public void setAuthor(String author) {
		this.author = author;
	}

	/** @see #description */
	public String getDescription() {
		return description;
	}

	/** @see #assignee */
	public String getAssignee() {
		return assignee;
	}

	/** @see #created */
	public long getCreated() {
		return created;
	}

	/** @see #created */
	public void setCreated(long created) {
		this.created = created;
	}

	/** @see #updated */
	public long getUpdated() {
		return updated;
	}

	/** Sets the time and user of the last change. */
	public void setUpdated(long updated, String updatedBy) {
		this.updated = updated;
		this.updatedBy = updatedBy;
	}

	/** @see #updatedBy */
	public @Nullable String getUpdatedBy() {
		return updatedBy;
	}

	/** @see #status */
	public ETaskStatus getStatus() {
		return status;
	}

	/** @see #resolution */
	public ETaskResolution getResolution() {
		return resolution;
	}

	/** @see #findings */
	public List<FindingIdWithBranch> getFindings() {
		return findings;
	}

	/** @see #findings */
	public void setFindings(Collection<FindingIdWithBranch> findings) {
		this.findings = new ArrayList<>(findings);
	}

	/** Returns the IDs of the findings of the task. */
	public List<String> getFindingIds() {
		return CollectionUtils.map(findings, FindingIdWithBranch::getFindingId);
	}

	/** @see #tags */
	public List<String> getTags() {
		return tags;
	}

	/** @see #comments */
	public List<Comment> getComments() {
		return comments;
	}

	/** @see #comments */
	public void setComments(List<Comment> comments) {
		this.comments = new ArrayList<>(comments);
	}

	/** Adds a comment. */
	public void addComment(Comment comment) {
		comments.add(comment);
	}

	/** @see #lastStatusUpdate */
	public long getLastStatusUpdate() {
		return lastStatusUpdate;
	}

	/** @see #lastStatusUpdate */
	public void setLastStatusUpdate(long lastStatusUpdate) {
		this.lastStatusUpdate = lastStatusUpdate;
	}

	/** @see #codeSnippets */
	public List<CodeSnippet> getCodeSnippets() {
		return codeSnippets;
	}

	/** @see #issueTrackerId */
	public @Nullable String getIssueTrackerId() {
		return issueTrackerId;
	}

	/** A comment on a task, written by a user or recording a change of the task. */
	@IndexValueClass(containedInBackup = true)
	public static class Comment implements Serializable {

		@Serial
		private static final long serialVersionUID = 1L;

		/** The user name of the author. */
		@JsonProperty
		private final String author;

		/** Creation time (milliseconds since the epoch). */
		@JsonProperty
		private final long date;

		@JsonProperty
		private final String text;

		/** Whether the comment records a change of the task rather than being written by a user. */
		@JsonProperty
		private final boolean changeComment;

		/** Constructor. */
		@JsonCreator
		public Comment(@JsonProperty("author") String author, @JsonProperty("date") long date,
				@JsonProperty("text") String text, @JsonProperty("changeComment") boolean changeComment) {
			this.author = author;
			this.date = date;
			this.text = text;
			this.changeComment = changeComment;
		}

		/** @see #author */
		public String getAuthor() {
			return author;
		}

		/** @see #date */
		public long getDate() {
			return date;
		}

		/** @see #text */
		public String getText() {
			return text;
		}

		/** @see #changeComment */
		public boolean isChangeComment() {
			return changeComment;
		}
	}
}
