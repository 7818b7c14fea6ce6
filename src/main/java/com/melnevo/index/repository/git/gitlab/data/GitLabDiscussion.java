package com.melnevo.index.repository.git.gitlab.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.VisibleForTesting;

/**
 * A discussion item of a GitLab merge request.
 */
public class GitLabDiscussion {

	@JsonProperty
	private String id;

	@JsonProperty
	private List<GitLabNote> notes;

	/**
	 * Default constructor for deserialization, which fills the fields directly.
	 */
	public GitLabDiscussion() {
	}

	@VisibleForTesting
	public GitLabDiscussion(GitLabNote note) {
		this.notes = Collections.singletonList(note);
	}

	/**
	 * Discussion ID
	 */
	public String getId() {
		return id;
	}

	/**
	 * Array of notes.
	 */
	public List<GitLabNote> getNotes() {
		return notes;
	}

	/**
	 * @return the ID of the first note, or 0 if there are no notes.
	 */
	public long getFirstNoteId() {
		// The empty checks guard notes being empty but not null, so a discussion without a notes
		// list fails here.
		if (notes.isEmpty()) {
			return 0;
		}
		return getFirstNote().getId();
	}

	public String getFirstNoteBody() {
		if (notes.isEmpty()) {
			return "";
		}
		return getFirstNote().getBody();
	}

	public GitLabNote getFirstNote() {
		// Throws on an empty list; callers that may see no notes use the guarded getters above.
		return notes.getFirst();
	}

	/**
	 * The last update timestamp of the first note, or {@link LocalDateTime#MIN} if
	 * there are no notes.
	 *
	 * @see GitLabNote#getUpdatedAt()
	 */
	public LocalDateTime getFirstNoteUpdatedAt() {
		if (notes.isEmpty()) {
			// MIN sorts a note-less discussion before any real timestamp.
			return LocalDateTime.MIN;
		}
		return getFirstNote().getUpdatedAt();
	}

	public Optional<String> getNewPath() {
		if (notes.isEmpty()) {
			return Optional.empty();
		}
		// A first note without a position (a general comment) has no path.
		return Optional.ofNullable(getFirstNote().getPosition()).map(GitLabPosition::getNewPath);
	}

	@Override
	public String toString() {
		return "GitLabDiscussion{" + "id='" + id + "', notes=" + notes + '}';
	}

	public boolean isResolved() {
		// Resolved as soon as any one note is resolved.
		for (GitLabNote note : notes) {
			if (note.isResolved()) {
				return true;
			}
		}
		return false;
	}
}
