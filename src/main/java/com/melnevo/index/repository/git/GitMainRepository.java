package com.melnevo.index.repository.git;

import java.io.IOException;
import java.net.URI;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.index.shared.RepositoryException;

/** The repository a {@link GitRepositoryConnection} analyzes (as opposed to its submodules). */
public class GitMainRepository extends GitRepositoryBase {

	/** Constructor for repositories that are not backed by a clone (e.g. replayed ones). */
	protected GitMainRepository(GitRepositoryConnection connection) {
		super(connection);
	}

	/** Connects to (and clones) the repository at the given location. */
	public GitMainRepository(GitRepositoryConnection connection, URI location, ICancelable cancelable)
			throws RepositoryException {
		super(connection, location, cancelable);
	}

	/** Submodules are resolved if a recursion depth is configured; otherwise they are ignored. */
	@Override
	protected ISubModuleRegistry createSubModuleRegistry() {
		if (connection.gitParameters.getSubModuleRecursionDepth() <= 0) {
			return new DisabledSubModuleRegistry();
		}
		return new RecursiveSubModuleRegistry(this, connection.convertSubmoduleSshToHttpsUrl);
	}

	@Override
	protected @Nullable String getDefaultBranchNameForSetup() {
		return connection.getDefaultBranchName();
	}

	@Override
	protected void validateDefaultBranchName() throws RepositoryException {
		String defaultBranch = connection.getDefaultBranchName();
		try {
			if (getRepository().exactRef(GitRefUtils.createBranchHeadRefName(defaultBranch)) == null) {
				throw new RepositoryException("The default branch '" + defaultBranch + "' does not exist in "
						+ getLocationDescription() + ".");
			}
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}
}
