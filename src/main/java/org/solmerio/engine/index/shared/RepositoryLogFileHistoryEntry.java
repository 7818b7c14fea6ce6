package org.solmerio.engine.index.shared;

import com.melnevo.index.repository.history.EChangeEntryOrigin;
import com.melnevo.index.repository.history.ElementHistoryEntry;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * A version of {@link ElementHistoryEntry} that adds the corresponding uniform
 * path.
 */
@ExportToTypeScript
public class RepositoryLogFileHistoryEntry extends ElementHistoryEntry {

	/** Serial version UID. */
	private static final long serialVersionUID = 1;
	/**
	 * Same name as the field annotation and creator parameter, so both map to one JSON key.
	 */
	private static final String UNIFORM_PATH_PROPERTY = "uniformPath";

	/** The uniform path to the file. */
	@JsonProperty(UNIFORM_PATH_PROPERTY)
	private final String uniformPath;

	/** Simple constructor which adds {@link #uniformPath} to an existing entry. */
	public RepositoryLogFileHistoryEntry(String uniformPath, ElementHistoryEntry elementHistory) {
		// Copies the history fields from the given entry and adds only the path.
		super(elementHistory);
		this.uniformPath = uniformPath;
	}

	/** Adds the uniform path to an existing entry. */
	public RepositoryLogFileHistoryEntry(UniformPath uniformPath, ElementHistoryEntry elementHistory) {
		this(uniformPath.toString(), elementHistory);
	}

	/** Full constructor, used when deserializing JSON. */
	@JsonCreator
	public RepositoryLogFileHistoryEntry(@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
			@JsonProperty("changeType") EElementHistoryChangeType changeType,
			@JsonProperty("originPath") String originPath,
			@JsonProperty("originCommit") CommitDescriptor originCommit,
			@JsonProperty("commit") CommitDescriptor commit,
			@JsonProperty("changeEntryOrigin") EChangeEntryOrigin changeEntryOrigin) {
		super(changeType, originPath, originCommit, commit, changeEntryOrigin);
		this.uniformPath = uniformPath;
	}

	/** Returns the uniform path. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Simple to string method. */
	@Override
	public String toString() {
		return getTimestamp() + " " + uniformPath + " " + getChangeType();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		// Superclass fields must match first; the path is compared only after that.
		if (!super.equals(o))
			return false;
		RepositoryLogFileHistoryEntry that = (RepositoryLogFileHistoryEntry) o;
		return Objects.equals(uniformPath, that.uniformPath);
	}

	@Override
	public int hashCode() {
		// Combines the superclass hash with the path, consistent with equals.
		return Objects.hash(super.hashCode(), uniformPath);
	}
}
