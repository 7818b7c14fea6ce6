/*
 * Holds a repository log entry's message, commit and revision, together with the entry's resolved
 * author, in a serializable form mapped to JSON. The convenience constructor copies those three
 * values out of a RepositoryLogEntry and delegates to the Jackson constructor. That constructor
 * takes the author first, which differs from the order the fields are declared in.
 */
package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.user.UserInfo;
import com.melnevo.index.repository.RepositoryLogEntry;

import java.io.Serializable;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.TestOnly;

@IndexValueClass(containedInBackup = true)
public class WrappedLogEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	@JsonProperty
	private final String message;

	@JsonProperty
	private final CommitDescriptor commit;

	@JsonProperty
	private final String revision;

	@JsonProperty
	private final UserInfo resolvedAuthor;

	/**
	 * The entry must be non-null, because its three getters are called directly before delegating.
	 */
	public WrappedLogEntry(RepositoryLogEntry entry, UserInfo resolvedAuthor) {
		this(resolvedAuthor, entry.getMessage(), entry.getCommit(), entry.getRevision());
	}

	@JsonCreator
	public WrappedLogEntry(@JsonProperty UserInfo resolvedAuthor,
						   @JsonProperty String message, @JsonProperty CommitDescriptor commit,
						   @JsonProperty String revision) {
		this.resolvedAuthor = resolvedAuthor;
		this.message = message;
		this.commit = commit;
		this.revision = revision;
	}

	@TestOnly
	public UserInfo getResolvedAuthor() {
		return resolvedAuthor;
	}
}
