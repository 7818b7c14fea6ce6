package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.uniformpath.UniformPath;

import com.melnevo.core.index.CommitAssociatedObjectBase;
import com.melnevo.index.external.status.EExternalAnalysisResultType;

/** A repository log entry for a linked file. */
@ExportToTypeScript
public class RepositoryLogFileEntry extends CommitAssociatedObjectBase {

	/** Serial version UID. */
	private static final long serialVersionUID = 1;

	/** The linked uniform path. */
	@JsonProperty("uniformPath")
	private final UniformPath uniformPath;

	/** Whether the file was deleted. */
	@JsonProperty("deleted")
	private final boolean deleted;

	/** The type of the commit that changed the file. */
	@JsonProperty("commitType")
	private final ECommitType commitType;

	/** The kind of external analysis result that changed the file, if any. */
	@JsonProperty("subType")
	private final @Nullable EExternalAnalysisResultType subType;

	/** Constructor for a file changed by a code commit. */
	public RepositoryLogFileEntry(CommitDescriptor commit, String uniformPath, boolean deleted) {
		this(commit, UniformPath.parse(uniformPath), ECommitType.CODE_COMMIT, null, deleted);
	}

	/** Full field constructor. */
	public RepositoryLogFileEntry(CommitDescriptor commit, UniformPath uniformPath, ECommitType commitType,
			@Nullable EExternalAnalysisResultType subType, boolean deleted) {
		// Only the commit is handed up; equals and hashCode are inherited, so path and deleted
		// flag are not part of them.
		super(commit);
		this.uniformPath = uniformPath;
		this.commitType = commitType;
		this.subType = subType;
		this.deleted = deleted;
	}

	/** Returns the uniform path. */
	public UniformPath getUniformPath() {
		return uniformPath;
	}

	/** Returns whether the file was deleted. */
	public boolean isDeleted() {
		return deleted;
	}

	/** Returns the type of the commit that changed the file. */
	public ECommitType getCommitType() {
		return commitType;
	}

	/** Returns the kind of external analysis result that changed the file, if any. */
	public @Nullable EExternalAnalysisResultType getSubType() {
		return subType;
	}

	@Override
	public String toString() {
		// The deleted flag is not shown.
		return getTimestamp() + " " + uniformPath;
	}

}
