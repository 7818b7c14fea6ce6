package com.melnevo.index.repository.git;

import org.solmerio.engine.index.shared.RepositoryException;

import java.net.URI;

import org.solmerio.engine.core.cancel.ICancelable;
import org.jspecify.annotations.Nullable;

/**
 * A git sub module that can be used with {@link RecursiveSubModuleRegistry}. <b>WARNING: We do not recommend to use
 * this class directly, unless you are sure of what you are doing. Instead use a {@link GitRepositoryConnector}, which
 * provides a more complete view of a {@link GitRepositoryConnector} and all its Submodules.</b>
 */
public class GitSubModuleRepository extends GitRepositoryBase {

	/**
	 * Constructor. Connects to a Sub module repository located at <em>location</em>.
	 *
	 * @param location   Location where the repository is located at. Must denote a local (i.e., in the file system)
	 *                   repository
	 * @param connection the connection of the {@link GitRepositoryConnector} this module belongs to.
	 * @throws RepositoryException if the Git repository could not be accessed.
	 */
	public GitSubModuleRepository(GitRepositoryConnection connection, URI location, ICancelable cancelable)
			throws RepositoryException {
		super(connection, location, cancelable);
	}

	/**
	 * Submodules register their own submodules recursively and use the parent connection's setting
	 * for converting SSH URLs to HTTPS.
	 */
	@Override
	protected ISubModuleRegistry createSubModuleRegistry() {
		return new RecursiveSubModuleRegistry(this, connection.convertSubmoduleSshToHttpsUrl);
	}

	/**
	 * Submodules have no default branch for setup.
	 */
	@Override
	protected @Nullable String getDefaultBranchNameForSetup() {
		return null;
	}

	/**
	 * Left empty because the default branch name is null here and would fail validation.
	 */
	@Override
	protected void validateDefaultBranchName() {
		/*
		 * The default branch name will most probably be null because it will only be used to name a branch
		 * if its commits are getting written in the storage system. Since the submodule's commits should never be written
		 * into the storage system, it should never be updated, which is what usually calls this method.
		 */
	}
}
