package com.melnevo.ide.commons.vcs;

import java.net.URI;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/** A revision in a version control system, with the URI of its repository if several repositories are involved. */
public final class RevisionDescriptor {

	/** The revision, e.g. a Git SHA or an SVN revision number. */
	private final String revision;

	/** The URI of the repository, or null if it is implied. */
	private final @Nullable URI repositoryUri;

	/** Constructor for a revision of the implied repository. */
	public RevisionDescriptor(String revision) {
		this(revision, null);
	}

	/** Constructor. */
	public RevisionDescriptor(String revision, @Nullable URI repositoryUri) {
		this.revision = Objects.requireNonNull(revision);
		this.repositoryUri = repositoryUri;
	}

	/** Returns the revision. */
	public String getRevision() {
		return revision;
	}

	/** Returns the URI of the repository, or null if it is implied. */
	public @Nullable URI getRepositoryUri() {
		return repositoryUri;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof RevisionDescriptor that && revision.equals(that.revision)
				&& Objects.equals(repositoryUri, that.repositoryUri);
	}

	@Override
	public int hashCode() {
		return Objects.hash(revision, repositoryUri);
	}

	@Override
	public String toString() {
		return repositoryUri == null ? revision : revision + "@" + repositoryUri;
	}
}
