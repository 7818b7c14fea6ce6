package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** A repository log entry for a linked file. */
@ExportToTypeScript
public class RepositoryLogFileEntry extends CommitAssociatedObjectBase {

	/** Serial version UID. */
	private static final long serialVersionUID = 1;

	/** The linked uniform path. */
	@JsonProperty("uniformPath")
	private final String uniformPath;

	/** Whether the file was deleted. */
	@JsonProperty("deleted")
	private final boolean deleted;

	/** Full field constructor. */
	public RepositoryLogFileEntry(CommitDescriptor commit, String uniformPath, boolean deleted) {
		// Only the commit is handed up; equals and hashCode are inherited, so path and deleted
		// flag are not part of them.
		super(commit);
		this.uniformPath = uniformPath;
		this.deleted = deleted;
	}

	/** Returns the uniform path. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns whether the file was deleted. */
	public boolean isDeleted() {
		return deleted;
	}

	@Override
	public String toString() {
		// The deleted flag is not shown.
		return getTimestamp() + " " + uniformPath;
	}

}
