package com.melnevo.ide.commons.model;

import java.util.Objects;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/** A local resource together with the branch of the version control system it is looked at on. */
public final class VcsResourceReference {

	/** The local resource. */
	private final ResourceReference resource;

	/** The branch, or null if it is not known. */
	private final @Nullable String branch;

	/** Constructor. */
	public VcsResourceReference(ResourceReference resource, @Nullable String branch) {
		this.resource = Objects.requireNonNull(resource);
		this.branch = branch;
	}

	/** Returns the local resource. */
	public ResourceReference getResource() {
		return resource;
	}

	/** Returns the branch, if known. */
	public Optional<String> getBranch() {
		return Optional.ofNullable(branch);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof VcsResourceReference that && resource.equals(that.resource)
				&& Objects.equals(branch, that.branch);
	}

	@Override
	public int hashCode() {
		return Objects.hash(resource, branch);
	}

	@Override
	public String toString() {
		return resource + (branch == null ? "" : "@" + branch);
	}
}
