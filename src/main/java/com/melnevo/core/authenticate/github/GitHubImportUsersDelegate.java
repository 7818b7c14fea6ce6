/*
 * Adapts the GitHub import helper to the import-delegate contract: updateOrImportUser passes the
 * user name, this delegate's organization server, the user index and the message broker to
 * GitHubUtils and returns its Optional unchanged.
 */
package com.melnevo.core.authenticate.github;

import com.melnevo.core.authenticate.base.AuthenticationToolException;
import com.melnevo.core.authenticate.base.ImportUsersDelegateBase;
import com.melnevo.core.authenticate.base.NamedServer;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserIndex;

import java.util.Optional;

import com.melnevo.core.option.server.ServerOptionIndex;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Imports a user from GitHub to Melnevo
 */
public class GitHubImportUsersDelegate extends ImportUsersDelegateBase<GitHubOrganizationDescription> {

	public GitHubImportUsersDelegate(NamedServer<GitHubOrganizationDescription> server) {
		super(server);
	}

	@Override
	public Optional<User> updateOrImportUser(String userName, UserIndex userIndex, ServerOptionIndex optionIndex, IMessageBroker messageBroker)
			throws StorageException, AuthenticationToolException {

		// The option index is not used here. An empty Optional from GitHubUtils, meaning no single
		// matching user per the base contract, reaches the caller as is.
		return GitHubUtils.updateOrImportUser(userName, getServer(), userIndex, messageBroker);
	}

}
