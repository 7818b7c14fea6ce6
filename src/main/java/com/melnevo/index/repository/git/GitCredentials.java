package com.melnevo.index.repository.git;

import java.net.URI;

import org.jspecify.annotations.Nullable;

import com.melnevo.core.accounts.ExternalAccount;

/**
 * The location of a git repository and the credentials to access it: user name and password (or access token) and,
 * for SSH, an optional private key.
 */
public record GitCredentials(@Nullable String username, @Nullable String password, URI repositoryPath,
		@Nullable GitPrivateKeyOption privateKeyOption) {

	/** Creates the credentials from the user name and password of the given account. */
	public GitCredentials(ExternalAccount account, URI repositoryPath, @Nullable GitPrivateKeyOption privateKeyOption) {
		this(account.username, account.password, repositoryPath, privateKeyOption);
	}
}
