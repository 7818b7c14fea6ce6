package com.melnevo.index.repository.git;

import org.solmerio.engine.index.shared.RepositoryException;

import java.util.Objects;

import org.eclipse.jgit.revwalk.RevCommit;

/**
 * A sub module repository and a commit reference.
 */
public class GitSubModuleCommitReference {
	private final GitSubModuleRepository subModule;
	private final String revision;

	/**
	 * Neither argument may be null, since equals dereferences the revision and commitExists and
	 * getCommit dereference the submodule.
	 */
	public GitSubModuleCommitReference(GitSubModuleRepository subModule, String revision) {
		this.subModule = subModule;
		this.revision = revision;
	}

	/**
	 * Returns whether the revision exists in the {@link #subModule repository}.
	 */
	public boolean commitExists() {
		return subModule.getOptionalCommit(revision).isPresent();
	}

	public GitSubModuleRepository getSubModule() {
		return subModule;
	}

	public String getRevision() {
		return revision;
	}

	/**
	 * @return the {@link RevCommit} in {@link GitSubModuleRepository}.
	 */
	public RevCommit getCommit() throws RepositoryException {
		return subModule.getCommit(revision);
	}

	@Override
	public int hashCode() {
		return Objects.hash(subModule, revision);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof GitSubModuleCommitReference) {
			GitSubModuleCommitReference other = (GitSubModuleCommitReference) obj;
			return revision.equals(other.revision) && subModule.equals(other.subModule);
		}
		return false;
	}
}
