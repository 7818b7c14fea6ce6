package com.melnevo.service.resource.compare;

import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** One side of a diff to show: a file in a commit, optionally with the line to show first. */
@ExportToTypeScript
public class DiffInputLocation {

	/** The uniform path of the file. */
	@JsonProperty("uniformPath")
	private final String uniformPath;

	/** The commit in which the file is shown. */
	@JsonProperty("commit")
	private final CommitDescriptor commit;

	/** The line to show first, or {@code null}. */
	@JsonProperty("line")
	private final @Nullable Integer line;

	/** Constructor. */
	@JsonCreator
	public DiffInputLocation(@JsonProperty("uniformPath") String uniformPath,
			@JsonProperty("commit") CommitDescriptor commit, @JsonProperty("line") @Nullable Integer line) {
		this.uniformPath = uniformPath;
		this.commit = commit;
		this.line = line;
	}

	/** Constructor for a location without a line. */
	public DiffInputLocation(String uniformPath, CommitDescriptor commit) {
		this(uniformPath, commit, null);
	}

	/** Returns the uniform path of the file. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the commit in which the file is shown. */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** Returns the line to show first, or {@code null}. */
	public @Nullable Integer getLine() {
		return line;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof DiffInputLocation location && uniformPath.equals(location.uniformPath)
				&& commit.equals(location.commit) && Objects.equals(line, location.line);
	}

	@Override
	public int hashCode() {
		return Objects.hash(uniformPath, commit, line);
	}

	@Override
	public String toString() {
		return uniformPath + "@" + commit + (line == null ? "" : ":" + line);
	}
}
