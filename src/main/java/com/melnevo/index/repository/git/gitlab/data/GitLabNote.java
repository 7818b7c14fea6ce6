package com.melnevo.index.repository.git.gitlab.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

/**
 * A note within a GitLab discussion.
 */
public class GitLabNote {

	@JsonProperty
	private long id;

	@JsonProperty
	private String body;

	/**
	 * Not read directly; filled from the nested author object by the setter below.
	 */
	@JsonIgnore
	private String username;

	@JsonProperty
	private GitLabPosition position;

	@JsonProperty("updated_at")
	private String updatedAt;

	@JsonProperty("created_at")
	private String createdAt;

	@JsonProperty
	private boolean resolved;

	@JsonProperty
	private boolean system;

	public GitLabNote() {
	}

	public GitLabNote(String body) {
		this.body = body;
	}

	public GitLabNote(String body, GitLabPosition position) {
		this.body = body;
		this.position = position;
	}

	/**
	 * Jackson passes the author object as a map, and only its username is kept; a missing username
	 * leaves null.
	 */
	@JsonProperty("author")
	@SuppressWarnings("unused")
	private void unpackNameFromNestedObject(Map<String, String> author) {
		username = author.get("username");
	}

	/**
	 * ID of the note
	 */
	public long getId() {
		return id;
	}

	/**
	 * Content of the note
	 */
	public String getBody() {
		return body;
	}

	/**
	 * Username that created the note
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * Position when creating diff notes.
	 */
	public GitLabPosition getPosition() {
		return position;
	}

	/**
	 * The date the note was last updated.
	 *
	 * @see GitLabDiscussion#getFirstNoteUpdatedAt()
	 */
	public LocalDateTime getUpdatedAt() {
		// The timestamp must carry an offset; the offset is dropped, not converted, so the result
		// is in the offset's local time.
		return LocalDateTime.parse(updatedAt, DateTimeFormatter.ISO_OFFSET_DATE_TIME);
	}

	/**
	 * The date the note was created
	 */
	public LocalDateTime getCreatedAt() {
		return LocalDateTime.parse(createdAt, DateTimeFormatter.ISO_OFFSET_DATE_TIME);
	}

	/**
	 * Boolean determining whether the note is resolved
	 */
	public boolean isResolved() {
		return resolved;
	}

	/**
	 * Boolean determining whether the note was automated
	 */
	public boolean isSystemNote() {
		return system;
	}

	@Override
	@SuppressWarnings("nullness")
	public String toString() {
		// Suppressed because position may be null for notes built from a body only.
		return "GitLabNote{" + "id=" + id + ", body='" + body + '\'' + ", position=" + position + '}';
	}
}
